package mapcore;

import android.graphics.RectF;

import geo.GeoPoint;

/**
 * A snapshot of the map camera. Rects are in GeoPoint metres as RectF(minX, minY, maxX, maxY), so
 * top is the south edge.
 */
public class MapCamera {
    private final GeoPoint center;
    private final double zoom;
    private final RectF visibleBounds;
    private final RectF mapBounds;

    public MapCamera(GeoPoint center, double zoom, RectF visibleBounds, RectF mapBounds) {
        this.center = center;
        this.zoom = zoom;
        this.visibleBounds = visibleBounds;
        this.mapBounds = mapBounds;
    }

    public GeoPoint getCenter() {
        return this.center;
    }

    public double getZoom() {
        return this.zoom;
    }

    /** Axis-aligned box of what the view shows. */
    public RectF getVisibleBounds() {
        return this.visibleBounds;
    }

    /** The whole map (its clip bounds). */
    public RectF getMapBounds() {
        return this.mapBounds;
    }
}
