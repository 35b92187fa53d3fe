// Small stand-in for an outside UI library card (JGView_00.PoiMinicardView) that cannot be had
// here: only the members GuideMapFragment calls, children built in code.
package com.jgdelval.rutando.jg.JGView_00;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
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

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * A card for one POI: its name, the distance from the geo device and an open button; with a
 * navigation list, a row with the list title, the position and previous/next buttons.
 */
public class PoiMinicardView extends LinearLayout {

    private static final double EARTH_RADIUS = 6378137.0D;

    private TextView nameView;
    private TextView distanceView;
    private Button openButton;
    private View navigationRow;
    private TextView navigationTitleView;
    private TextView navigationPositionView;
    private Button previousButton;
    private Button nextButton;

    private PoiMinicardListener listener;
    private Poi poi;
    private boolean forcedShowDistance;
    private boolean clearNavigationListOnFail;
    private boolean usingMercatorRepresentation;
    private int geoMode;
    private MapFollower geoDevice;
    private List<String> navigationList;
    private String navigationTitle;
    private String navigationCatFormat;
    private int navigationIndex = -1;

    // Keeps the distance current while a geo device reports positions.
    private final MapFollowerListener followerListener = new MapFollowerListener() {
        @Override
        public void onFollowChanged(MapFollower follower, boolean available, boolean located) {
            PoiMinicardView.this.updateDistance();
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
            PoiMinicardView.this.updateDistance();
        }
    };

    public PoiMinicardView(Context context) {
        this(context, null);
    }

