package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jgdelval.rutando.visita_plasencia.R;

import data.SiteItem;

import java.util.List;

/**
 * The one base adapter of every list: rows inflate R.layout.row_title and show the item's title
 * through TitleViewHolder; isActive marks the active row; a tap goes to onItemClick.
 */
public class TitleListAdapter extends RecyclerView.Adapter<TitleViewHolder> {

    /** Told when a row is tapped (the list fragment showing the adapter sets it). */
    public interface OnItemClickListener {
        void onItemClick(TitleListAdapter adapter, Object item);
    }

    private final List items;
    protected final Activity activity;
    private OnItemClickListener itemClickListener;

    public TitleListAdapter(List items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    public List getItems() {
        return this.items;
    }

    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public Object getItem(int position) {
        return this.items != null && position >= 0 && position < this.items.size() ? this.items.get(position) : null;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    protected boolean isActive(Object item) {
        return false;
    }

    /** Row tap hook; by default tells the item click listener. */
    protected void onItemClick(Object item) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(this, item);
        }
    }

    @Override
    public int getItemCount() {
        return this.getCount();
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_title, parent, false);
        final TitleViewHolder holder = new TitleViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    TitleListAdapter.this.onItemClick(TitleListAdapter.this.getItem(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        Object item = this.getItem(position);
        holder.setItem((SiteItem) item);
        holder.setActive(this.isActive(item));
    }

    /** The list view every list screen shows: vertical, opaque, taps kept from the map below. */
    public static RecyclerView createListView(Context context) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setBackgroundColor(Color.WHITE);
        list.setClickable(true);
        return list;
    }
}
