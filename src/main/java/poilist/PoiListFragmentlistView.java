package poilist;

import android.os.Bundle;
import app.ui.list.TitleListAdapter;
import app.ui.list.TitleListFragment;

import guidedata.Poi;

/**
 * A list of POIs over the map. Tapping one closes the list with result "poiId".
 */
public class PoiListFragmentlistView extends TitleListFragment {

    private final TitleListAdapter.OnItemClickListener itemClick = new TitleListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(TitleListAdapter source, Object item) {
            if (item instanceof Poi && PoiListFragmentlistView.this.host != null) {
                Bundle result = new Bundle();
                result.putString("poiId", ((Poi) item).getId());
                PoiListFragmentlistView.this.close(result);
            }
        }
    };

    public PoiListFragmentlistView() {
    }

    public static PoiListFragmentlistView newInstance(PoiListAdapter adapter) {
        PoiListFragmentlistView fragment = new PoiListFragmentlistView();
        fragment.setAdapter(adapter);
        return fragment;
    }

    public void setAdapter(PoiListAdapter adapter) {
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
