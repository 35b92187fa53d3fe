// Small stand-in for an outside UI library card (JGView_00.PoiMinicardView) that cannot be had
// here: only the members GuideMapFragment calls, children built in code.
package com.jgdelval.rutando.jg.JGView_00;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import basefragment.PoiMinicardListener;

import common.AppStrings;

import device.MapFollower;
import device.MapFollowerListener;

import geo.GeoLocation;
import geo.GeoPoint;

import guidedata.Poi;

import java.util.List;

// Listens to its taps, and to the geo device for the distance.
public class PoiMinicardView extends LinearLayout implements View.OnClickListener, MapFollowerListener {

    private final TextView infoView;
    private final Button openButton;
    private final LinearLayout navigationRow;
    private final Button previousButton;
    private final Button nextButton;

    private PoiMinicardListener listener;
    private Poi poi;
    private boolean forcedShowDistance;
    private boolean clearNavigationListOnFail;
    private int geoMode;
    private MapFollower geoDevice;
    private List<String> navigationList;
    private String navigationTitle;
    private String navigationCatFormat;
    private int navigationIndex;

    public PoiMinicardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);
        this.setBackgroundColor(Color.WHITE);
        this.setOnClickListener(this);
        this.infoView = new TextView(context);
        this.addView(this.infoView);
        this.openButton = this.addButton(this, "Open");
        this.navigationRow = new LinearLayout(context);
        this.addView(this.navigationRow);
        this.previousButton = this.addButton(this.navigationRow, "<");
        this.nextButton = this.addButton(this.navigationRow, ">");
        this.navigationRow.setVisibility(GONE);
    }

    private Button addButton(LinearLayout parent, String label) {
        Button button = new Button(this.getContext());
        button.setText(label);
        button.setOnClickListener(this);
        parent.addView(button);
        return button;
    }

    public void setForcedShowDistance(boolean forced) {
        this.forcedShowDistance = forced;
        this.update();
    }

    public void setListener(PoiMinicardListener listener) {
        this.listener = listener;
    }

    public void setClearNavigationListOnFail(boolean clear) {
        this.clearNavigationListOnFail = clear;
    }

    // One distance formula for both representations.
    public void setUsingMercatorRepresentation(boolean mercator) {
    }

    public void setGeoMode(int mode) {
        this.geoMode = mode;
        this.update();
    }

    public void setGeoDevice(MapFollower device) {
        if (device != this.geoDevice) {
            if (this.geoDevice != null) {
                this.geoDevice.removeListener(this);
            }
            this.geoDevice = device;
            if (device != null) {
                device.addListener(this, 1);
            }
        }
        this.update();
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
        this.update();
        if (this.navigationIndex < 0 && this.clearNavigationListOnFail) {
            this.navigationList = null;
        }
    }

    public Poi getPoi() {
        return this.poi;
    }

    public void setNavigationList(List<String> ids) {
        this.navigationList = ids;
        this.update();
    }

    public void setNavigationListTitle(String title) {
        this.navigationTitle = title;
        this.update();
    }

    public void setNavigationCatFormat(String format) {
        this.navigationCatFormat = format;
        this.update();
    }

    @Override
    public void onClick(View view) {
        if (this.listener == null) {
            return;
        }
        if (view == this) {
            this.listener.onMinicardClick(this);
        } else if (view == this.openButton) {
            this.listener.onPoiSelected(this, this.poi);
        } else if (this.navigationIndex >= 0 && view.isEnabled()) {
            int index = this.navigationIndex + (view == this.nextButton ? 1 : -1);
            this.listener.onNavigationItemClick(this, this.navigationList.get(index));
        }
    }

    // Name, distance (Mercator metres scaled by cos(latitude)), navigation title and position.
    private void update() {
        this.navigationIndex = this.navigationList != null && this.poi != null ? this.navigationList.indexOf(this.poi.getId()) : -1;
        this.navigationRow.setVisibility(this.navigationIndex >= 0 ? VISIBLE : GONE);
        if (this.poi == null) {
            return;
        }
        String info = this.poi.getName();
        GeoLocation location = this.geoDevice != null ? this.geoDevice.getLocation() : null;
        if ((this.geoMode > 0 || this.forcedShowDistance) && location != null) {
            GeoPoint from = location.toPoint();
            GeoPoint target = this.poi.getPosition();
            double distance = Math.hypot(target.x - from.x, target.y - from.y) * Math.cos(Math.toRadians(location.latitude));
            info += "\n" + AppStrings.getInstance().formatDistance(distance);
        }
        if (this.navigationIndex >= 0) {
            int count = this.navigationList.size();
            String format = this.navigationCatFormat != null ? this.navigationCatFormat : "%1$d / %2$d";
            String title = this.navigationTitle != null ? this.navigationTitle + "\n" : "";
            info += "\n" + title + String.format(format, this.navigationIndex + 1, count);
            this.previousButton.setEnabled(this.navigationIndex > 0);
            this.nextButton.setEnabled(this.navigationIndex < count - 1);
        }
        this.infoView.setText(info);
    }

    @Override
    public void onFollowChanged(MapFollower follower, boolean available, boolean located) {
        this.update();
    }

    @Override
    public void onRotationChanged(MapFollower follower, float heading) {
    }

    @Override
    public void onFollowScaleChanged(MapFollower follower, float scale) {
    }

    @Override
    public void onFollowStopped(MapFollower follower) {
    }

    @Override
    public void onFollowUpdate(MapFollower follower, GeoLocation location, float accuracy) {
        this.update();
    }
}
