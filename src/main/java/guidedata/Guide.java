/*
 * Loads one guide's guide.json lazily and exposes its POIs, links, route and map settings. Every
 * accessor goes through json(), which parses the file once and builds the POI list, the POI
 * overlay, the links and the route in that single pass. load() forces that parse and then notifies
 * the registered listeners in three rounds. Missing keys fall back to defaults, so an unreadable
 * guide behaves as an empty one.
 */
package guidedata;

import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import overlays.MapOverlayGroup;

/** One guide folder, read from <dir>/guide.json on first use. */
public class Guide {
    private final File dir;
    /**
     * Copy-on-write: a listener added or removed during a notification round does not throw or
     * change the round in progress; addIfAbsent keeps each listener only once.
     */
    private final CopyOnWriteArrayList<GuideListener> listeners = new CopyOnWriteArrayList<>();
    private JSONObject json;
    private final List<Poi> pois = new ArrayList<>();
    private final List<LinkItem> links = new ArrayList<>();
    private final MapOverlayGroup poiOverlay = new MapOverlayGroup();
    private Route route;

    public Guide(File dir) {
        this.dir = dir;
    }

    public void addListener(GuideListener listener) {
        this.listeners.addIfAbsent(listener);
    }

    /** Tells the listeners onGuideLoaded, onRouteChanged if there is a route, then onGuideStateChanged. */
    public void load() {
        // Each round finishes for every listener before the next starts, so all listeners see
        // onGuideLoaded before any onRouteChanged.
        this.json();
        for (GuideListener listener : this.listeners) {
            listener.onGuideLoaded(this, this.route);
        }
        if (this.route != null) {
            for (GuideListener listener : this.listeners) {
                listener.onRouteChanged(this);
            }
        }
        for (GuideListener listener : this.listeners) {
            listener.onGuideStateChanged(this, this.poiOverlay);
        }
    }

    // Reads the file once; an unreadable guide is empty.
    private JSONObject json() {
        if (this.json != null) {
            return this.json;
        }
        // Set before parsing so that getMaxZoom, called from the POI loop below, finds a non-null
        // json and returns at once instead of recursing; it also remains as the empty fallback
        // when reading fails.
        this.json = new JSONObject();
        try {
            byte[] data = Files.readAllBytes(new File(this.dir, "guide.json").toPath());
            this.json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (IOException | JSONException ex) {
            Log.w("Guide", "cannot read guide in " + this.dir, ex);
        }
        JSONArray items = this.json.optJSONArray("pois");
        for (int i = 0; items != null && i < items.length(); i++) {
            // A POI without its own "zoom" takes the guide's maxZoom.
            Poi poi = new Poi(items.optJSONObject(i), this.dir, this.getMaxZoom());
            this.pois.add(poi);
            this.poiOverlay.add(poi.getMapItem());
        }
        items = this.json.optJSONArray("links");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject link = items.optJSONObject(i);
            // A link without "type" gets -1, which LinkItem treats as nothing to open.
            this.links.add(new LinkItem(link.optString("title"), link.optString("content"), link.optInt("type", -1)));
        }
        JSONObject route = this.json.optJSONObject("route");
        if (route != null) {
            List<RouteStep> steps = new ArrayList<>();
            items = route.optJSONArray("steps");
            for (int i = 0; items != null && i < items.length(); i++) {
                // Each step keeps only its "filter" flag; a missing flag means false.
                steps.add(new RouteStep(items.optJSONObject(i).optBoolean("filter")));
            }
            this.route = new Route(steps);
        }
        return this.json;
    }

    /** The POIs the filter accepts (all for a null filter), in file order. */
    public List<Poi> getPois(Poi.PoiFilter filter) {
        this.json();
        List<Poi> result = new ArrayList<>();
        for (Poi poi : this.pois) {
            if (filter == null || filter.accept(poi)) {
                result.add(poi);
            }
        }
        return result;
    }

    public Poi findPoi(String id) {
        // Linear search; a POI with no "id" has the empty string as its id, so findPoi("") can
        // match it.
        for (Poi poi : this.getPois(null)) {
            if (poi.getId().equals(id)) {
                return poi;
            }
        }
        return null;
    }

    public List<LinkItem> getLinks() {
        this.json();
        // A copy: callers may change it without touching the guide's own list.
        return new ArrayList<>(this.links);
    }

    public RouteStep getCurrentStep() {
        this.json();
        // The first step counts as current; with no route, or a route with no steps, there is none
        // and hasNavigation is false.
        return this.route == null || this.route.getSteps().isEmpty() ? null : this.route.getSteps().get(0);
    }

    public boolean hasNavigation() {
        return this.getCurrentStep() != null;
    }

    public boolean hasOption(int bit) {
        // A bit-mask test: with "options" 5, bit 4 is set and bit 2 is not; a missing key reads as
        // 0, so no option is set.
        return (this.json().optInt("options") & bit) != 0;
    }

    public int getMinZoom() {
        return this.json().optInt("minZoom");
    }

    public int getMaxZoom() {
        // Falls back to minZoom, which is itself 0 when absent: {"minZoom":14} gives maxZoom 14.
        return this.json().optInt("maxZoom", this.getMinZoom());
    }

    /** The map area in GeoPoint metres: RectF(minX, minY, maxX, maxY). */
    public RectF getClipBounds() {
        JSONArray bounds = this.json().optJSONArray("bounds");
        // With fewer than four numbers the result is an all-zero rectangle.
        if (bounds == null || bounds.length() < 4) {
            return new RectF();
        }
        return new RectF((float) bounds.optDouble(0), (float) bounds.optDouble(1), (float) bounds.optDouble(2), (float) bounds.optDouble(3));
    }

    public int getMapWidth() {
        return this.json().optInt("mapWidth");
    }

    public int getMapHeight() {
        return this.json().optInt("mapHeight");
    }

    public String getTilePath() {
        // Resolved against the guide folder; without "tiles" it is the folder's tiles subfolder.
        return new File(this.dir, this.json().optString("tiles", "tiles")).getPath();
    }

    public String getTileFormat() {
        return this.json().optString("tileFormat", "png");
    }

    public File getMapRefImage() {
        return new File(this.dir, this.json().optString("mapRef", "mapref.png"));
    }

    public void setPoisHidden(boolean hidden) {
        for (Poi poi : this.getPois(null)) {
            // Applies to every POI, including the ones marked "hidden".
            poi.getMapItem().setHidden(hidden);
        }
    }

    /** Back to each POI's initial visibility: the ones marked "hidden" stay hidden. */
    public void resetPoiVisibility() {
        for (Poi poi : this.getPois(null)) {
            poi.resetVisibility();
        }
    }
}
