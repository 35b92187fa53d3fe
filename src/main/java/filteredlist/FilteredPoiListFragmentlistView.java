package filteredlist;

import poilist.PoiListFragmentlistView;

public class FilteredPoiListFragmentlistView extends PoiListFragmentlistView {

    public FilteredPoiListFragmentlistView() {
    }

    public static FilteredPoiListFragmentlistView newInstance(FilteredPoiAdapter adapter) {
        FilteredPoiListFragmentlistView fragment = new FilteredPoiListFragmentlistView();
        fragment.setAdapter(adapter);
        return fragment;
    }

    @Override
    protected String getFragmentTag() {
        return "FilteredPOIListFragment";
    }
}
