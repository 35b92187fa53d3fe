/*
 * POI list fragment under its own tag; taps still close it with the parent's poiId result.
 */
package vivelist;

import poilist.PoiListFragment;

public class ViveListFragment extends PoiListFragment {

    public ViveListFragment() {
    }

    public static ViveListFragment newInstance(ViveAdapter adapter) {
        ViveListFragment fragment = new ViveListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    @Override
    protected String getFragmentTag() {
        return "ViveListFragment";
    }
}
