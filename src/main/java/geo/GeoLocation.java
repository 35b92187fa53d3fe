/*
 * Converts degrees to spherical Web Mercator metres; GeoPoint.toLocation is the inverse on the
 * same radius.
 */
package geo;

/** Longitude and latitude in degrees (WGS84). */
public class GeoLocation {
    public double longitude;
    public double latitude;

    public GeoLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public GeoPoint toPoint() {
        // Longitude 180 gives x = π·6378137 ≈ 20037508 m; latitude 0 gives y = R·ln(tan(π/4)) = 0.
        double x = MapConstants.EARTH_RADIUS * Math.toRadians(this.longitude);
        double y = MapConstants.EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(this.latitude) / 2));
        return new GeoPoint(x, y);
    }
}
