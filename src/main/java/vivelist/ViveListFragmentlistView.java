package vivelist;

import poilist.PoiListFragmentlistView;

public class ViveListFragmentlistView extends PoiListFragmentlistView {

    public ViveListFragmentlistView() {
    }

    public static ViveListFragmentlistView newInstance(ViveAdapter adapter) {
        ViveListFragmentlistView fragment = new ViveListFragmentlistView();
        fragment.setAdapter(adapter);
        return fragment;
    }

    @Override
    protected String getFragmentTag() {
        return "ViveListFragment";
    }
}
