package gpsmarker;

import geo.MapConstants;
import mapitems.MapLayer;

/** The user's marker (icon set "gps") or the map centre marker ("centro"). */
public class GpsLayer extends MapLayer {
    private final boolean center;
    // Maths angle in radians (0 east, counter-clockwise); north until a heading arrives.
    private float heading = (float) MapConstants.NORTH_OFFSET;
    private boolean headingSet;

    public GpsLayer(boolean center) {
        this.center = center;
    }

    public void setHeading(float heading) {
        this.heading = heading;
        this.headingSet = true;
    }

    public float getHeading() {
        return this.heading;
    }

    public boolean isHeadingVisible() {
        return !this.center && this.headingSet;
    }
}
