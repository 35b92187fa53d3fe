package links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.TitleListAdapter;

import basefragment.BaseFragment;

/** The guide's links over the map; a tap goes to the adapter's listener and the list stays open. */
public class LinkListFragmentlistView extends BaseFragment {

    private LinkAdapter adapter;
    private RecyclerView listView;

    public LinkListFragmentlistView() {
    }

    public static LinkListFragmentlistView newInstance(LinkAdapter adapter) {
        LinkListFragmentlistView fragment = new LinkListFragmentlistView();
        fragment.setAdapter(adapter);
        return fragment;
    }

    public void setAdapter(LinkAdapter adapter) {
        this.adapter = adapter;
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
        return "LinkListFragment";
    }
}
