/*
 * Turns taps on link rows into a callback: onItemClick hands a tapped LinkItem to the registered
 * listener, then always lets the base adapter run its own click handling.
 */
package links;

import android.app.Activity;

import app.ui.list.TitleListAdapter;

import guidedata.LinkItem;

import java.util.List;

/** Rows of the guide's links; a tap tells the LinkAdapterListener. */
public class LinkAdapter extends TitleListAdapter {

    public interface LinkAdapterListener {
        void onLinkSelected(LinkAdapter adapter, LinkItem link);
    }

    private LinkAdapterListener listener;

    public LinkAdapter(List items, Activity activity) {
        super(items, activity);
    }

    public void setListener(LinkAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onItemClick(Object item) {
        // Rows holding anything other than a LinkItem, or taps before setListener, reach only the
        // base handling.
        if (this.listener != null && item instanceof LinkItem) {
            this.listener.onLinkSelected(this, (LinkItem) item);
        }
        super.onItemClick(item);
    }
}