    public PoiMinicardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.buildViews(context);
    }

    private int dp(float value) {
        return Math.round(value * this.getResources().getDisplayMetrics().density);
    }

    private void buildViews(Context context) {
        this.setOrientation(VERTICAL);
        if (this.getBackground() == null) {
            this.setBackgroundColor(Color.WHITE);
        }
        this.setPadding(this.dp(12), this.dp(8), this.dp(12), this.dp(8));
        this.setClickable(true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PoiMinicardView.this.listener != null) {
                    PoiMinicardView.this.listener.onMinicardClick(PoiMinicardView.this);
                }
            }
        });

        LinearLayout mainRow = new LinearLayout(context);
        mainRow.setOrientation(HORIZONTAL);
        mainRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        this.nameView = new TextView(context);
        this.nameView.setTextColor(Color.BLACK);
        this.nameView.setTextSize(18);
        this.nameView.setTypeface(Typeface.DEFAULT_BOLD);
        this.nameView.setSingleLine(true);
        this.nameView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(this.nameView);
        this.distanceView = new TextView(context);
        this.distanceView.setTextColor(Color.DKGRAY);
        this.distanceView.setTextSize(14);
        this.distanceView.setVisibility(GONE);
        texts.addView(this.distanceView);
        mainRow.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        this.openButton = new Button(context);
        this.openButton.setText("Open");
        this.openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PoiMinicardView.this.listener != null) {
                    PoiMinicardView.this.listener.onPoiSelected(PoiMinicardView.this, PoiMinicardView.this.poi);
                }
            }
        });
        mainRow.addView(this.openButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.addView(mainRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout navRow = new LinearLayout(context);
        navRow.setOrientation(HORIZONTAL);
        navRow.setGravity(Gravity.CENTER_VERTICAL);
        this.previousButton = new Button(context);
        this.previousButton.setText("<");
        this.previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PoiMinicardView.this.navigateBy(-1);
            }
        });
        navRow.addView(this.previousButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout navTexts = new LinearLayout(context);
        navTexts.setOrientation(VERTICAL);
        navTexts.setGravity(Gravity.CENTER_HORIZONTAL);
        this.navigationTitleView = new TextView(context);
        this.navigationTitleView.setTextColor(Color.DKGRAY);
        this.navigationTitleView.setTextSize(14);
        this.navigationTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        this.navigationTitleView.setSingleLine(true);
        this.navigationTitleView.setEllipsize(TextUtils.TruncateAt.END);
        navTexts.addView(this.navigationTitleView);
        this.navigationPositionView = new TextView(context);
        this.navigationPositionView.setTextColor(Color.BLACK);
        this.navigationPositionView.setTextSize(14);
        this.navigationPositionView.setGravity(Gravity.CENTER_HORIZONTAL);
        navTexts.addView(this.navigationPositionView);
        navRow.addView(navTexts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
        this.nextButton = new Button(context);
        this.nextButton.setText(">");
        this.nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PoiMinicardView.this.navigateBy(1);
            }
        });
        navRow.addView(this.nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        navRow.setVisibility(GONE);
        this.navigationRow = navRow;
        this.addView(navRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setForcedShowDistance(boolean forced) {
        this.forcedShowDistance = forced;
        this.updateDistance();
    }

    public void setListener(PoiMinicardListener listener) {
        this.listener = listener;
    }

    public void setClearNavigationListOnFail(boolean clear) {
        this.clearNavigationListOnFail = clear;
    }

    public void setUsingMercatorRepresentation(boolean mercator) {
        this.usingMercatorRepresentation = mercator;
        this.updateDistance();
    }

    public void setGeoMode(int mode) {
        this.geoMode = mode;
        this.updateDistance();
    }

    public void setGeoDevice(MapFollower device) {
        if (device != this.geoDevice) {
            if (this.geoDevice != null) {
                this.geoDevice.removeListener(this.followerListener);
            }
            this.geoDevice = device;
            if (device != null) {
                device.addListener(this.followerListener, 1);
            }
        }
        this.updateDistance();
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
        this.nameView.setText(poi != null ? poi.getName() : "");
        if (this.navigationList != null) {
            int index = poi != null ? this.navigationList.indexOf(poi.getId()) : -1;
            if (index < 0 && this.clearNavigationListOnFail) {
                this.navigationList = null;
            }
        }
        this.updateNavigation();
        this.updateDistance();
    }

    public Poi getPoi() {
        return this.poi;
    }

    public void setNavigationList(List<String> ids) {
        this.navigationList = ids;
        this.updateNavigation();
    }

    public void setNavigationListTitle(String title) {
        this.navigationTitle = title;
        this.updateNavigation();
    }

    public void setNavigationCatFormat(String format) {
        this.navigationCatFormat = format;
        this.updateNavigation();
    }

    private void navigateBy(int step) {
        if (this.navigationList == null || this.navigationIndex < 0) {
            return;
        }
        int index = this.navigationIndex + step;
        if (index >= 0 && index < this.navigationList.size() && this.listener != null) {
            this.listener.onNavigationItemClick(this, this.navigationList.get(index));
        }
    }

    private void updateNavigation() {
        this.navigationIndex = this.navigationList != null && this.poi != null ? this.navigationList.indexOf(this.poi.getId()) : -1;
        if (this.navigationIndex < 0) {
            this.navigationRow.setVisibility(GONE);
            return;
        }
        int count = this.navigationList.size();
        this.navigationTitleView.setText(this.navigationTitle != null ? this.navigationTitle : "");
        this.navigationTitleView.setVisibility(TextUtils.isEmpty(this.navigationTitle) ? GONE : VISIBLE);
        String format = this.navigationCatFormat != null ? this.navigationCatFormat : "%1$d / %2$d";
        String position;
        try {
            position = String.format(Locale.getDefault(), format, this.navigationIndex + 1, count);
        } catch (IllegalFormatException ex) {
            position = (this.navigationIndex + 1) + " / " + count;
        }
        this.navigationPositionView.setText(position);
        this.previousButton.setEnabled(this.navigationIndex > 0);
        this.nextButton.setEnabled(this.navigationIndex < count - 1);
        this.navigationRow.setVisibility(VISIBLE);
    }

    private void updateDistance() {
        GeoLocation location = this.geoDevice != null ? this.geoDevice.getLocation() : null;
        GeoPoint target = this.poi != null ? this.poi.getPosition() : null;
        if ((this.geoMode > 0 || this.forcedShowDistance) && location != null && target != null) {
            this.distanceView.setText(AppStrings.getInstance().formatDistance(this.distanceTo(location, target)));
            this.distanceView.setVisibility(VISIBLE);
        } else {
            this.distanceView.setVisibility(GONE);
        }
    }

    // Ground metres: Mercator distance scaled by cos(latitude), or great-circle distance.
    private double distanceTo(GeoLocation location, GeoPoint target) {
        if (this.usingMercatorRepresentation) {
            GeoPoint from = location.toPoint();
            return Math.hypot(target.x - from.x, target.y - from.y) * Math.cos(Math.toRadians(location.latitude));
        }
        GeoLocation to = target.toLocation();
        double lat1 = Math.toRadians(location.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - location.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0D, Math.sqrt(a)));
    }
}
