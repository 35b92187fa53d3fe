/*
 * Converts Web Mercator metres back to degrees, inverting GeoLocation.toPoint on the same sphere.
 */
package geo;

/** A point in Web Mercator metres (EPSG:3857). */
public class GeoPoint {
    public double x;
    public double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public GeoLocation toLocation() {
        double longitude = Math.toDegrees(this.x / MapConstants.EARTH_RADIUS);
        // y = 0 gives 2·atan(1) − π/2 = 0, so latitude 0.
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(this.y / MapConstants.EARTH_RADIUS)) - Math.PI / 2);
        return new GeoLocation(longitude, latitude);
    }
}
