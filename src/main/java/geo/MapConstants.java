package geo;

public final class MapConstants {
    /** Maths angles start east; north is a quarter turn from there. */
    public static final double NORTH_OFFSET = Math.PI / 2;
    /** Spherical Web Mercator radius (EPSG:3857). */
    public static final double EARTH_RADIUS = 6378137.0;

    private MapConstants() {
    }
}
