/*
 * Fills in GuideMapFragment's hooks: navigation and vive availability set the visibility of the
 * links and vive buttons, and a UI refresh redraws the map view.
 */
package guideview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.guide.GuideMapFragment;

import com.jgdelval.rutando.visita_plasencia.R;

import common.ViewHelper;

import fragmenthost.FragmentSupport;

/** The guide map screen as the app shows it. */
public class DefaultGuideFragment extends GuideMapFragment {

    public DefaultGuideFragment() {
    }

    @Override
    protected void setNavigationActive(boolean active) {
        // GONE rather than INVISIBLE, so a hidden button leaves no gap in the layout.
        ViewHelper.setVisibility(this.linksButton, active ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setViveEnabled(boolean enabled) {
        ViewHelper.setVisibility(this.viveButton, enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void refreshGuideUi() {
        // When there is no map view, the refresh does nothing.
        if (this.mapView != null) {
            this.mapView.redraw();
        }
    }

    // The map's back button leaves the screen as the activity's Back does.
    @Override
    protected void setupExtraViews(View view, FragmentSupport.FragmentArgs fragmentArgs, Bundle state) {
        ViewHelper.setOnClickListener(ViewHelper.findViewById(view, R.id.btnBack), new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                Activity activity = DefaultGuideFragment.this.getActivity();
                // getActivity is null once the fragment is detached, so a late click is dropped.
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }
}
