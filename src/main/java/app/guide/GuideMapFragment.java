/*
 * Shows a guide's tiled map and keeps its buttons, markers and a bottom POI minicard in step with
 * guide, map, session and location callbacks. initializeView opens the guide through the host,
 * builds the tile layer and camera, and wires every click listener. Child fragments for lists, GPS
 * options, links and a reference map are pushed by tag. Their opened flags are saved so the
 * fragments can be re-attached after recreation, once both the activity and the guide's adapters
 * exist. GPS runs in one of three modes, off, simulated and real, and setGpsMode adds or removes
 * the GPS, center and stroke layers and the follower listener. Subclasses supply the vive,
 * navigation and extra-view behaviour.
 */
package app.guide;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import basefragment.BaseFragment;
import basefragment.PoiMinicardListener;
import basefragment.PoiMinicardListenerAdapter;

import com.jgdelval.library.extensions.map.JGMapView;
import com.jgdelval.rutando.jg.JGView_00.PoiMinicardView;
import com.jgdelval.rutando.jg.JGView_04.ScaleView;
import com.jgdelval.rutando.visita_plasencia.R;
import com.jgdelval.rutando.visita_plasencia.SKView_04.MapRef.MapRefFragment;

import common.AppStrings;
import common.ParamMap;
import common.ViewHelper;

import device.AnalyticsLogger;
import device.MapFollower;
import device.MapFollowerListener;
import device.TileBitmapLoader;

import filteredlist.FilteredPoiAdapter;
import filteredlist.FilteredPoiListFragment;

import fragmenthost.FragmentSupport;
import fragmenthost.ViewLayoutHelper;

import geo.GeoLocation;
import geo.GeoPoint;
import geo.MapConstants;

import gpsmarker.GpsLayer;

import gpsoptions.GpsController;
import gpsoptions.GpsFragment;
import gpsoptions.GpsOption;
import gpsoptions.GpsOptionListener;

import guidedata.Guide;
import guidedata.GuideInfo;
import guidedata.GuideListener;
import guidedata.GuideListenerAdapter;
import guidedata.LinkItem;
import guidedata.Poi;
import guidedata.Route;
import guidedata.RouteStep;

import guideview.DefaultGuideFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import links.LinkAdapter;
import links.LinkListFragment;

import location.LocationHelper;

import mapcore.MapCamera;
import mapcore.MapEvent;
import mapcore.MapListener;

import mapitems.MapLayer;
import mapitems.MarkerUpdateListener;
import mapitems.MarkerView;
import mapitems.StrokeLayer;

import overlays.MapOverlay;
import overlays.MapOverlayGroup;
import overlays.TileLayer;

import poilist.PoiListAdapter;
import poilist.PoiListFragment;
import poilist.PoiMarkerView;

import poimarkers.PoiMapItem;

import session.SessionService;
import session.StateListener;
import session.StateListenerAdapter;

import settings.AppSettings;

import tilecache.TileCache;

import tiles.TileSourceTile;

import vivelist.ViveAdapter;
import vivelist.ViveListFragment;

/**
 * Subclasses implement setViveEnabled, refreshGuideUi, setupExtraViews and setNavigationActive;
 * createGuideFragment returns the default one. The host field, hidden flag, setActiveSection,
 * openContent and the lifecycle hooks come from BaseFragment.
 */
public abstract class GuideMapFragment extends BaseFragment {

    // POIs: creación y estados de apertura de sub-fragmentos (lista de POIs, navegación, GPS, etc.)
    private PoiListAdapter poiListAdapter;
    /**
     * The adapters are built lazily by the create* methods and reset to null in initializeView, so
     * each new view gets lists drawn from the guide it has just opened.
     */
    private ViveAdapter viveAdapter;
    private FilteredPoiAdapter filteredPoiAdapter;
    private LinkAdapter linkAdapter;

    /**
     * Each opened flag is set only when pushFragment succeeds and is cleared in
     * onChildFragmentClosed. It is saved in onSaveInstanceState and read back in initializeView,
     * so the restore* methods can hand adapters back to fragments the host kept.
     */
    private boolean poiListOpened;
    private boolean viveListOpened;
    private boolean routePoiListOpened;
    private boolean gpsOptionsOpened;
    private boolean linksListOpened;

    /**
     * Becomes true in onGuideLoaded. restoreMapRefFragment waits for it because setupMapRefView
     * reads the guide's reference image and route POIs.
     */
    private boolean mapRefReady;
    private boolean mapRefOpened;

    /**
     * Ordered options handed to the GPS fragment. They are filled once from gpsOptions and reset
     * in initializeView.
     */
    private ArrayList gpsOptionItems;

    /**
     * Mirrors audioEnabled. Marker selection plays a POI's audio file only while it is true.
     */
    private boolean audioAvailable;
    /**
     * Holds 0 for off, 1 for simulated and 2 for real, matching the keys of gpsOptions.
     * initializeView sets it to -1 so the first setGpsMode call always differs from it and runs
     * its switch.
     */
    private int gpsMode;
    /**
     * Holds NORTH_OFFSET minus the last heading reported by the follower, and is passed to the GPS
     * layer as its heading.
     */
    private float mapRotation;

    // GPS: modos simulado vs real
    private boolean gpsSimulated;
    /**
     * Set only by setupGpsOptions, and cleared by the setGpsMode call that follows it. As a result
     * only the first start of simulated mode uses simLongitude and simLatitude restored from saved
     * state rather than the map center.
     */
    private boolean useSimulatedLocation;
    private double simLatitude;
    private double simLongitude;

    // Otros estados (debug, banner, contador de guiado, argumentos de fragmento)
    private boolean minicardHidePending;
    /**
     * Read from the "filteredPOIList" setting. When true the filtered list is sorted and is
     * refreshed on every guide state change.
     */
    private boolean filteredPoiListEnabled;
    /**
     * Fixed at 1 in initializeView and passed to guideInfo.endSession in onDestroyView.
     */
    private int guideSessionId;
    /**
     * Static copy of ViewLayoutHelper.debugEnabled, taken on each initializeView and passed to
     * host.setAudioState.
     */
    private static boolean debugFlag;

    /**
     * Both widths are pixel sizes read from dimension resources. bindMinicard compares the root
     * width against the threshold and, above it, sets the card's width from the maximum.
     */
    private float minicardThresholdWidth;
    private float minicardMaxWidth;
    private boolean minicardLayoutDone;

    private FragmentSupport.FragmentArgs args;
    private GuideInfo guideInfo;

    /**
     * showPoiDetails does nothing until this is set at the end of the view setup in
     * initializeView.
     */
    protected boolean mapReady;
    /**
     * Set false in initializeView. When true, marker selection plays the guide audio and returns 2
     * instead of choosing by fixedCenter.
     */
    private boolean inGuideMode;
    /**
     * True while there is no usable position. It is set on every mode change and on fix loss, and
     * by onFollowUpdate when the GPS point lies outside the visible map. While true,
     * updateGpsButtonState hides the follow button.
     */
    private boolean waitingGps;

    /**
     * The restore* methods need it because the host can only find kept child fragments after the
     * activity exists.
     */
    private boolean activityCreated;
    private boolean minicardInitialized;
    private boolean followingUser;
    /**
     * Set by setPoiListState after a list fragment returns a POI. It is consumed by the next
     * marker selection, which gives the list to the minicard and then drops it.
     */
    private boolean navigationListLoaded;
    /**
     * Restored from "isFollowing". applyGpsOptionState replays one follow click with it, so
     * following survives recreation.
     */
    private boolean pendingFollow;
    private List navigationList;
    private String navigationCategoryFormat;
    private String navigationTitle;
    /**
     * True when the map is locked to the GPS position and rotated by heading. setFixedCenterState
     * is the only writer.
     */
    private boolean fixedCenter;
    /**
     * True only when the chosen mode is allowed by the guide's options (see applyGpsOptionState).
     * Without it the follow button never shows.
     */
    private boolean gpsAvailable;
    private boolean audioEnabled;
    /**
     * Set to 1 by readPoiArguments when the arguments name a POI. It is reset to 0 after
     * onGuideStateChanged centers on that POI.
     */
    private int pendingPoiMode;
    private ParamMap pendingPoiParams;
    /**
     * gpsLayer marks the device position, centerLayer follows the camera center, poiLayer marks
     * the selected POI, and routeStrokeLayer draws a line from gpsLayer to one of the other two.
     */
    private GpsLayer gpsLayer;
    private GpsLayer centerLayer;
    private MapLayer poiLayer;
    private StrokeLayer routeStrokeLayer;

    private TextView centerDistanceText;
    private String distanceFormat;

    protected JGMapView mapView;
    private MapRefFragment mapRefFragment;
    private Guide guide;

    private ImageView northImage;
    private ScaleView scaleView;
    private PoiMinicardView minicard;

    private View centerDistanceView;
    private View waitingGpsView;
    private View filterPoiButton;
    protected View linksButton;
    protected View viveButton;
    private ImageView logoView;

    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton zoomResetButton;
    private ImageButton poiListButton;
    private ImageButton favouriteButton;
    private ImageButton audioButton;
    private ImageButton backButton;
    private ImageButton mapRefButton;

    private ImageButton gpsButton;
    private ImageButton followButton;

    private List mapRefPois;
    private SparseArray<GpsOption> gpsOptions;
    private TextView debugInfoText;
    private String bannerTitle;
    private String bannerTitleLocalized;
    private String bannerSubTitle;
    private String bannerSubTitleLocalized;
    private TextView bannerTitleView;
    private TextView bannerSubTitleView;
    private MediaPlayer audioPlayer;

