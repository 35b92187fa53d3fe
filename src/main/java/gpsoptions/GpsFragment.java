/*
 * Lists the GPS options with a help line under each title and marks the selected one active. Each
 * setOptions call rebuilds the adapter over the list it is given. A tap goes from the adapter to
 * onOptionTapped, which asks the optional listener and, if the choice is allowed, closes the
 * screen with the option id as its result.
 */
package gpsoptions;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.list.TitleListAdapter;
import app.ui.list.TitleViewHolder;

import com.jgdelval.rutando.visita_plasencia.R;

import java.util.List;

/**
 * The GPS options (title and help per row, the selected one active). A tap the listener allows
 * closes the list with result "optionId".
 */
public class GpsFragment extends GpsController {

    public GpsFragment() {
    }

    public static GpsFragment newInstance(List options) {
        GpsFragment fragment = new GpsFragment();
        fragment.setOptions(options);
        return fragment;
    }

    @Override
    public void setOptions(List options) {
        super.setOptions(options);
        // A new adapter each time, so the rows shown follow the last list given.
        this.showAdapter(new OptionAdapter(options));
    }

    @Override
    protected String getFragmentTag() {
        return "GPSFragment";
    }

    private void onOptionTapped(GpsOption option) {
        // Taps on non-option items, and taps while the fragment has no host, are ignored.
        if (option == null || this.host == null) {
            return;
        }
        // Without a listener every option is accepted; a refused tap leaves the list open and
        // changes nothing.
        if (this.optionListener == null || this.optionListener.canSelect(option)) {
            Bundle result = new Bundle();
            result.putInt("optionId", option.getId());
            this.close(result);
        }
    }

    private class OptionAdapter extends TitleListAdapter {

        OptionAdapter(List items) {
            super(items, GpsFragment.this.getActivity());
        }

        @Override
        protected boolean isActive(Object item) {
            return item instanceof GpsOption && ((GpsOption) item).isSelected();
        }

        @Override
        protected void onItemClick(Object item) {
            GpsFragment.this.onOptionTapped(item instanceof GpsOption ? (GpsOption) item : null);
        }

        @Override
        public void onBindViewHolder(TitleViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            Object item = this.getItem(position);
            // The help label is optional in the row layout; rows without it, and non-option items,
            // keep only the base binding.
            TextView helpLabel = holder.itemView.findViewById(R.id.helpLabel);
            if (helpLabel != null && item instanceof GpsOption) {
                helpLabel.setText(((GpsOption) item).getHelp());
                helpLabel.setVisibility(View.VISIBLE);
            }
        }
    }
}
