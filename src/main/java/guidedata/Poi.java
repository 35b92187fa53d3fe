/*
 * Wraps one guide.json POI object: position, zoom and map marker are fixed at construction, while
 * id, name, content and audio fields are read from the JSON on each call. The PoiFilter classes
 * decide which POIs a Guide returns. Each built-in filter first drops POIs marked "hidden" unless
 * told to include them, then applies its own flag or field test. toNavigationList turns a list of
 * POIs into their ids.
 */
package guidedata;

import data.SiteItem;

import geo.GeoLocation;
import geo.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import poimarkers.PoiMapItem;

/** One point of interest: an entry of guide.json "pois", read when asked. */
public class Poi implements SiteItem {
    private final JSONObject json;
    private final File dir;
    /**
     * Fixed at construction; the guide's maxZoom is used when the entry has no "zoom".
     */
    private final double zoom;
    private final GeoPoint position;
    private final PoiMapItem mapItem;

    /** dir is the guide folder (audio paths are relative to it); defaultZoom applies without "zoom". */
    Poi(JSONObject json, File dir, double defaultZoom) {
        this.json = json;
        this.dir = dir;
        this.zoom = json.optDouble("zoom", defaultZoom);
        // Missing coordinates count as 0: lon 0 and lat 0 map to the metre point (0, 0).
        this.position = new GeoLocation(json.optDouble("lon", 0.0D), json.optDouble("lat", 0.0D)).toPoint();
        this.mapItem = new PoiMapItem(this);
        // The map item must exist before this call, which sets its initial hidden state.
        this.resetVisibility();
    }

    /** A POI marked "hidden" starts (and is reset) with its map item hidden. */
    void resetVisibility() {
        this.mapItem.setHidden(this.json.optBoolean("hidden"));
    }

    public String getId() {
        return this.json.optString("id");
    }

    public String getName() {
        return this.json.optString("name");
    }

    @Override
    public String getTitle() {
        return this.getName();
    }

    public int getOrder() {
        return this.json.optInt("order");
    }

    public String getContentId() {
        return this.json.optString("content");
    }

    public int getContentType() {
        return this.json.optInt("contentType", -1);
    }

    public boolean hasContent() {
        // Both parts are needed: content "p1" with no contentType (so -1) counts as no content.
        return !this.getContentId().isEmpty() && this.getContentType() != -1;
    }

    public File getAudioFile() {
        return this.file("audio");
    }

    public File getGuideAudioFile() {
        return this.file("guideAudio");
    }

    private File file(String key) {
        String path = this.json.optString(key);
        // An empty or absent path gives null rather than the guide folder itself.
        return path.isEmpty() ? null : new File(this.dir, path);
    }

    public PoiMapItem getMapItem() {
        return this.mapItem;
    }

    public GeoPoint getPosition() {
        return this.position;
    }

    public GeoPoint getCenter() {
        // The same point as getPosition.
        return this.position;
    }

    public double getZoom() {
        return this.zoom;
    }

    /** The ids of the given POIs, in list order; null for a null list. */
    public static List<String> toNavigationList(List<?> pois) {
        if (pois == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (Object item : pois) {
            // Entries that are not Poi are skipped, so the id list can be shorter than the input.
            if (item instanceof Poi) {
                ids.add(((Poi) item).getId());
            }
        }
        return ids;
    }

    public interface PoiFilter {
        boolean accept(Poi poi);
    }

    /** includeHidden: also accept the POIs marked "hidden" on the map. */
    private static class HiddenAwareFilter implements PoiFilter {
        private final boolean includeHidden;
        private final PoiFilter test;

        HiddenAwareFilter(boolean includeHidden, PoiFilter test) {
            this.includeHidden = includeHidden;
            this.test = test;
        }

        @Override
        public boolean accept(Poi poi) {
            // A POI marked "hidden" passes only when includeHidden is true, and even then it must
            // still pass the test.
            return (this.includeHidden || !poi.json.optBoolean("hidden")) && this.test.accept(poi);
        }
    }

    public static class PoiRouteFilter extends HiddenAwareFilter {
        public PoiRouteFilter(boolean includeHidden) {
            super(includeHidden, poi -> poi.json.optBoolean("route"));
        }
    }

    public static class PoiCategoryFilter extends HiddenAwareFilter {
        public PoiCategoryFilter(boolean includeHidden) {
            super(includeHidden, poi -> !poi.json.optString("category").isEmpty());
        }
    }

    public static class PoiViveFilter extends HiddenAwareFilter {
        public PoiViveFilter(boolean includeHidden) {
            super(includeHidden, poi -> poi.json.optBoolean("vive"));
        }
    }

    /** types: a comma-separated list of POI types. */
    public static class PoiTypeFilter extends HiddenAwareFilter {
        public PoiTypeFilter(boolean includeHidden, String types) {
            // types " museum, church " splits into museum and church, so a POI of type church
            // passes; a POI with no type never passes.
            super(includeHidden, poi -> !poi.json.optString("type").isEmpty()
                    && Arrays.asList(types.trim().split("\\s*,\\s*")).contains(poi.json.optString("type")));
        }
    }

    public static class PanoramaFilter extends HiddenAwareFilter {
        public PanoramaFilter(boolean includeHidden) {
            super(includeHidden, poi -> poi.json.optBoolean("panorama"));
        }
    }

    /** The POIs marked "custom" (hidden ones too) when enabled, none when disabled. */
    public static class CustomFilter extends HiddenAwareFilter {
        public CustomFilter(boolean enabled) {
            // Hidden POIs always pass the hidden check here; with enabled false the test rejects
            // every POI.
            super(true, poi -> enabled && poi.json.optBoolean("custom"));
        }
    }
}
