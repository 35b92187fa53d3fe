package guidedata;

import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import overlays.MapOverlayGroup;

/**
 * One guide folder: map settings, POIs, links and route read from <dir>/guide.json. The file is
 * parsed on first use (the map settings are read before load()); load() tells the listeners.
 */
public class Guide {
    private static final String TAG = "Guide";

    private final File dir;
    private final List<GuideListener> listeners = new ArrayList<>();
    private boolean parsed;

    private int options;
    private int minZoom;
    private int maxZoom;
    private RectF clipBounds = new RectF();
    private int mapWidth;
    private int mapHeight;
    private String tiles = "tiles";
    private String tileFormat = "png";
    private String mapRef = "mapref.png";
    private final List<Poi> pois = new ArrayList<>();
    private final List<LinkItem> links = new ArrayList<>();
    private Route route;
    private MapOverlayGroup poiOverlay;

    public Guide(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return this.dir;
    }

    public void addListener(GuideListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Parses the guide (once) and reports it: onGuideLoaded, onRouteChanged when there is a
     * route, then onGuideStateChanged with the POI markers.
     */
    public void load() {
        this.ensureParsed();
        List<GuideListener> targets = new ArrayList<>(this.listeners);
        for (GuideListener listener : targets) {
            listener.onGuideLoaded(this, this.route);
        }
        if (this.route != null) {
            for (GuideListener listener : targets) {
                listener.onRouteChanged(this);
            }
        }
        for (GuideListener listener : targets) {
            listener.onGuideStateChanged(this, this.poiOverlay);
        }
    }

    private void ensureParsed() {
        if (this.parsed) {
            return;
        }
        this.parsed = true;
        this.poiOverlay = new MapOverlayGroup();
        try {
            byte[] data = Files.readAllBytes(new File(this.dir, "guide.json").toPath());
            this.parse(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException ex) {
            Log.w(TAG, "cannot read guide in " + this.dir, ex);
        }
    }

    private void parse(JSONObject json) throws JSONException {
        this.options = json.optInt("options", 0);
        this.minZoom = json.optInt("minZoom", 0);
        this.maxZoom = json.optInt("maxZoom", this.minZoom);
        JSONArray bounds = json.optJSONArray("bounds");
        if (bounds != null && bounds.length() >= 4) {
            this.clipBounds = new RectF((float) bounds.getDouble(0), (float) bounds.getDouble(1),
                    (float) bounds.getDouble(2), (float) bounds.getDouble(3));
        }
        this.mapWidth = json.optInt("mapWidth", 0);
        this.mapHeight = json.optInt("mapHeight", 0);
        this.tiles = json.optString("tiles", this.tiles);
        this.tileFormat = json.optString("tileFormat", this.tileFormat);
        this.mapRef = json.optString("mapRef", this.mapRef);

        JSONArray poiArray = json.optJSONArray("pois");
        if (poiArray != null) {
            for (int i = 0; i < poiArray.length(); i++) {
                JSONObject entry = poiArray.optJSONObject(i);
                if (entry != null) {
                    Poi poi = new Poi(entry, this.dir, this.maxZoom);
                    this.pois.add(poi);
                    this.poiOverlay.add(poi.getMapItem());
                }
            }
        }

        JSONArray linkArray = json.optJSONArray("links");
        if (linkArray != null) {
            for (int i = 0; i < linkArray.length(); i++) {
                JSONObject entry = linkArray.optJSONObject(i);
                if (entry != null) {
                    this.links.add(new LinkItem(entry.optString("title", ""), entry.optString("content", ""),
                            entry.optInt("type", -1)));
                }
            }
        }

        JSONObject routeJson = json.optJSONObject("route");
        if (routeJson != null) {
            List<RouteStep> steps = new ArrayList<>();
            JSONArray stepArray = routeJson.optJSONArray("steps");
            if (stepArray != null) {
                for (int i = 0; i < stepArray.length(); i++) {
                    JSONObject step = stepArray.optJSONObject(i);
                    steps.add(new RouteStep(step != null && step.optBoolean("filter", false)));
                }
            }
            this.route = new Route(steps);
        }
    }

    /**
     * The POIs the filter accepts (all for a null filter), in file order, in a new list.
     */
    public List<Poi> getPois(Poi.PoiFilter filter) {
        this.ensureParsed();
        List<Poi> result = new ArrayList<>();
        for (Poi poi : this.pois) {
            if (filter == null || filter.accept(poi)) {
                result.add(poi);
            }
        }
        return result;
    }

    public Poi findPoi(String id) {
        this.ensureParsed();
        if (id != null) {
            for (Poi poi : this.pois) {
                if (id.equals(poi.getId())) {
                    return poi;
                }
            }
        }
        return null;
    }

    public List<LinkItem> getLinks() {
        this.ensureParsed();
        return new ArrayList<>(this.links);
    }

    public RouteStep getCurrentStep() {
        this.ensureParsed();
        if (this.route == null || this.route.getSteps().isEmpty()) {
            return null;
        }
        return this.route.getSteps().get(0);
    }

    public boolean hasNavigation() {
        return this.getCurrentStep() != null;
    }

    public boolean hasOption(int bit) {
        this.ensureParsed();
        return (this.options & bit) != 0;
    }

    public int getMinZoom() {
        this.ensureParsed();
        return this.minZoom;
    }

    public int getMaxZoom() {
        this.ensureParsed();
        return this.maxZoom;
    }

    /**
     * The map area in GeoPoint metres: RectF(minX, minY, maxX, maxY).
     */
    public RectF getClipBounds() {
        this.ensureParsed();
        return new RectF(this.clipBounds);
    }

    public int getMapWidth() {
        this.ensureParsed();
        return this.mapWidth;
    }

    public int getMapHeight() {
        this.ensureParsed();
        return this.mapHeight;
    }

    public String getTilePath() {
        this.ensureParsed();
        return new File(this.dir, this.tiles).getPath();
    }

    public String getTileFormat() {
        this.ensureParsed();
        return this.tileFormat;
    }

    public File getMapRefImage() {
        this.ensureParsed();
        return new File(this.dir, this.mapRef);
    }

    public void setPoisHidden(boolean hidden) {
        this.ensureParsed();
        for (Poi poi : this.pois) {
            poi.getMapItem().setHidden(hidden);
        }
    }

    public void resetPoiVisibility() {
        this.setPoisHidden(false);
    }
}