    private int audioPosition;
    private MapFollower mapFollower;
    /**
     * Starts false, so the first follower callback without a fix counts as a change and schedules
     * the waiting indicator.
     */
    private boolean fixMissing = false;
    private static final Interpolator mapAnimationInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Runs when the slide-out animation finishes. It hides the card, detaches the follower from
     * it, and drops the reference so the next showPoiDetails rebinds it through bindMinicard.
     */
    private final Animator.AnimatorListener hideMinicardListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            ViewHelper.setVisibility(minicard, View.GONE);
            clearGpsDevice();
            if (minicardHidePending) {
                clearMinicardNavigation();
            }
            minicard = null;
        }
    };
    /**
     * Keeps a shown minicard flush with the bottom of the root view whenever layout changes its
     * height. It is added when the show animation ends and removed before the hide animation
     * starts, because otherwise it would pull the card back up while it slides down.
     */
    private ViewTreeObserver.OnGlobalLayoutListener minicardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View rootView = GuideMapFragment.this.getView();
            if (GuideMapFragment.this.minicard != null && rootView != null) {
                GuideMapFragment.this.minicard.setY(rootView.getHeight() - GuideMapFragment.this.minicard.getHeight());
            }

        }
    };
    /**
     * Registers the layout listener only after the slide-in ends, so it does not fight the running
     * y animation.
     */
    private final Animator.AnimatorListener showMinicardListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (GuideMapFragment.this.minicard != null) {
                ViewLayoutHelper.refreshLayer(GuideMapFragment.this.minicard);
                GuideMapFragment.this.minicard.getViewTreeObserver().addOnGlobalLayoutListener(GuideMapFragment.this.minicardLayoutListener);
            }

        }
    };

    // Listener de Guide: ruta cargada, capas del mapa y listas de POIs
    private GuideListener guideListener = new GuideListenerAdapter() {
        // Shows the reference map button only when the loaded route is non-null. A reference map
        // fragment saved as open is re-attached here, because restoreMapRefFragment in
        // onActivityCreated bails out until mapRefReady is set.
        @Override
        public void onGuideLoaded(Guide loadedGuide, Route route) {
            GuideMapFragment.this.mapRefReady = true;
            ViewHelper.setVisibility(GuideMapFragment.this.mapRefButton, route != null ? View.VISIBLE : View.GONE);
            if (GuideMapFragment.this.mapRefOpened) {
                GuideMapFragment.this.restoreMapRefFragment();
            }

        }

        @Override
        public void onOverlayRemoved(Guide loadedGuide, MapOverlayGroup overlay) {
            if (overlay != null) {
                GuideMapFragment.this.mapView.addOverlay(overlay);
                RouteStep step = loadedGuide.getCurrentStep();
                // The filter button and list are refreshed here only when the current route step
                // filters POIs and the filtered-list setting is off; with the setting on,
                // onGuideStateChanged refreshes them instead.
                if (step != null && step.isFilterActive() && !GuideMapFragment.this.filteredPoiListEnabled) {
                    GuideMapFragment.this.refreshPoiList();
                }
            }

        }

        @Override
        public void onOverlayAdded(Guide loadedGuide, MapOverlay overlay) {
            if (overlay != null) {
                GuideMapFragment.this.mapView.insertOverlay(overlay, 0);
            }

        }

        @Override
        public void onRouteChanged(Guide loadedGuide) {
            // Each route change passes the guide's navigation state to the subclass. An open links
            // list gets its adapter back; createLinkAdapter builds it only if it does not yet
            // exist.
            GuideMapFragment.this.setNavigationActive(loadedGuide.hasNavigation());
            if (GuideMapFragment.this.linksListOpened) {
                GuideMapFragment.this.createLinkAdapter();
                GuideMapFragment.this.restoreLinksFragment();
            }

        }

        @Override
        public void onGuideStateChanged(Guide loadedGuide, MapOverlay overlay) {
            // Guide POIs become available here, so adapters that depend on them are built now and
            // any child list saved as open is re-attached. The poi-list button stays hidden until
            // a non-null overlay arrives.
            if (overlay != null) {
                GuideMapFragment.this.mapView.addOverlay(overlay);
                ViewHelper.setVisibility(GuideMapFragment.this.poiListButton, View.VISIBLE);
                if (GuideMapFragment.this.poiListOpened) {
                    GuideMapFragment.this.createPoiListAdapter();
                    GuideMapFragment.this.restorePoiListFragment();
                }

                if (GuideMapFragment.this.filteredPoiListEnabled) {
                    GuideMapFragment.this.refreshPoiList();
                }

                GuideMapFragment.this.createViveAdapter();
                if (GuideMapFragment.this.viveListOpened) {
                    GuideMapFragment.this.restoreViveFragment();
                }

                // pendingPoiMode 1 comes from readPoiArguments. The POI is centered once and the
                // params are cleared so a later state change does not repeat it. If findPoi yields
                // null, centerOnPoi does nothing.
                if (GuideMapFragment.this.pendingPoiMode == 1) {
                    GuideMapFragment.this.centerOnPoi(loadedGuide.findPoi(GuideMapFragment.this.pendingPoiParams.getString("id")));
                    GuideMapFragment.this.pendingPoiParams.clear();
                    GuideMapFragment.this.pendingPoiParams = null;
                    GuideMapFragment.this.pendingPoiMode = 0;
                }
            }

            // Runs on every state change, including those with a null overlay.
            GuideMapFragment.this.refreshGuideUi();
        }
    };

    private MapListener mapListener = new MapListener() {
        @Override
        public void onCenterChanged(GeoPoint center) {
            // In simulated mode, panning the map moves the simulated position to the new center.
            if (GuideMapFragment.this.gpsMode == 1) {
                GuideMapFragment.this.mapFollower.setSimulatedLocation(center.toLocation());
            }

        }

        @Override
        public void onMapUpdated(JGMapView view, MapEvent event) {
            if (event != null) {
                MapCamera camera = event.getCamera();
                if (GuideMapFragment.this.debugInfoText != null && camera != null) {
                    GeoPoint center = camera.getCenter();
                    // Rounds x and y to whole numbers and zoom to three places. For example,
                    // center (1234.4, 567.8) at zoom 12.5 shows "x:1234, y:568, z:12.500".
                    GuideMapFragment.this.debugInfoText.setText(String.format(Locale.ENGLISH, "x:%.0f, y:%.0f, z:%.3f",
                            center.x, center.y, camera.getZoom()));
                }

                // The zoom buttons follow the map's limits, which initializeView sets from the
                // guide's min and max zoom.
                ViewHelper.setEnabled(GuideMapFragment.this.zoomInButton, event.canZoomIn());
                ViewHelper.setEnabled(GuideMapFragment.this.zoomOutButton, event.canZoomOut());
                if (GuideMapFragment.this.scaleView != null) {
                    GuideMapFragment.this.scaleView.setScale((float) event.getScale());
                }

                if (GuideMapFragment.this.mapRefFragment != null) {
                    GuideMapFragment.this.mapRefFragment.setVisibleArea(camera);
                }
            }

            // Runs even for a null event, so the distance label tracks the center marker's stroke
            // after every map update.
            GuideMapFragment.this.updateDistanceLabel();
            // The follower is refreshed only with GPS on, and only when it reports that it needs
            // it.
            if (GuideMapFragment.this.gpsMode > 0 && GuideMapFragment.this.mapFollower.needsRefresh()) {
                GuideMapFragment.this.mapFollower.refresh();
            }

        }

        @Override
        public void onMarkerClick(JGMapView view, MapLayer item) {
            // Tapping a marker stops audio and hides the POI marker. The minicard slides out only
            // for POI items. updatePoiLayer(null) also recomputes the center layer, so the stroke
            // falls back to the map center.
            GuideMapFragment.this.stopAudio();
            if (item instanceof PoiMapItem) {
                GuideMapFragment.this.animateMinicardOut();
            }

            GuideMapFragment.this.poiLayer.setHidden(true);
            GuideMapFragment.this.updatePoiLayer(null);
        }

        @Override
        public int onMarkerSelected(JGMapView view, MapLayer item) {
            GuideMapFragment.this.stopAudio();
            // The result is 0 for non-POI items. A POI gives 2 in guide mode or when the map is
            // fixed on the GPS position, and 1 otherwise.
            int result = 0;
            if (item instanceof PoiMapItem) {
                Poi poi = (Poi) item.getObject();
                if (GuideMapFragment.this.inGuideMode) {
                    result = 2;
                    if (GuideMapFragment.this.audioAvailable) {
                        GuideMapFragment.this.playAudioFile(poi.getGuideAudioFile());
                    }
                } else {
                    result = GuideMapFragment.this.fixedCenter ? 2 : 1;
                    if (GuideMapFragment.this.audioAvailable) {
                        GuideMapFragment.this.playAudioFile(poi.getAudioFile());
                    }

                    // The POI marker is moved to the selection only outside guide mode, so the GPS
                    // stroke points at it.
                    GuideMapFragment.this.updatePoiLayer(poi);
                }

                GuideMapFragment.this.onNavigationPoiChanged(poi);
                GuideMapFragment.this.showPoiDetails(poi);
                // The list stored by setPoiListState covers this one selection only:
                // showPoiDetails has just given it to the minicard, so it is dropped here.
                if (GuideMapFragment.this.navigationListLoaded) {
                    GuideMapFragment.this.navigationListLoaded = false;
                    GuideMapFragment.this.navigationList = null;
                    GuideMapFragment.this.navigationCategoryFormat = null;
                    GuideMapFragment.this.navigationTitle = null;
                }

                AnalyticsLogger.trackWithLabel(41, poi.getId());
            }

            return result;
        }

        @Override
        public MarkerView createMarkerView(JGMapView view, MapLayer item) {
            if (item instanceof PoiMapItem) {
                // POI markers get a view whose click opens the POI content; other items use the
                // listener's default view.
                PoiMarkerView markerView = new PoiMarkerView(GuideMapFragment.this.getActivity());
                markerView.setItem((Poi) item.getObject());
                markerView.setOnClickListener(GuideMapFragment.this.poiMarkerClick);
                return markerView;
            } else {
                return super.createMarkerView(view, item);
            }
        }
    };
    private StateListener stateListener = new StateListenerAdapter() {
        @Override
        public void onStateChanged(SessionService service, int state) {
            // The banner and favourite button are rebuilt on every session state change; see
            // updateGuideInfoPanel.
            GuideMapFragment.this.updateGuideInfoPanel(state);
        }
    };
    private final PoiMinicardListener minicardListener = new PoiMinicardListenerAdapter() {
        @Override
        public void onPoiSelected(PoiMinicardView view, Poi poi) {
            GuideMapFragment.this.openPoiContent(poi);
            // Logs an empty label when no POI is set.
            AnalyticsLogger.trackWithLabel(34, poi != null ? poi.getContentId() : "");
        }

        @Override
        public void onMinicardClick(PoiMinicardView view) {
            if (GuideMapFragment.this.mapView != null) {
                // toMapLayerItem yields null when the card has no POI.
                GuideMapFragment.this.mapView.focusItem(GuideMapFragment.this.toMapLayerItem(view.getPoi()));
            }

        }

        @Override
        public void onNavigationItemClick(PoiMinicardView view, String poiId) {
            // Centers on a POI picked from the card's navigation list. findPoi may yield null,
            // which centerOnPoi ignores.
            GuideMapFragment.this.centerOnPoi(GuideMapFragment.this.guide.findPoi(poiId));
        }
    };
    /**
     * Reveals waitingGpsView. It is posted with a delay and removed as soon as a fix arrives, so
     * short gaps in the fix never flash the indicator.
     */
    private Runnable showWaitingGpsRunnable = new Runnable() {
        @Override
        public void run() {
            ViewHelper.setVisibility(GuideMapFragment.this.waitingGpsView, View.VISIBLE);
        }
    };
    /**
     * Tracks GPS fix changes. fixMissing records that the last callback had no fix. When located
     * equals fixMissing, the fix state has flipped: a fix arriving cancels the pending waiting
     * indicator, and a lost fix schedules it. For example, starting with fixMissing false, a
     * callback with located false schedules the indicator and sets fixMissing to true, and a
     * later callback with located true cancels it.
     */
    private MapFollowerListener followerListener = new MapFollowerListener() {
        @Override
        public void onFollowChanged(MapFollower follower, boolean available, boolean located) {
            if (GuideMapFragment.this.mapView != null) {
                boolean scheduleWaiting = false;
                if (GuideMapFragment.this.gpsLayer != null) {
                    GuideMapFragment.this.gpsLayer.setHidden(!located);
                    GuideMapFragment.this.updateCenterLayerVisibility();
                    GuideMapFragment.this.mapView.redraw();
                }

                if (located == GuideMapFragment.this.fixMissing) {
                    if (located) {
                        GuideMapFragment.this.mapView.getHandler().removeCallbacks(GuideMapFragment.this.showWaitingGpsRunnable);
                        ViewHelper.setVisibility(GuideMapFragment.this.waitingGpsView, View.INVISIBLE);
                    } else {
                        scheduleWaiting = true;
                    }

                    GuideMapFragment.this.fixMissing = !located;
                } else if (GuideMapFragment.this.fixMissing && GuideMapFragment.this.waitingGpsView != null && GuideMapFragment.this.waitingGpsView.getVisibility() != View.VISIBLE) {
                    scheduleWaiting = true;
                }

                // Muestra el aviso de espera de GPS tras 400 ms
                if (scheduleWaiting) {
                    GuideMapFragment.this.mapView.postDelayed(GuideMapFragment.this.showWaitingGpsRunnable, 400L);
                    GuideMapFragment.this.waitingGps = true;
                    if (GuideMapFragment.this.gpsAvailable) {
                        GuideMapFragment.this.updateGpsButtonState();
                    }
                }
            }

        }

        @Override
        public void onRotationChanged(MapFollower follower, float heading) {
            // For example, with NORTH_OFFSET at zero, a heading of 0.5 gives mapRotation -0.5,
            // which is the value the GPS layer draws as its heading.
            GuideMapFragment.this.mapRotation = (float) (MapConstants.NORTH_OFFSET - heading);
            if (GuideMapFragment.this.gpsLayer != null) {
                GuideMapFragment.this.gpsLayer.setHeading(GuideMapFragment.this.mapRotation);
                if (GuideMapFragment.this.gpsLayer.isHeadingVisible()) {
                    GuideMapFragment.this.mapView.redraw();
                }

                // Only a fixed-center map rotates with the device. The factor 57.29577951308232 is
                // 180/π, turning radians into degrees. With heading 0.5 the compass gets about
                // -28.65, which rotateCompass draws at about -118.65.
                if (GuideMapFragment.this.fixedCenter) {
                    GuideMapFragment.this.mapView.setRotation(heading);
                    GuideMapFragment.this.rotateCompass((float) (-heading * 57.29577951308232));
                }
            }

        }

        @Override
        public void onFollowScaleChanged(MapFollower follower, float scale) {
        }

        @Override
        public void onFollowStopped(MapFollower follower) {
            if (GuideMapFragment.this.mapView != null) {
                GuideMapFragment.this.mapView.redraw();
            }

        }

        @Override
        public void onFollowUpdate(MapFollower follower, GeoLocation location, float accuracy) {
            // The marker moves before the null check on mapView.
            GeoPoint point = location.toPoint();
            GuideMapFragment.this.gpsLayer.setPosition(point);
            if (GuideMapFragment.this.mapView != null) {
                if (GuideMapFragment.this.gpsAvailable) {
                    // A fix that lands outside the visible map counts as waiting, which hides the
                    // follow button until the point is on screen.
                    GuideMapFragment.this.waitingGps = !GuideMapFragment.this.mapView.isVisible(point);
                    GuideMapFragment.this.updateGpsButtonState();
                }

                if (GuideMapFragment.this.fixedCenter) {
                    // When fixed on the user, the map recenters on each update instead of only
                    // redrawing.
                    GuideMapFragment.this.mapView.setCenter(point);
                } else {
                    GuideMapFragment.this.mapView.redraw();
                }
            }

        }
    };
    private final View.OnClickListener resetZoomClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GuideMapFragment.this.mapView != null) {
                // Restores the initial view; initializeView passes 2 to the same call.
                GuideMapFragment.this.mapView.resetView(0);
            }

        }
    };
    private final View.OnClickListener zoomInClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GuideMapFragment.this.mapView != null) {
                // Zoom steps by exactly one level from the current, possibly fractional, zoom:
                // 12.4 becomes 13.4.
                double newZoom = GuideMapFragment.this.mapView.getZoom() + 1.0D;
                GuideMapFragment.this.mapView.zoomTo(newZoom, 0);
            }

        }
    };
    private final View.OnClickListener zoomOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GuideMapFragment.this.mapView != null) {
                double newZoom = GuideMapFragment.this.mapView.getZoom() - 1.0D;
                GuideMapFragment.this.mapView.zoomTo(newZoom, 0);
            }

        }
    };
    private final View.OnClickListener poiMarkerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view instanceof PoiMarkerView) {
                PoiMarkerView markerView = (PoiMarkerView) view;
                GuideMapFragment.this.openPoiContent(markerView.getItem());
                // Logs an analytics event labelled with the POI id.
                AnalyticsLogger.trackWithLabel(33, markerView.getItem().getId());
            }

        }
    };
    private final View.OnClickListener poiListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GuideMapFragment.this.host != null) {
                // The adapter is built on demand, so the list can open before onGuideStateChanged
                // has built it. The open flag, section and back button change only if the host
                // accepted the fragment.
                GuideMapFragment.this.createPoiListAdapter();
                PoiListFragment fragment = PoiListFragment.newInstance(GuideMapFragment.this.poiListAdapter);
                if (GuideMapFragment.this.pushFragment(fragment, "POIListFragment")) {
                    GuideMapFragment.this.poiListOpened = true;
                    GuideMapFragment.this.setActiveSection(3);
                    ViewHelper.setVisibility(GuideMapFragment.this.backButton, View.INVISIBLE);
                    AnalyticsLogger.track(73);
                }
            }

        }
    };
    private final View.OnClickListener linksClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GuideMapFragment.this.host != null) {
                GuideMapFragment.this.createLinkAdapter();
                LinkListFragment fragment = LinkListFragment.newInstance(GuideMapFragment.this.linkAdapter);
                if (GuideMapFragment.this.pushFragment(fragment, "LinkListFragment")) {
                    GuideMapFragment.this.linksListOpened = true;
                    ViewHelper.setVisibility(GuideMapFragment.this.backButton, View.INVISIBLE);
                    AnalyticsLogger.track(75);
                }
            }

        }
    };
    private final View.OnClickListener viveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The vive adapter exists only after onGuideStateChanged has built it. Until then the
            // button shows a toast instead of opening the list.
            if (GuideMapFragment.this.viveAdapter != null) {
                if (GuideMapFragment.this.host != null) {
                    GuideMapFragment.this.createViveAdapter();
                    ViveListFragment fragment = ViveListFragment.newInstance(GuideMapFragment.this.viveAdapter);
                    if (GuideMapFragment.this.pushFragment(fragment, "ViveListFragment")) {
                        GuideMapFragment.this.viveListOpened = true;
                        GuideMapFragment.this.setActiveSection(3);
                        ViewHelper.setVisibility(GuideMapFragment.this.backButton, View.INVISIBLE);
                        AnalyticsLogger.track(73);
                    }
                }
            } else {
                AppStrings.getInstance().showToast("view_04_alert_vive", GuideMapFragment.this.getContext(), Toast.LENGTH_SHORT);
            }

        }
    };
    private final View.OnClickListener filteredListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GuideMapFragment.this.host != null) {
                GuideMapFragment.this.createFilteredPoiAdapter();
                FilteredPoiListFragment fragment = FilteredPoiListFragment.newInstance(GuideMapFragment.this.filteredPoiAdapter);
                if (GuideMapFragment.this.pushFragment(fragment, "FilteredPOIListFragment")) {
                    GuideMapFragment.this.routePoiListOpened = true;
                    GuideMapFragment.this.setActiveSection(6);
                    ViewHelper.setVisibility(GuideMapFragment.this.backButton, View.INVISIBLE);
                    AnalyticsLogger.track(74);
                }
            }

        }
    };
    private final View.OnClickListener gpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With the gpsSimulated setting, which defaults to true, the user picks a mode in the
            // GPS fragment. Without it the button toggles between off and real: 0 becomes 2, and 1
            // or 2 becomes 0.
            if (GuideMapFragment.this.host != null && GuideMapFragment.this.gpsSimulated) {
                GuideMapFragment.this.createGpsOptionItems();
                GpsController fragment = GpsFragment.newInstance(GuideMapFragment.this.gpsOptionItems);
                fragment.setOptionListener(new GpsOptionListener() {
                    @Override
                    public boolean canSelect(GpsOption gpsOption) {
                        // Lets the fragment veto an option before it closes. Only the real-GPS
                        // option can be refused; see canUseGps.
                        return GuideMapFragment.this.canUseGps(gpsOption);
                    }
                });
                if (GuideMapFragment.this.pushFragment(fragment, "GPSFragment")) {
                    GuideMapFragment.this.gpsOptionsOpened = true;
                    AnalyticsLogger.track(72);
                    GuideMapFragment.this.setActiveSection(4);
                    ViewHelper.setVisibility(GuideMapFragment.this.backButton, View.INVISIBLE);
                }
            } else {
                int newMode = GuideMapFragment.this.gpsMode == 0 ? 2 : 0;
                GuideMapFragment.this.setGpsMode(newMode);
                AnalyticsLogger.track(GuideMapFragment.this.getGpsAnalyticsCode(newMode));
            }

        }
    };
    private final View.OnClickListener followClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The follow state only takes effect through updateGpsButtonState, which fixes the map
            // center when the follow button is visible.
            GuideMapFragment.this.followingUser = !GuideMapFragment.this.followingUser;
            GuideMapFragment.this.updateGpsButtonState();
        }
    };
    private final View.OnClickListener mapRefClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (GuideMapFragment.this.host != null) {
                // A new reference fragment is created on every open and configured before the
                // push, so it has its image, POIs and visible area from the start.
                GuideMapFragment.this.mapRefFragment = MapRefFragment.newInstance();
                GuideMapFragment.this.setupMapRefView();
                if (GuideMapFragment.this.pushFragment(GuideMapFragment.this.mapRefFragment, "MapRefFragment")) {
                    GuideMapFragment.this.mapRefOpened = true;
                    AnalyticsLogger.track(80);
                    GuideMapFragment.this.setActiveSection(7);
                    ViewHelper.setVisibility(GuideMapFragment.this.backButton, View.INVISIBLE);
                }
            }

        }
    };
    private final View.OnClickListener audioClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GuideMapFragment.this.setAudioEnabled(!GuideMapFragment.this.audioEnabled);
            // The event reflects the new state, because setAudioEnabled has already stored it.
            AnalyticsLogger.track(GuideMapFragment.this.audioEnabled ? 30 : 31);
        }
    };
    private final View.OnClickListener favouriteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // guideInfo stays null until session state 3, and toggleFavourite returns early on
            // null.
            GuideMapFragment.this.toggleFavourite(GuideMapFragment.this.guideInfo);
        }
    };

    public static GuideMapFragment createGuideFragment() {
        return new DefaultGuideFragment();
    }

    /**
     * The ten GPS frames are registered under the icon key "gps" and the single center icon under
     * "centro" in initGpsLayers. Those keys are reused when the layers are added to the map.
     */
    private static final int[] gpsIconResIds = new int[]{R.drawable.gps_1, R.drawable.gps_2, R.drawable.gps_3, R.drawable.gps_4, R.drawable.gps_5, R.drawable.gps_6, R.drawable.gps_7, R.drawable.gps_8, R.drawable.gps_9, R.drawable.gps_10};
    private static final int[] centerIconResIds = new int[]{R.drawable.centro};

    private TileLayer createTileLayer() {
        // Tiles are read from the guide's tile path in the guide's tile format, through a cache
        // sized for the screen.
        TileSourceTile source = new TileSourceTile(this.guide.getTilePath());
        return new TileLayer(source, this.guide.getTileFormat(), null, this.createTileCache());
    }

    private TileCache createTileCache() {
        TileBitmapLoader loader = TileBitmapLoader.getInstance();
        // The cache is sized in 256-pixel tiles. On a 1080x1920 screen, width is 1080/256+1 = 5
        // and height is 1920/256+1 = 8, so count = 5*8*4 = 160 and the first argument is
        // 160*3*20000 = 9,600,000. Smaller screens get at least 30, giving 1,800,000.
        int width = loader.getScreenWidth() / 256 + 1;
        int height = loader.getScreenHeight() / 256 + 1;
        int count = width * height * 4;

        if (count < 30) {
            count = 30;
        }

        return new TileCache(count * 3 * 20000, count);
    }

    /**
     * Acts only while GPS is on. With no fix shown, the stroke, center marker and label hide.
     * Otherwise the stroke runs from the GPS marker to the selected POI when one is shown, else to
     * the center marker. It hides only when no POI is selected and the map is fixed on the GPS.
     * Example: GPS visible, no POI, not fixed gives the center as target and shows the stroke, the
     * center marker and the label.
     */
    private void updateCenterLayerVisibility() {
        if (this.gpsMode > 0) {
            boolean gpsHidden = this.gpsLayer.isHidden();
            if (gpsHidden) {
                ViewHelper.setVisibility(this.centerDistanceView, View.INVISIBLE);
                this.centerLayer.setHidden(true);
                this.routeStrokeLayer.setHidden(true);
            } else {
                boolean poiHidden = this.poiLayer.isHidden();
                // The center marker is hidden when the map is fixed on the GPS, where it would
                // coincide with it, and when a POI marker is the stroke's target.
                boolean centerHidden = this.fixedCenter || !poiHidden;
                // La línea une el GPS con el POI seleccionado o, si no hay, con el centro del mapa
                if (poiHidden) {
                    if (!this.fixedCenter) {
                        this.routeStrokeLayer.setTarget(this.centerLayer);
                    }
                } else {
                    this.routeStrokeLayer.setTarget(this.poiLayer);
                }

                this.routeStrokeLayer.setHidden(poiHidden && this.fixedCenter);
                this.centerLayer.setHidden(centerHidden);
                ViewHelper.setVisibility(this.centerDistanceView, centerHidden ? View.INVISIBLE : View.VISIBLE);
            }
        }

    }

    @Override
    public void onChildFragmentClosed(Bundle result, String tag) {
        // Every close returns the active section to 1, even for unknown tags, which then fall
        // through with no other change. The tag is first mapped to a case index.
        int closedFragment;
        this.setActiveSection(1);
        switch (tag) {
            case "POIListFragment":
                closedFragment = 0;
                break;
            case "ViveListFragment":
                closedFragment = 1;
                break;
            case "FilteredPOIListFragment":
                closedFragment = 2;
                break;
            case "GPSFragment":
                closedFragment = 3;
                break;
            case "MapRefFragment":
                closedFragment = 4;
                break;
            case "LinkListFragment":
                closedFragment = 5;
                break;
            default:
                closedFragment = -1;
                break;
        }

        Poi poi;
        switch (closedFragment) {
            case 0:
                ViewHelper.setVisibility(this.backButton, View.VISIBLE);
                if (result != null && this.guide != null) {
                    poi = this.guide.findPoi(result.getString("poiId"));
                    // The list the POI came from is stored with its string keys, so the next
                    // marker selection hands it to the minicard as a navigation list. The same
                    // list steps repeat for the vive and filtered cases.
                    this.setPoiListState(this.poiListAdapter != null ? this.poiListAdapter.getItems() : null, "view_04_poi_list");
                    this.centerOnPoi(poi);
                    AnalyticsLogger.trackWithLabel(76, poi != null ? poi.getId() : "");
                }

                this.poiListOpened = false;
                break;
            case 1:
                ViewHelper.setVisibility(this.backButton, View.VISIBLE);
                if (result != null && this.guide != null) {
                    poi = this.guide.findPoi(result.getString("poiId"));
                    this.setPoiListState(this.viveAdapter != null ? this.viveAdapter.getItems() : null, "view_04_vive_list");
                    this.centerOnPoi(poi);
                    AnalyticsLogger.trackWithLabel(76, poi != null ? poi.getId() : "");
                }

                this.viveListOpened = false;
                break;
            case 2:
                ViewHelper.setVisibility(this.backButton, View.VISIBLE);
                if (result != null && this.guide != null) {
                    poi = this.guide.findPoi(result.getString("poiId"));
                    this.setPoiListState(this.filteredPoiAdapter != null ? this.filteredPoiAdapter.getItems() : null, "view_04_filtered_poi_list");
                    this.centerOnPoi(poi);
                    AnalyticsLogger.trackWithLabel(76, poi != null ? poi.getId() : "");
                }

                this.routePoiListOpened = false;
                break;
            case 3:
                ViewHelper.setVisibility(this.backButton, View.VISIBLE);
                if (result != null) {
                    // The GPS fragment returns the chosen mode as "optionId", applied through
                    // setGpsMode. For example, choosing real when permission is missing starts the
                    // permission request instead.
                    int optionId = result.getInt("optionId");
                    this.setGpsMode(optionId);
                    AnalyticsLogger.track(this.getGpsAnalyticsCode(optionId));
                }

                this.gpsOptionsOpened = false;
                break;
            case 4:
                // Dropping the reference stops onMapUpdated from pushing camera areas to a closed
                // fragment.
                this.mapRefFragment = null;
                ViewHelper.setVisibility(this.backButton, View.VISIBLE);
                this.mapRefOpened = false;
                break;
            case 5:
                ViewHelper.setVisibility(this.backButton, View.VISIBLE);
                this.linksListOpened = false;
                break;
            default:
                break;
        }
    }

    private void applyGpsOptionState(int mode) {
        // The mode counts as available only when the guide has the option flag for that mode; off
        // is never available. Every mode change resets following and marks waiting until a fix
        // shows.
        this.gpsAvailable = mode == 1 && this.guide.hasOption(131072) || mode == 2 && this.guide.hasOption(8192);
        this.followingUser = false;
        this.waitingGps = true;
        this.updateGpsButtonState();
        // Replays a saved follow once. followingUser has just been reset to false, so the replayed
        // click turns it back on.
        if (this.pendingFollow) {
            this.pendingFollow = false;
            this.followClick.onClick(null);
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Rendering, the follower and the session pause while another fragment covers this one. On
        // return the section resets to the map unless a child list is open.
        super.onHiddenChanged(hidden);
        if (hidden) {
            this.pauseMap();
        } else {
            this.resumeMap();
            if (!this.isAnyListOpened()) {
                this.setActiveSection(1);
            }
        }

    }

    private void pauseMap() {
        ViewHelper.stopAnimation(this.logoView);
        if (this.mapView != null) {
            this.mapView.pauseRendering();
        }

        // mapFollower is used without a null check; it exists from initializeView on.
        this.mapFollower.pause();
        if (SessionService.getInstance() != null) {
            SessionService.getInstance().setPaused(true);
        }

    }

    private void resumeMap() {
        ViewHelper.startAnimation(this.logoView, this.getContext(), android.R.anim.fade_in, 500, 500);
        if (this.mapView != null) {
            this.mapView.resumeRendering();
        }

        this.mapFollower.resume();
        if (SessionService.getInstance() != null) {
            SessionService.getInstance().setPaused(false);
        }

    }

    /**
     * Any current playback is stopped first, so at most one player exists. Returns false when the
     * file is null or missing, or when opening it throws IOException. Returns true once
     * preparation has been scheduled, before playback starts.
     */
    private boolean playAudioFile(File audioFile) {
        this.stopAudio();
        if (audioFile != null && audioFile.exists()) {
            try {
                FileInputStream stream = new FileInputStream(audioFile);
                this.audioPlayer = new MediaPlayer();
                this.audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    this.audioPlayer.setDataSource(stream.getFD());
                } finally {
                    // The descriptor may be closed once setDataSource has returned, so the stream
                    // is closed here whether or not that call succeeded.
                    stream.close();
                }
                // Playback starts from the beginning; stopAudio sets the position to -1.
                this.audioPosition = 0;
                this.audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        synchronized (this) {
                            // stopAudio may release the player before preparation ends, so a null
                            // player means playback was cancelled.
                            if (GuideMapFragment.this.audioPlayer != null) {
                                GuideMapFragment.this.audioPlayer.seekTo(GuideMapFragment.this.audioPosition);
                                GuideMapFragment.this.audioPlayer.start();
                            }
                        }
                    }
                });
                this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        GuideMapFragment.this.stopAudio();
                    }
                });
                this.audioPlayer.prepareAsync();
                return true;
            } catch (IOException ex) {
                // If setDataSource threw, the player created above is released. If the stream
                // could not be opened, the field is already null from stopAudio.
                if (this.audioPlayer != null) {
                    this.audioPlayer.release();
                    this.audioPlayer = null;
                }
                return false;
            }
        } else {
            return false;
        }
    }

    private void refreshPoiList() {
        this.createFilteredPoiAdapter();
        // createFilteredPoiAdapter builds the list only once per view. Here its count decides
        // whether the filter button shows, and an open filtered list gets the adapter back.
        if (this.filteredPoiAdapter.getCount() > 0) {
            ViewHelper.setVisibility(this.filterPoiButton, View.VISIBLE);
            if (this.routePoiListOpened) {
                this.restoreFilteredPoiFragment();
            }
        } else {
            ViewHelper.setVisibility(this.filterPoiButton, View.INVISIBLE);
        }

    }

    /**
     * Built once per view. The list is sorted only when the filtered-list setting is on.
     */
    private void createFilteredPoiAdapter() {
        if (this.filteredPoiAdapter == null) {
            // Which POIs pass is chosen by createPoiFilter from the app settings.
            List pois = this.guide.getPois(this.createPoiFilter());
            if (this.filteredPoiListEnabled) {
                pois = this.sortPois(pois);
            }

            this.filteredPoiAdapter = new FilteredPoiAdapter(pois, this.getActivity());
        }

    }

    /**
     * Built once per view. The list order is off, real, simulated, and options absent from
     * gpsOptions are skipped.
     */
    private void createGpsOptionItems() {
        if (this.gpsOptionItems == null) {
            this.gpsOptionItems = new ArrayList<>(this.gpsOptions.size());
            this.addGpsOptionIfPresent(this.gpsOptionItems, this.gpsOptions.get(0));
            this.addGpsOptionIfPresent(this.gpsOptionItems, this.gpsOptions.get(2));
            this.addGpsOptionIfPresent(this.gpsOptionItems, this.gpsOptions.get(1));
        }

    }

    private void createLinkAdapter() {
        if (this.linkAdapter == null) {
            // Built once per view from the guide's links. Links whose content type is -1 are
            // ignored on selection.
            this.linkAdapter = new LinkAdapter(this.guide.getLinks(), this.getActivity());
            this.linkAdapter.setListener(new LinkAdapter.LinkAdapterListener() {
                @Override
                public void onLinkSelected(LinkAdapter adapter, LinkItem link) {
                    if (link != null && link.getContentType() != -1) {
                        GuideMapFragment.this.openFragment(link.getContentId(), link.getContentType());
                        AnalyticsLogger.trackWithLabel(32, link.getContentId());
                    }

                }
            });
        }

    }

    private void setupMapRefView() {
        if (this.mapRefFragment != null) {
            // A point picked on the reference map moves the main map there.
            this.mapRefFragment.setOnPointSelectedListener(new MapRefFragment.OnPointSelectedListener() {
                @Override
                public void onPointSelected(GeoPoint point) {
                    if (GuideMapFragment.this.mapView != null) {
                        GuideMapFragment.this.mapView.moveTo(point, 2);
                    }

                }
            });
            if (this.guide != null) {
                this.mapRefFragment.setMapImage(this.guide.getMapRefImage());
            }

            if (this.mapView != null) {
                this.mapRefFragment.setVisibleArea(this.mapView.getDrawableArea());
            }

            // Route POIs are looked up once and reused for later reference fragments in the same
            // view.
            if (this.mapRefPois == null) {
                this.mapRefPois = this.guide.getPois(new Poi.PoiRouteFilter(true));
            }

            this.mapRefFragment.setPois(this.mapRefPois);
        }

    }

    private void createPoiListAdapter() {
        if (this.poiListAdapter == null) {
            // Only POIs passing the category filter are listed, sorted by sortPois.
            List pois = this.guide.getPois(new Poi.PoiCategoryFilter(true));
            pois = this.sortPois(pois);
            this.poiListAdapter = new PoiListAdapter(pois, this.getActivity());
        }

    }

    private void setPoiListState(List pois, String keyPrefix) {
        // String keys are built from the prefix: "view_04_poi_list" reads "view_04_poi_list_cat"
        // and "view_04_poi_list_nav".
        this.navigationList = pois;
        this.navigationCategoryFormat = AppStrings.getInstance().getText(keyPrefix + "_cat");
        this.navigationTitle = AppStrings.getInstance().getText(keyPrefix + "_nav");
        this.navigationListLoaded = true;
    }

    /**
     * Built once per view. The vive section is enabled only when the list has entries.
     */
    private void createViveAdapter() {
        if (this.viveAdapter == null) {
            List pois = this.guide.getPois(new Poi.PoiViveFilter(false));
            pois = this.sortPois(pois);
            this.viveAdapter = new ViveAdapter(pois, this.getActivity());
            this.setViveEnabled(this.viveAdapter.getCount() > 0);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores every child fragment saved as open. Those whose adapter does not exist yet are
        // skipped here and re-attached later from the guide callbacks, which call the same
        // methods.
        this.activityCreated = true;
        this.restoreLinksFragment();
        this.restorePoiListFragment();
        this.restoreViveFragment();
        this.restoreFilteredPoiFragment();
        this.restoreGpsFragment();
        this.restoreMapRefFragment();
    }

    private void restoreGpsFragment() {
        // Unlike the list restores, this one needs no guide data, so it builds the option items
        // itself.
        if (this.gpsOptionsOpened && this.activityCreated && this.host != null) {
            GpsController fragment = (GpsFragment) this.host.findFragment("GPSFragment");
            if (fragment != null) {
                this.createGpsOptionItems();
                this.setActiveSection(4);
                ViewHelper.setVisibility(this.backButton, View.INVISIBLE);
                fragment.setOptions(this.gpsOptionItems);
            }
        }

    }

    private void restoreLinksFragment() {
        if (this.linksListOpened && this.activityCreated && this.host != null && this.linkAdapter != null) {
            LinkListFragment fragment = (LinkListFragment) this.host.findFragment("LinkListFragment");
            if (fragment != null) {
                ViewHelper.setVisibility(this.backButton, View.INVISIBLE);
                fragment.setAdapter(this.linkAdapter);
            }
        }

    }

    private void restoreMapRefFragment() {
        if (this.mapRefOpened && this.activityCreated && this.host != null && this.mapRefReady) {
            MapRefFragment fragment = (MapRefFragment) this.host.findFragment("MapRefFragment");
            if (fragment != null) {
                // The kept fragment replaces any reference, so onMapUpdated keeps its visible area
                // current.
                this.mapRefFragment = fragment;
                this.setupMapRefView();
                this.setActiveSection(7);
                ViewHelper.setVisibility(this.backButton, View.INVISIBLE);
            }
        }

    }

    private void restorePoiListFragment() {
        if (this.poiListOpened && this.activityCreated && this.host != null && this.poiListAdapter != null) {
            PoiListFragment fragment = (PoiListFragment) this.host.findFragment("POIListFragment");
            if (fragment != null) {
                this.setActiveSection(3);
                ViewHelper.setVisibility(this.backButton, View.INVISIBLE);
                fragment.setAdapter(this.poiListAdapter);
            }
        }

    }

    private void restoreFilteredPoiFragment() {
        if (this.routePoiListOpened && this.activityCreated && this.host != null && this.filteredPoiAdapter != null) {
            FilteredPoiListFragment fragment = (FilteredPoiListFragment) this.host.findFragment("FilteredPOIListFragment");
            if (fragment != null) {
                this.setActiveSection(6);
                ViewHelper.setVisibility(this.backButton, View.INVISIBLE);
                fragment.setAdapter(this.filteredPoiAdapter);
            }
        }

    }

    private void restoreViveFragment() {
        if (this.viveListOpened && this.activityCreated && this.host != null && this.viveAdapter != null) {
            // The vive fragment is held through its PoiListFragment type to receive the adapter.
            PoiListFragment fragment = (ViveListFragment) this.host.findFragment("ViveListFragment");
            if (fragment != null) {
                this.setActiveSection(3);
                ViewHelper.setVisibility(this.backButton, View.INVISIBLE);
                fragment.setAdapter(this.viveAdapter);
            }
        }

    }

    private void readPoiArguments(FragmentSupport.FragmentArgs fragmentArgs) {
        this.pendingPoiMode = 0;
        // Arguments are consumed once, so a view recreated from the same arguments does not center
        // on the POI again. The id and the three center values are kept as strings; a null or
        // empty id leaves mode 0.
        if (fragmentArgs != null && !fragmentArgs.isConsumed()) {
            String poiId = fragmentArgs.getString("poi", null);
            if (!AppStrings.isEmpty(poiId)) {
                this.pendingPoiMode = 1;
                this.pendingPoiParams = new ParamMap();
                this.pendingPoiParams.put("id", poiId);
                this.pendingPoiParams.put("xCenter", fragmentArgs.getString("xCenter", null));
                this.pendingPoiParams.put("yCenter", fragmentArgs.getString("yCenter", null));
                this.pendingPoiParams.put("zCenter", fragmentArgs.getString("zCenter", null));
            }

            fragmentArgs.consume();
        }

    }

    Poi.PoiFilter createPoiFilter() {
        // The "filterClass" setting picks the filter, and "filterParams" feeds it. Unknown or
        // empty classes use the custom filter, which gets true only when the params are non-empty.
        String filterClass = AppSettings.getInstance().getString("filterClass", "");
        switch (filterClass) {
            case "BDGuidePOITypeFilter":
                return new Poi.PoiTypeFilter(true, AppSettings.getInstance().getString("filterParams", ""));
            case "BDGuidePOIPanoFilter":
                return new Poi.PanoramaFilter(true);
            case "BDGuideCustomFilter":
            default:
                return new Poi.CustomFilter(AppSettings.getInstance().getString("filterParams", "").length() > 0);
        }
    }

    private int getGpsAnalyticsCode(int mode) {
        // Maps a GPS mode to its analytics event: 1 gives 23, 2 gives 24, and any other mode,
        // including 0, gives 22.
        switch (mode) {
            case 1:
                return 23;
            case 2:
                return 24;
            default:
                return 22;
        }
    }

    private void onNavigationPoiChanged(Poi poi) {
    }

    private MapLayer toMapLayerItem(Poi poi) {
        return poi != null ? poi.getMapItem() : null;
    }

    private void updatePoiLayer(Poi poi) {
        // A null POI hides the marker. The center layer is recomputed either way, since the stroke
        // target depends on the marker.
        this.poiLayer.setHidden(poi == null);
        if (poi != null) {
            this.poiLayer.setPosition(poi.getPosition());
        }

        this.updateCenterLayerVisibility();
    }

    private void animateMinicardOut() {
        if (this.minicard != null) {
            View rootView = this.getView();
            if (rootView != null) {
                // Marks the hide as pending so the end listener clears the navigation list, unless
                // showPoiDetails clears the flag first.
                this.minicardHidePending = true;
                ViewHelper.removeOnGlobalLayoutListener(this.minicard, this.minicardLayoutListener);
                // The old listener is detached before the cancel, so cancelling a running show
                // does not run its end listener. The card then slides from its current y to just
                // below the root view in 400 ms.
                this.minicard.animate().setListener(null);
                this.minicard.animate().cancel();
                this.minicard.animate().y(rootView.getHeight()).setDuration(400L).setInterpolator(mapAnimationInterpolator).setListener(this.hideMinicardListener).start();
            }
        }

    }

    private boolean isAnyListOpened() {
        return this.poiListOpened || this.routePoiListOpened || this.gpsOptionsOpened || this.linksListOpened || this.viveListOpened;
    }

    protected abstract void setViveEnabled(boolean enabled);

    public void setupGpsOptions(int initialMode) {
        AppStrings strings = AppStrings.getInstance();
        // Options are keyed by mode so gpsOptions.get(gpsMode) finds the matching entry. Real GPS
        // is offered only when the device has GPS. For a missing key, SparseArray.get yields null,
        // which the helpers skip.
        this.gpsOptions = new SparseArray<>(3);
        this.gpsOptions.put(0, new GpsOption(0, strings.getText("view_04_gps_item_off"), strings.getText("view_04_gps_item_off_help")));
        if (LocationHelper.getInstance().hasGps(this.getContext())) {
            this.gpsOptions.put(2, new GpsOption(2, strings.getText("view_04_gps_item_real"), strings.getText("view_04_gps_item_real_help")));
        }

        this.gpsOptions.put(1, new GpsOption(1, strings.getText("view_04_gps_item_simulated"), strings.getText("view_04_gps_item_simulated_help")));
        // Must be set before setGpsMode, which reads it for a simulated start and then clears it.
        this.useSimulatedLocation = initialMode == 1;
        this.setGpsMode(initialMode);
    }

    private void initGpsLayers() {
        // The layers and icons are created once per view. Later calls only add them back to the
        // map, because releaseMapLayers removes them when GPS is switched off.
        if (this.gpsLayer == null) {
            this.mapView.registerIcons("gps", this.mapView.getContext(), gpsIconResIds);
            this.gpsLayer = new GpsLayer(false);
            this.gpsLayer.setHidden(true);
            this.mapView.registerIcons("centro", this.mapView.getContext(), centerIconResIds);
            this.centerLayer = new GpsLayer(true);
            this.centerLayer.setUpdateListener(new MarkerUpdateListener() {

                @Override
                public void onMarkerUpdated(MapLayer layer, MapEvent event) {
                    // The center marker tracks the camera center on every map update; this is what
                    // the stroke and distance label measure to.
                    layer.setPosition(event.getCamera().getCenter());
                }
            });
            this.centerLayer.setHidden(true);
            this.routeStrokeLayer = new StrokeLayer(Color.YELLOW, 0x50000000, 2.0F);
            // The stroke always starts at the GPS marker; updateCenterLayerVisibility picks its
            // target.
            this.routeStrokeLayer.setSource(this.gpsLayer);
            ViewHelper.setVisibility(this.centerDistanceView, View.INVISIBLE);
        }

        if (this.mapView != null) {
            // Visibility is computed before the layers are added, so they appear in their correct
            // state.
            this.updateCenterLayerVisibility();
            this.mapView.addStroke(this.routeStrokeLayer);
            this.mapView.addItem(this.gpsLayer, "gps");
            this.mapView.addItem(this.centerLayer, "centro");
        }

    }

    private void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        ViewHelper.setSelected(this.audioButton, enabled);
        // The host is told too, with the debug flag. Turning audio off also stops any playing
        // file.
        this.audioAvailable = this.audioEnabled;
        if (this.host != null) {
            this.host.setAudioState(enabled, debugFlag);
        }

        if (!enabled) {
            this.stopAudio();
        }

    }

    private void setMinicardGeoMode(int geoMode) {
        if (this.minicard != null) {
            // Only a bound card is updated; bindMinicard applies the same mode when it binds later
            // with GPS on.
            this.minicard.setGeoMode(geoMode);
            this.minicard.setGeoDevice(this.mapFollower);
        }

    }

    private void rotateCompass(float angle) {
        if (this.northImage != null) {
            ViewLayoutHelper.refreshLayer(this.northImage);
            // The compass image is drawn with a -90 offset, so the initial rotateCompass(0) in
            // initializeView sets it to -90.
            this.northImage.setRotation(angle - 90.0F);
        }

    }

    private void setGpsOptionSelected(GpsOption option, boolean selected) {
        if (option != null) {
            option.setSelected(selected);
        }

    }

    private void openFragment(String contentId, int contentType) {
        // Nothing opens without host and arguments. Audio stops before leaving the map, and the
        // localized banner texts go along with the content.
        if (this.host != null && this.args != null) {
            this.stopAudio();
            this.openContent(contentId, contentType, this.args, this.bannerTitleLocalized, this.bannerSubTitleLocalized);
        }

    }

    private void openPoiContent(Poi poi) {
        if (poi != null && poi.hasContent()) {
            this.openFragment(poi.getContentId(), poi.getContentType());
        }

    }

    private void applyRouteList(List pois) {
        if (this.mapView != null) {
            // Batches the change so the map redraws once: every guide POI is hidden, then only the
            // POIs in the list are shown again.
            this.mapView.beginUpdate();
            this.guide.setPoisHidden(true);
            for (Poi poi : (List<Poi>) pois) {
                poi.getMapItem().setHidden(false);
            }

            this.mapView.endUpdate(true);
        }

    }

    private void bindMinicard(View rootView) {
        // Called lazily because the minicard reference is dropped after setup and after each hide.
        this.minicard = rootView.findViewById(R.id.minicardView);
        if (this.minicard != null) {
            if (this.gpsMode > 0) {
                this.setMinicardGeoMode(3);
            }

            // The card starts just below the root view, off screen, so the show animation slides
            // it up.
            this.minicard.setY(rootView.getHeight());
            this.minicard.setVisibility(View.VISIBLE);
            // On wide roots the card width is capped from minicardMaxWidth, scaled by the display
            // scale used in the comparison.
            if (!this.minicardLayoutDone && rootView.getWidth() > TileBitmapLoader.getInstance().getDisplayScale() * this.minicardThresholdWidth) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.minicard.getLayoutParams();
                layoutParams.width = (int) (TileBitmapLoader.getInstance().getDisplayScale() * this.minicardMaxWidth);
                this.minicard.setLayoutParams(layoutParams);
            }
        }
    }

    private void applyNavigationList() {
        // Requires a bound minicard; showPoiDetails calls it only after binding. The map then
        // shows only the list's POIs until clearMinicardNavigation resets them.
        this.minicard.setNavigationList(Poi.toNavigationList(this.navigationList));
        this.minicard.setNavigationListTitle(this.navigationTitle);
        this.minicard.setNavigationCatFormat(this.navigationCategoryFormat);
        this.applyRouteList(this.navigationList);
    }

    private void updateGuideInfoPanel(int state) {
        // Only session state 3 fills the banner from the guide info; every other state hides the
        // banner and the favourite button.
        if (state == 3) {
            this.guideInfo = this.args.getGuideInfo();
            if (this.guideInfo != null) {
                // Parameters go in as name-value pairs: guideName, guide code, guidePackage. They
                // are substituted into the banner texts read from the layout at setup.
                List params = AppStrings.addParam("guideName", this.guideInfo.getName(), new ArrayList<>());
                params.add("guide");
                params.add(this.guideInfo.getCode());
                params.add("guidePackage");
                params.add(this.guideInfo.getPackageName());
                this.bannerTitleLocalized = AppStrings.replaceParams(this.bannerTitle, params);
                this.bannerSubTitleLocalized = AppStrings.replaceParams(this.bannerSubTitle, params);
                ViewHelper.setText(this.bannerTitleView, this.bannerTitleLocalized);
                ViewHelper.setText(this.bannerSubTitleView, this.bannerSubTitleLocalized);
                ViewHelper.setSelected(this.favouriteButton, this.guideInfo.isFavourite());
                ViewHelper.setVisibility(this.favouriteButton, View.VISIBLE);
                ViewHelper.setVisibility(this.bannerTitleView, View.VISIBLE);
                ViewHelper.setVisibility(this.bannerSubTitleView, View.VISIBLE);
                ViewHelper.startMarquee(this.bannerSubTitleView);
                ViewHelper.startMarquee(this.bannerTitleView);
            }
        } else {
            ViewHelper.setVisibility(this.favouriteButton, View.GONE);
            ViewHelper.setVisibility(this.bannerTitleView, View.GONE);
            ViewHelper.setVisibility(this.bannerSubTitleView, View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getFragmentTag() {
        return "GuideFragment";
    }

    @Override
    public boolean isRootFragment() {
        return true;
    }

    private void releaseMapLayers() {
        if (this.mapView != null) {
            // The pending waiting indicator is cancelled so it cannot appear after GPS is off.
            if (this.mapView.getHandler() != null) {
                this.mapView.getHandler().removeCallbacks(this.showWaitingGpsRunnable);
            }

            ViewHelper.setVisibility(this.waitingGpsView, View.INVISIBLE);
            ViewHelper.setVisibility(this.centerDistanceView, View.INVISIBLE);
            this.mapView.removeItem(this.centerLayer);
            this.mapView.removeItem(this.gpsLayer);
            this.mapView.removeStroke(this.routeStrokeLayer);
        }

    }

    private void setGpsMode(int mode) {
        // Only a mode different from the current one does anything. Off removes the layers and
        // follower listener. Simulated needs no permission and enables long taps. Real starts at
        // once when location permission is held; otherwise, on API 23 and up, it requests
        // permission with code 1 and the mode stays unchanged until the result.
        if (mode != this.gpsMode) {
            switch (mode) {
                case 0:
                    this.selectGpsOption(0);
                    this.releaseMapLayers();
                    this.mapView.setLongTapEnabled(false);
                    this.clearGpsDevice();
                    this.mapFollower.removeListener(this.followerListener);
                    this.gpsButton.setSelected(false);
                    break;
                case 1:
                    this.selectGpsOption(1);
                    this.initGpsLayers();
                    this.gpsButton.setSelected(true);
                    this.mapFollower.setSmoothing(0.0F);
                    if (this.useSimulatedLocation) {
                        // The first simulated start after restore uses the saved coordinates;
                        // later starts begin at the current map center.
                        this.mapFollower.setInitialLocation(new GeoLocation(this.simLongitude, this.simLatitude), -9999.0F);
                    } else {
                        this.mapFollower.setInitialLocation(this.mapView.getCenter().toLocation(), -9999.0F);
                    }

                    this.mapFollower.addListener(this.followerListener, 3);
                    this.setMinicardGeoMode(3);
                    this.mapView.setLongTapEnabled(true);
                    break;
                case 2:
                    if (ViewHelper.hasPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        this.startRealGpsMode();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                    break;
                default:
                    break;
            }

            // Cleared after any mode change, so saved simulated coordinates are used at most once.
            this.useSimulatedLocation = false;
        }

    }

    private void centerOnPoi(final Poi poi) {
        if (poi != null && this.mapView != null) {
            // Animates to the POI's own center and zoom. The marker is selected only if the
            // animation finished rather than being interrupted.
            this.mapView.animateTo(poi.getCenter(), poi.getZoom(), 0, new JGMapView.AnimationListener() {
                @Override
                public void onAnimationFinished(JGMapView view, boolean finished) {
                    if (finished) {
                        GuideMapFragment.this.mapView.selectItem(poi.getMapItem());
                    }

                }
            });
        }

    }

    private void stopAudio() {
        if (this.audioPlayer != null) {
            // The player is stopped, reset and released before the reference is dropped.
            // onPrepared and playAudioFile then see null and do not touch the released player.
            synchronized (this) {
                this.audioPlayer.stop();
                this.audioPlayer.reset();
                this.audioPlayer.release();
                this.audioPlayer = null;
                this.audioPosition = -1;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jgview_04_guide, container, false);
        // The host supplies the arguments stored under this fragment's tag.
        FragmentSupport.FragmentArgs fragmentArgs = this.host.getArgs("GuideFragment");
        return this.initializeView(view, fragmentArgs, savedInstanceState);
    }

    protected abstract void refreshGuideUi();

    protected abstract void setupExtraViews(View view, FragmentSupport.FragmentArgs fragmentArgs, Bundle state);

    private boolean canUseGps(GpsOption option) {
        // Only real GPS can be refused: first when LocationHelper cannot make it available, then
        // when location is off, in which case an alert offers the system settings through the
        // host.
        if (option.getId() == 2) {
            if (!LocationHelper.getInstance().ensureAvailable(this.getActivity())) {
                return false;
            }
            if (!LocationHelper.getInstance().isLocationEnabled(this.getContext())) {
                AppStrings.getInstance().showAlert("view_04_alert_gps_disabled",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (GuideMapFragment.this.host != null) {
                                    GuideMapFragment.this.host.openSystemSettings(1);
                                }
                            }
                        }, null, this.getActivity());
                return false;
            }
        }
        return true;
    }

    private void selectGpsOption(int mode) {
        // The old mode's option is deselected before gpsMode changes and the new one selected
        // after. With gpsMode -1 on first use there is no entry, so nothing is deselected.
        this.setGpsOptionSelected(this.gpsOptions.get(this.gpsMode), false);
        this.gpsMode = mode;
        this.applyGpsOptionState(mode);
        if (this.host != null) {
            this.host.setGpsMode(mode, false);
        }

        this.setGpsOptionSelected(this.gpsOptions.get(this.gpsMode), true);
    }

    private boolean pushFragment(BaseFragment fragment, String tag) {
        // Returns the host's result; callers change their opened flags and section only when it is
        // true.
        Pair<Integer, Integer> animations = this.getFragmentTransitionAnimations(tag);
        return this.host.showFragment(fragment, tag, animations.first, animations.second);
    }

    private void startRealGpsMode() {
        // Reached directly when permission is held, or after the grant in
        // onRequestPermissionsResult or onActivityResult. Real mode smooths readings with 0.25
        // where simulated mode uses 0, and it clears any simulated location left from mode 1.
        this.selectGpsOption(2);
        this.initGpsLayers();
        this.mapView.setLongTapEnabled(false);
        this.gpsButton.setSelected(true);
        this.mapFollower.setSmoothing(0.25F);
        this.mapFollower.setSimulatedLocation(null);
        this.mapFollower.addListener(this.followerListener, 3);
        this.setMinicardGeoMode(3);
    }

    /**
     * GPS and reference map slide from the left, links from the right, and every other tag slides
     * up in and down out. Subclasses may override this.
     */
    protected Pair<Integer, Integer> getFragmentTransitionAnimations(String tag) {
        Integer enterAnimation;
        Integer exitAnimation;
        switch (tag) {
            case "GPSFragment":
            case "MapRefFragment":
                enterAnimation = R.animator.fragment_slide_in_left;
                exitAnimation = R.animator.fragment_slide_out_left;
                break;
            case "LinkListFragment":
                enterAnimation = R.animator.fragment_slide_in_right;
                exitAnimation = R.animator.fragment_slide_out_right;
                break;
            default:
                enterAnimation = R.animator.fragment_slide_in_up;
                exitAnimation = R.animator.fragment_slide_out_down;
                break;
        }

        return new Pair<>(enterAnimation, exitAnimation);
    }

    private void addGpsOptionIfPresent(ArrayList options, GpsOption option) {
        if (option != null) {
            options.add(option);
        }

    }

    private View initializeView(View view, FragmentSupport.FragmentArgs fragmentArgs, Bundle savedInstanceState) {
        // Every field is reset here because the fragment object can outlive its view. The order
        // matters: setupGpsOptions runs last, since setGpsMode needs the map, GPS button and
        // follower set up before it.
        debugFlag = ViewLayoutHelper.debugEnabled;
        this.minicardThresholdWidth = this.getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        this.minicardMaxWidth = this.getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);
        this.setActiveSection(1);
        this.gpsSimulated = AppSettings.getInstance().getBoolean("gpsSimulated", true);
        this.filteredPoiListEnabled = AppSettings.getInstance().getBoolean("filteredPOIList", false);
        this.mapRefReady = false;
        this.activityCreated = false;
        this.poiListOpened = false;
        this.viveListOpened = false;
        this.routePoiListOpened = false;
        this.gpsOptionsOpened = false;
        this.linksListOpened = false;
        // -1 matches no mode, so setupGpsOptions always applies its initial mode.
        this.gpsMode = -1;
        this.gpsOptions = null;
        this.gpsOptionItems = null;
        this.bannerTitleLocalized = this.bannerSubTitleLocalized = "";
        this.args = fragmentArgs;
        this.minicardLayoutDone = false;
        this.linkAdapter = null;
        this.poiListAdapter = null;
        this.viveAdapter = null;
        this.filteredPoiAdapter = null;
        this.mapFollower = new MapFollower(this.getContext());
        this.mapFollower.setUseCompass(true);
        this.mapRotation = 0.0F;
        this.distanceFormat = AppStrings.getInstance().getTextOr("global_distance", "%s");
        this.followingUser = false;
        this.navigationListLoaded = false;
        this.minicardInitialized = true;
        this.minicardHidePending = true;
        this.navigationList = null;
        this.readPoiArguments(fragmentArgs);
        Bundle state = savedInstanceState;
        // Without a saved instance state, the host's saved state in the arguments is used, so
        // child fragments and the camera are restored either way.
        if (savedInstanceState == null) {
            state = fragmentArgs.getSavedState();
        }

        if (state != null) {
            this.poiListOpened = state.getBoolean("openedPOIList");
            this.viveListOpened = state.getBoolean("openedViveList");
            this.routePoiListOpened = state.getBoolean("openedRoutePOIList");
            this.gpsOptionsOpened = state.getBoolean("openedGPSOptions");
            this.linksListOpened = state.getBoolean("openedLinksList");
            this.mapRefOpened = state.getBoolean("openedMapRef");
            this.simLongitude = state.getDouble("simLongitude", 0.0D);
            this.simLatitude = state.getDouble("simLatitude", 0.0D);
            this.pendingFollow = state.getBoolean("isFollowing");
        }

        if (this.host != null && view != null) {
            this.logoView = view.findViewById(R.id.logo);
            this.filterPoiButton = view.findViewById(R.id.btnFilterPOI);
            ViewHelper.setVisibility(this.filterPoiButton, View.INVISIBLE);
            ViewHelper.setOnClickListener(this.filterPoiButton, this.filteredListClick);
            this.poiLayer = new MapLayer();
            this.poiLayer.setHidden(true);
            LocationHelper.initialize(view.getContext());
            this.scaleView = view.findViewById(R.id.scaleView);
            this.args = fragmentArgs;
            this.guideSessionId = 1;
            this.northImage = view.findViewById(R.id.northImage);
            // The distance label is both the view whose visibility changes and the text view that
            // shows the distance.
            this.centerDistanceView = this.centerDistanceText = view.findViewById(R.id.centerDistanceLabel);
            this.waitingGpsView = view.findViewById(R.id.waitingGPSView);
            ViewHelper.setVisibility(this.waitingGpsView, View.INVISIBLE);
            this.debugInfoText = view.findViewById(R.id.debugInfo);
            this.bannerTitleView = ViewHelper.findViewById(view, R.id.bannerTitle);
            this.bannerSubTitleView = ViewHelper.findViewById(view, R.id.bannerSubTitle);
            if (this.bannerTitleView != null) {
                this.bannerTitle = this.bannerTitleView.getText().toString();
            }

            this.bannerSubTitle = this.bannerSubTitleView != null ? this.bannerSubTitleView.getText().toString() : "";

            this.mapView = view.findViewById(R.id.mapView);
            if (this.mapView != null && this.args != null) {
                this.mapView.setBitmapLoaderListener(TileBitmapLoader.getInstance());
                this.mapView.setBackgroundColor(ViewHelper.getColor(this.getContext(), R.color.map_background));
                this.mapView.setListener(this.mapListener);
                this.mapView.setDoubleTouchEnabled(false);
                // The guide is opened by id through the host and must be closed through it in
                // onDestroyView.
                this.guide = this.host.openGuide(this.args.getGuideId());
                this.mapView.setDrawMode(3);
                this.mapView.beginUpdate();
                this.mapView.setZoomMin(this.guide.getMinZoom());
                this.mapView.setZoomMax(this.guide.getMaxZoom());
                this.mapView.setClipBounds(this.guide.getClipBounds());
                TileLayer tileLayer = this.createTileLayer();
                this.mapView.addOverlay(tileLayer);
                this.mapView.setMapSize(this.guide.getMapWidth(), this.guide.getMapHeight());
                // Restores the saved center and zoom, or the guide's initial view.
                if (state != null) {
                    this.mapView.setView(new GeoPoint(state.getDouble("xMap"), state.getDouble("yMap")), state.getDouble("zMap"), 2);
                } else {
                    this.mapView.resetView(2);
                }

                this.mapView.endUpdate(true);
                this.mapView.setDrawMode(3);
                // The minicard is configured once here and the reference dropped, so the card
                // counts as hidden; showPoiDetails binds it again when a POI is selected.
                this.minicard = view.findViewById(R.id.minicardView);
                this.minicard.setForcedShowDistance(false);
                this.minicard.setListener(this.minicardListener);
                this.minicard.setClearNavigationListOnFail(true);
                this.minicard.setUsingMercatorRepresentation(true);
                this.minicard = null;
                this.zoomResetButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnZoomInit), this.resetZoomClick);
                this.zoomInButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnZoomIn), this.zoomInClick);
                this.zoomOutButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnZoomOut), this.zoomOutClick);
                this.poiListButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnShowPOIList), this.poiListClick);
                this.backButton = view.findViewById(R.id.btnBack);
                this.linksButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnShowLinks), this.linksClick);
                this.viveButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnShowVive), this.viveClick);
                this.gpsButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnGPS), this.gpsClick);
                this.mapRefButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnMapRef), this.mapRefClick);
                this.followButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnFollow), this.followClick);
                ViewHelper.setVisibility(this.poiListButton, View.INVISIBLE);
                this.setNavigationActive(false);
                this.setViveEnabled(false);
                ViewHelper.setEnabled(this.viveButton, true);
                ViewHelper.setVisibility(this.mapRefButton, View.GONE);
                ViewHelper.setVisibility(this.followButton, View.GONE);
                // The listener is added before load so no guide callback is missed.
                this.guide.addListener(this.guideListener);
                this.guide.load();
            }

            this.audioButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnAudio), this.audioClick);
            this.favouriteButton = ViewHelper.setOnClickListener(view.findViewById(R.id.btnFavourite), this.favouriteClick);
            this.mapReady = true;
            this.inGuideMode = false;
            this.rotateCompass(0.0F);
            if (this.args != null) {
                // The session listener is added only with arguments, and removed in onDestroyView.
                SessionService.getInstance().addStateListener(this.stateListener);
            }

            // Audio and GPS start in the states given by the arguments.
            this.setAudioEnabled(fragmentArgs.isAudioEnabled());
            this.setupGpsOptions(fragmentArgs.getGpsMode());
            this.setupExtraViews(view, fragmentArgs, state);
        }

        return view;
    }

    protected abstract void setNavigationActive(boolean active);

    private List sortPois(List pois) {
        // Sorts the list in place by order, then by name for equal orders. For example, B with
        // order 2 and Z and A with order 1 sort as A, Z, B.
        Collections.sort(pois, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                Poi firstPoi = (Poi) first;
                Poi secondPoi = (Poi) second;
                if (firstPoi.getOrder() == secondPoi.getOrder()) {
                    return firstPoi.getName().compareTo(secondPoi.getName());
                }
                return firstPoi.getOrder() - secondPoi.getOrder();
            }
        });
        return pois;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved without a map. Camera, opened flags and following go into the bundle
        // that initializeView reads.
        if (this.mapView != null) {
            outState.putDouble("xMap", this.mapView.getCenter().x);
            outState.putDouble("yMap", this.mapView.getCenter().y);
            outState.putDouble("zMap", this.mapView.getZoom());
            outState.putBoolean("openedPOIList", this.poiListOpened);
            outState.putBoolean("openedViveList", this.viveListOpened);
            outState.putBoolean("openedRoutePOIList", this.routePoiListOpened);
            outState.putBoolean("openedGPSOptions", this.gpsOptionsOpened);
            outState.putBoolean("openedLinksList", this.linksListOpened);
            outState.putBoolean("openedMapRef", this.mapRefOpened);
            outState.putBoolean("isFollowing", this.followingUser);
            // Simulated coordinates are saved only in mode 1 and are restored for a simulated
            // start.
            if (this.gpsMode == 1) {
                GeoLocation location = this.mapFollower.getLocation();
                outState.putDouble("simLongitude", location.longitude);
                outState.putDouble("simLatitude", location.latitude);
            }
        }

    }

    @Override
    public void onStart() {
        // A hidden fragment is paused and resumed through onHiddenChanged instead, so the map is
        // not resumed while covered.
        if (!this.hidden) {
            this.resumeMap();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        if (!this.hidden) {
            this.pauseMap();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        View view = this.getView();
        // Teardown order: session listener, audio, follower, map listener, then the guide goes
        // back to the host and the guide-info session ends.
        SessionService.getInstance().removeStateListener(this.stateListener);
        this.stopAudio();
        this.mapFollower.release();
        if (view != null && this.mapView != null) {
            this.mapView.setListener(null);
        }

        if (this.guide != null) {
            this.host.closeGuide(this.guide);
            this.guide = null;
        }

        if (this.guideInfo != null) {
            this.guideInfo.endSession(this.guideSessionId);
            this.guideInfo = null;
        }

        super.onDestroyView();
    }

    /**
     * Request code 1 comes from setGpsMode. An empty result, as when the request is cancelled,
     * changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (requestCode == 1) {
            // Only the first result is checked. A denial shows an alert that can open this app's
            // settings page; a grant starts real GPS.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AppStrings.getInstance().showAlert("view_04_alert_gps_permission", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            GuideMapFragment.this.openAppSettings();
                        }
                    }, null, this.getActivity());
                } else {
                    this.startRealGpsMode();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri packageUri = Uri.fromParts("package", this.getActivity().getPackageName(), null);
        intent.setData(packageUri);
        // Request code 2 brings control back to onActivityResult, which starts real GPS if
        // permission was granted in settings.
        this.startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission is checked again because returning from settings says nothing about the
        // grant.
        switch (requestCode) {
            case 2:
                if (ViewHelper.hasPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    this.startRealGpsMode();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void showPoiDetails(Poi poi) {
        // Binds the card lazily and fills it with the POI and any navigation list. The hide flag
        // is cleared before the slide-up, so a hide that is still running does not clear the new
        // list.
        if (this.mapReady) {
            View rootView = this.getView();
            if (rootView != null) {
                if (this.minicard == null) {
                    this.bindMinicard(rootView);
                }

                if (this.minicard != null) {
                    this.minicard.setPoi(poi);
                    if (this.navigationListLoaded) {
                        this.applyNavigationList();
                    } else if (!this.minicardInitialized) {
                        this.clearMinicardNavigation();
                    }

                    this.minicardInitialized = true;
                    this.minicardHidePending = false;
                    // Any running animation and its listener are dropped first. The card then
                    // slides to sit flush with the bottom in 400 ms and gets the layout listener
                    // when it ends.
                    this.minicard.animate().setListener(null);
                    this.minicard.animate().cancel();
                    this.minicard.animate().y(rootView.getHeight() - this.minicard.getHeight()).setDuration(400L).setInterpolator(mapAnimationInterpolator).setListener(this.showMinicardListener).start();
                }
            }
        }

    }

    private void toggleFavourite(GuideInfo info) {
        if (info == null) {
            return;
        }
        String guideId;
        int eventCode;
        // The toast, the add or remove call and the analytics event follow the favourite state
        // before the change. The button then shows the state info reports afterwards.
        if (info.isFavourite()) {
            SessionService.getInstance().removeFavourite(info);
            AppStrings.getInstance().showFormattedToast("favourites_removed", this.getActivity(), Toast.LENGTH_SHORT, info.toString());
            guideId = String.valueOf(info.getId());
            eventCode = 26;
        } else {
            SessionService.getInstance().addFavourite(info);
            AppStrings.getInstance().showFormattedToast("favourites_added", this.getActivity(), Toast.LENGTH_SHORT, info.toString());
            guideId = String.valueOf(info.getId());
            eventCode = 25;
        }
        AnalyticsLogger.trackWithLabel(eventCode, guideId);
        ViewHelper.setSelected(this.favouriteButton, info.isFavourite());
    }

    private void clearGpsDevice() {
        if (this.minicard != null) {
            // The card stops following the location device; it runs after the hide animation.
            this.minicard.setGeoDevice(null);
        }

    }

    private void reloadMapLayers() {
        // Undoes applyRouteList by restoring the guide's POI visibility in one batched update.
        this.mapView.beginUpdate();
        this.guide.resetPoiVisibility();
        this.mapView.endUpdate(true);
    }

    private void clearMinicardNavigation() {
        this.minicard.setNavigationList(null);
        this.reloadMapLayers();
    }

    private void updateDistanceLabel() {
        // Updates only while the center marker shows. The stroke length is formatted and inserted
        // into the "global_distance" text; with its default "%s" the label is just the distance.
        if (this.centerLayer != null && !this.centerLayer.isHidden() && this.centerDistanceText != null) {
            String distance = AppStrings.getInstance().formatDistance(this.routeStrokeLayer.getLength());
            this.centerDistanceText.setText(String.format(this.distanceFormat, distance));
        }

    }

    private void updateGpsButtonState() {
        ViewHelper.setSelected(this.followButton, this.followingUser);
        // The follow button shows only when the mode is available and a fix is visible. The map is
        // fixed only when it shows and following is on. For example, available, located and
        // following gives a fixed center; losing the fix sets waitingGps, hides the button and
        // frees the map.
        boolean showFollow = this.gpsAvailable && !this.waitingGps;
        ViewHelper.setVisibility(this.followButton, showFollow ? View.VISIBLE : View.GONE);
        this.setFixedCenterState(showFollow && this.followingUser);
    }

    private void setFixedCenterState(boolean fixed) {
        // Acts only on a change. A guide option can keep the map's own fixed center on even when
        // not following.
        if (this.fixedCenter != fixed) {
            this.fixedCenter = fixed;
            if (this.mapView != null) {
                this.mapView.beginUpdate();
                this.updateCenterLayerVisibility();
                this.mapView.setFixedCenter(this.fixedCenter || this.guide.hasOption(1024));
                float rotation = 0.0F;
                if (this.fixedCenter) {
                    // gpsLayer's heading was set to NORTH_OFFSET minus the follower heading in
                    // onRotationChanged, so this gives back that heading, matching the rotation
                    // onRotationChanged applies. Unfixed maps return to rotation 0.
                    rotation = (float) MapConstants.NORTH_OFFSET - this.gpsLayer.getHeading();
                }

                this.mapView.setRotation(rotation);
                this.rotateCompass((float) (-rotation * 57.29577951308232));
                if (this.fixedCenter) {
                    // Entering fixed mode jumps the map to the last GPS position inside the same
                    // batched update.
                    this.mapView.setCenter(this.gpsLayer.getPosition());
                }

                this.mapView.endUpdate(true);
            }
        }

    }
}
