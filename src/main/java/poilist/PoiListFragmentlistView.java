package poilist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.TitleListAdapter;

import basefragment.BaseFragment;

import guidedata.Poi;

/**
 * A list of POIs over the map. Tapping one closes the list with result "poiId".
 */
public class PoiListFragmentlistView extends BaseFragment {

    private PoiListAdapter adapter;
    private RecyclerView listView;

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
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setOnItemClickListener(this.itemClick);
        }
        if (this.listView != null) {
            this.listView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.listView = TitleListAdapter.createListView(inflater.getContext());
        if (this.adapter != null) {
            this.listView.setAdapter(this.adapter);
        }
        return this.listView;
    }

    @Override
    public void onDestroyView() {
        if (this.listView != null) {
            this.listView.setAdapter(null);
            this.listView = null;
        }
        super.onDestroyView();
    }

    @Override
    protected String getFragmentTag() {
        return "POIListFragment";
    }
}
