/*
 * List over the map whose adapter setAdapter wires to a click listener; that listener turns a Poi
 * tap into a result bundle and closes the fragment.
 */
package poilist;

import android.os.Bundle;
import app.ui.list.TitleListAdapter;
import app.ui.list.TitleListFragment;

import guidedata.Poi;

/**
 * A list of POIs over the map. Tapping one closes the list with result "poiId".
 */
public class PoiListFragment extends TitleListFragment {

    private final TitleListAdapter.OnItemClickListener itemClick = new TitleListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(TitleListAdapter source, Object item) {
            // Non-Poi rows, and taps while the fragment has no host, are ignored.
            if (item instanceof Poi && PoiListFragment.this.host != null) {
                Bundle result = new Bundle();
                result.putString("poiId", ((Poi) item).getId());
                PoiListFragment.this.close(result);
            }
        }
    };

    public PoiListFragment() {
    }

    public static PoiListFragment newInstance(PoiListAdapter adapter) {
        PoiListFragment fragment = new PoiListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    public void setAdapter(PoiListAdapter adapter) {
        // A null adapter still reaches showAdapter, just without the click hook.
        if (adapter != null) {
            adapter.setOnItemClickListener(this.itemClick);
        }
        this.showAdapter(adapter);
    }

    @Override
    protected String getFragmentTag() {
        return "POIListFragment";
    }
}
