/*
 * A POI list fragment built by newInstance around a given FilteredPoiAdapter, with a fragment tag
 * of its own apart from the base list's.
 */
package filteredlist;

import poilist.PoiListFragment;

public class FilteredPoiListFragment extends PoiListFragment {

    public FilteredPoiListFragment() {
    }

    public static FilteredPoiListFragment newInstance(FilteredPoiAdapter adapter) {
        FilteredPoiListFragment fragment = new FilteredPoiListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    @Override
    protected String getFragmentTag() {
        return "FilteredPOIListFragment";
    }
}
