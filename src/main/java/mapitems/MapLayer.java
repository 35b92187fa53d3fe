/*
 * Base map item: a payload object fixed at construction, plus a mutable position, a hidden flag
 * and an optional update listener; overlays read the position and flag when drawing and
 * hit-testing.
 */
package mapitems;

import geo.GeoPoint;

/** Something placed on the map at a position. */
public class MapLayer {
    private final Object object;
    /**
     * Null until setPosition; overlays skip items without a position.
     */
    private GeoPoint position;
    private boolean hidden;
    private MarkerUpdateListener updateListener;

    public MapLayer() {
        // No payload: getObject returns null, as it does for StrokeLayer.
        this(null);
    }

    public MapLayer(Object object) {
        this.object = object;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    public GeoPoint getPosition() {
        return this.position;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public Object getObject() {
        return this.object;
    }

    /** Told on every map update. */
    public void setUpdateListener(MarkerUpdateListener listener) {
        this.updateListener = listener;
    }

    public MarkerUpdateListener getUpdateListener() {
        return this.updateListener;
    }
}
