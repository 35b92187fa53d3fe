package links;

import app.ui.list.TitleListFragment;

/** The guide's links over the map; a tap goes to the adapter's listener and the list stays open. */
public class LinkListFragment extends TitleListFragment {

    public LinkListFragment() {
    }

    public static LinkListFragment newInstance(LinkAdapter adapter) {
        LinkListFragment fragment = new LinkListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    public void setAdapter(LinkAdapter adapter) {
        this.showAdapter(adapter);
    }

    @Override
    protected String getFragmentTag() {
        return "LinkListFragment";
    }
}
