/*
 * Keeps the adapter in a field so that onCreateView can bind it if the view is built later.
 * showAdapter binds it at once when the view already exists.
 */
package app.ui.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import basefragment.BaseFragment;

/** A list screen over the map: the rows of its adapter, which may come before or after the view. */
public abstract class TitleListFragment extends BaseFragment {

    private TitleListAdapter adapter;
    private RecyclerView listView;

    protected void showAdapter(TitleListAdapter adapter) {
        this.adapter = adapter;
        if (this.listView != null) {
            this.listView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.listView = TitleListAdapter.createListView(inflater.getContext());
        this.listView.setAdapter(this.adapter);
        return this.listView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the view reference means a later showAdapter only stores the adapter until
        // onCreateView runs again.
        this.listView = null;
        super.onDestroyView();
    }
}
