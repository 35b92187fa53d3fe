/*
 * Holds one list row that shows a site's title. setItem binds a site and writes its title, and
 * setActive changes only the selected and enabled flags, so the two calls can come in any order.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jgdelval.rutando.visita_plasencia.R;

import data.SiteItem;
import common.ViewHelper;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;
    private SiteItem item;

    public TitleViewHolder(View v) {
        super(v);
        titleView = v.findViewById(R.id.titleLabel);
    }

    private void applyTitle(SiteItem site) {
        if (site!=null)
            ViewHelper.setText(titleView, site.getTitle());
    }

    public void clearItem() {
        if (item!=null) {
            item=null;
        }
    }

    public void setItem(SiteItem item) {
        // Uses reference identity, not equals, so rebinding the same object skips the text write.
        if (item==this.item)
            return;
        clearItem();
        this.item=item;
        // A null item leaves the title text already shown.
        applyTitle(item);
    }

    // The title and the row follow the active state; the row takes the opposite flag through setEnabled.
    public void setActive(boolean active) {
        ViewHelper.setSelected(titleView, active);
        ViewHelper.setSelected(itemView, active);
        ViewHelper.setEnabled(itemView, !active);
    }
}
