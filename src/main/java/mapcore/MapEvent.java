/*
 * Immutable bundle handed to map callbacks after an update: the camera snapshot, whether zooming
 * in or out further is allowed, and the current ground scale.
 */
package mapcore;

public class MapEvent {
    private final MapCamera camera;
    /**
     * Fixed at construction, so they describe the map only as it was when the event was built.
     */
    private final boolean canZoomIn;
    private final boolean canZoomOut;
    private final double scale;

    public MapEvent(MapCamera camera, boolean canZoomIn, boolean canZoomOut, double scale) {
        this.camera = camera;
        this.canZoomIn = canZoomIn;
        this.canZoomOut = canZoomOut;
        this.scale = scale;
    }

    public MapCamera getCamera() {
        return this.camera;
    }

    public boolean canZoomIn() {
        return this.canZoomIn;
    }

    public boolean canZoomOut() {
        return this.canZoomOut;
    }

    /** Ground metres per screen pixel. */
    public double getScale() {
        return this.scale;
    }
}
