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

/**
 * One point of interest of a guide, read from an entry of guide.json "pois".
 */
public class Poi implements SiteItem {
    private final String id;
    private final String name;
    private final int order;
    private final String contentId;
    private final int contentType;
    private final File audioFile;
    private final File guideAudioFile;
    private final double zoom;
    private final String category;
    private final String type;
    private final boolean vive;
    private final boolean panorama;
    private final boolean route;
    private final boolean custom;
    private final boolean hiddenOnMap;
    private final GeoPoint position;
    private final PoiMapItem mapItem;

    /**
     * dir is the guide folder (audio paths are relative to it); defaultZoom is used when the entry
     * has no "zoom".
     */
    public Poi(JSONObject json, File dir, double defaultZoom) {
        this.id = text(json, "id");
        this.name = text(json, "name");
        this.order = json.optInt("order", 0);
        this.contentId = text(json, "content");
        this.contentType = json.optInt("contentType", -1);
        this.audioFile = file(dir, text(json, "audio"));
        this.guideAudioFile = file(dir, text(json, "guideAudio"));
        this.zoom = json.has("zoom") ? json.optDouble("zoom", defaultZoom) : defaultZoom;
        this.category = text(json, "category");
        this.type = text(json, "type");
        this.vive = json.optBoolean("vive", false);
        this.panorama = json.optBoolean("panorama", false);
        this.route = json.optBoolean("route", false);
        this.custom = json.optBoolean("custom", false);
        this.hiddenOnMap = json.optBoolean("hidden", false);
        this.position = new GeoLocation(json.optDouble("lon", 0.0D), json.optDouble("lat", 0.0D)).toPoint();
        this.mapItem = new PoiMapItem(this);
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    private static File file(File dir, String path) {
        return path.isEmpty() ? null : new File(dir, path);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    public int getOrder() {
        return this.order;
    }

    public String getContentId() {
        return this.contentId;
    }

    public int getContentType() {
        return this.contentType;
    }

    public boolean hasContent() {
        return !this.contentId.isEmpty() && this.contentType != -1;
    }

    public File getAudioFile() {
        return this.audioFile;
    }

    public File getGuideAudioFile() {
        return this.guideAudioFile;
    }

    public PoiMapItem getMapItem() {
        return this.mapItem;
    }

    public GeoPoint getPosition() {
        return this.position;
    }

    public GeoPoint getCenter() {
        return this.position;
    }

    public double getZoom() {
        return this.zoom;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * The ids of the given POIs, in list order; null for a null list.
     */
    public static List<String> toNavigationList(List<?> pois) {
        if (pois == null) {
            return null;
        }
        List<String> ids = new ArrayList<>(pois.size());
        for (Object item : pois) {
            if (item instanceof Poi) {
                ids.add(((Poi) item).getId());
            }
        }
        return ids;
    }

    public interface PoiFilter {
        boolean accept(Poi poi);
    }

    /**
     * Base of the filters whose flag means "include POIs hidden on the map".
     */
    private abstract static class HiddenAwareFilter implements PoiFilter {
        private final boolean includeHidden;

        HiddenAwareFilter(boolean includeHidden) {
            this.includeHidden = includeHidden;
        }

        @Override
        public boolean accept(Poi poi) {
            return poi != null && (this.includeHidden || !poi.hiddenOnMap) && matches(poi);
        }

        abstract boolean matches(Poi poi);
    }

    public static class PoiRouteFilter extends HiddenAwareFilter {
        public PoiRouteFilter(boolean includeHidden) {
            super(includeHidden);
        }

        @Override
        boolean matches(Poi poi) {
            return poi.route;
        }
    }

    public static class PoiCategoryFilter extends HiddenAwareFilter {
        public PoiCategoryFilter(boolean includeHidden) {
            super(includeHidden);
        }

        @Override
        boolean matches(Poi poi) {
            return !poi.category.isEmpty();
        }
    }

    public static class PoiViveFilter extends HiddenAwareFilter {
        public PoiViveFilter(boolean includeHidden) {
            super(includeHidden);
        }

        @Override
        boolean matches(Poi poi) {
            return poi.vive;
        }
    }

    /**
     * types is a comma-separated list of POI types.
     */
    public static class PoiTypeFilter extends HiddenAwareFilter {
        private final List<String> types = new ArrayList<>();

        public PoiTypeFilter(boolean includeHidden, String types) {
            super(includeHidden);
            if (types != null) {
                for (String type : Arrays.asList(types.split(","))) {
                    if (!type.trim().isEmpty()) {
                        this.types.add(type.trim());
                    }
                }
            }
        }

        @Override
        boolean matches(Poi poi) {
            return this.types.contains(poi.type);
        }
    }

    public static class PanoramaFilter extends HiddenAwareFilter {
        public PanoramaFilter(boolean includeHidden) {
            super(includeHidden);
        }

        @Override
        boolean matches(Poi poi) {
            return poi.panorama;
        }
    }

    /**
     * Accepts the POIs marked "custom" when enabled, none when disabled.
     */
    public static class CustomFilter implements PoiFilter {
        private final boolean enabled;

        public CustomFilter(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean accept(Poi poi) {
            return this.enabled && poi != null && poi.custom;
        }
    }
}
