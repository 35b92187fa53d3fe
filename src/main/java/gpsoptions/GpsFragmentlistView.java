package gpsoptions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.TitleListAdapter;
import app.ui.list.TitleViewHolder;

import com.jgdelval.rutando.visita_plasencia.R;

import java.util.List;

/**
 * The GPS options (title and help per row, the selected one active). A tap the listener allows
 * closes the list with result "optionId".
 */
public class GpsFragmentlistView extends GpsController {

    private RecyclerView listView;

    public GpsFragmentlistView() {
    }

    public static GpsFragmentlistView newInstance(List options) {
        GpsFragmentlistView fragment = new GpsFragmentlistView();
        fragment.setOptions(options);
        return fragment;
    }

    @Override
    public void setOptions(List options) {
        super.setOptions(options);
        if (this.listView != null) {
            this.listView.setAdapter(new OptionAdapter(options));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.listView = TitleListAdapter.createListView(inflater.getContext());
        this.listView.setAdapter(new OptionAdapter(this.options));
        return this.listView;
    }

    @Override
    public void onDestroyView() {
        this.listView = null;
        super.onDestroyView();
    }

    @Override
    protected String getFragmentTag() {
        return "GPSFragment";
    }

    private void onOptionTapped(GpsOption option) {
        if (option == null || this.host == null) {
            return;
        }
        if (this.optionListener == null || this.optionListener.canSelect(option)) {
            Bundle result = new Bundle();
            result.putInt("optionId", option.getId());
            this.close(result);
        }
    }

    private class OptionAdapter extends TitleListAdapter {

        OptionAdapter(List items) {
            super(items, GpsFragmentlistView.this.getActivity());
        }

        @Override
        protected boolean isActive(Object item) {
            return item instanceof GpsOption && ((GpsOption) item).isSelected();
        }

        @Override
        protected void onItemClick(Object item) {
            GpsFragmentlistView.this.onOptionTapped(item instanceof GpsOption ? (GpsOption) item : null);
        }

        @Override
        public void onBindViewHolder(TitleViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            Object item = this.getItem(position);
            TextView helpLabel = (TextView) holder.itemView.findViewById(R.id.helpLabel);
            if (helpLabel != null && item instanceof GpsOption) {
                helpLabel.setText(((GpsOption) item).getHelp());
                helpLabel.setVisibility(View.VISIBLE);
            }
        }
    }
}
