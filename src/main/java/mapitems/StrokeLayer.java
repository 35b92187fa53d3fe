/*
 * Connector item whose ends follow two other layers: it keeps the layers rather than fixed points,
 * so moving either end layer moves the line, and it carries the colour, shadow and width used to
 * draw it.
 */
package mapitems;

import geo.GeoPoint;

/** A line from the source layer's position to the target layer's position. */
public class StrokeLayer extends MapLayer {
    private final int color;
    private final int shadowColor;
    private final float width;
    /**
     * Either end may be null; getLength then returns 0.
     */
    private MapLayer source;
    private MapLayer target;

    public StrokeLayer(int color, int shadowColor, float width) {
        this.color = color;
        this.shadowColor = shadowColor;
        this.width = width;
    }

    public void setSource(MapLayer source) {
        this.source = source;
    }

    public void setTarget(MapLayer target) {
        this.target = target;
    }

    public MapLayer getSource() {
        return this.source;
    }

    public MapLayer getTarget() {
        return this.target;
    }

    public int getColor() {
        return this.color;
    }

    public int getShadowColor() {
        return this.shadowColor;
    }

    public float getWidth() {
        return this.width;
    }

    /** Ground metres between both ends: Mercator distance scaled by cos(latitude) at the mid point. */
    public double getLength() {
        GeoPoint a = this.source != null ? this.source.getPosition() : null;
        GeoPoint b = this.target != null ? this.target.getPosition() : null;
        if (a == null || b == null) {
            return 0;
        }
        // The midpoint latitude comes from the mean y alone; x is passed as 0.
        double latitude = new GeoPoint(0, (a.y + b.y) / 2).toLocation().latitude;
        // Projected distance is scaled down by cos(latitude); e.g. 1000 projected metres at
        // latitude 60° give 500 ground metres.
        return Math.hypot(b.x - a.x, b.y - a.y) * Math.cos(Math.toRadians(latitude));
    }
}
