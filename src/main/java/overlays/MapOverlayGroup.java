/*
 * Holds map items in insertion order and serves the map in two ways: draw paints each visible,
 * positioned item as a red dot with a white ring, and findItem returns the visible, positioned
 * item nearest to a tap within a fixed radius. Hidden items and items without a position are
 * skipped by both.
 */
package overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.jgdelval.library.extensions.map.JGMapView;

import java.util.ArrayList;
import java.util.List;

import mapitems.MapLayer;

/** Map items drawn as POI markers (a filled circle with a white outline) and hit-tested by the map. */
public class MapOverlayGroup extends MapOverlay {
    private final List<MapLayer> items = new ArrayList<>();
    /**
     * One paint is shared by both circles of every item, so style, colour and stroke width are set
     * again before each circle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void add(MapLayer item) {
        this.items.add(item);
    }

    public List<MapLayer> getItems() {
        // The live list, not a copy: changes made through it change what is drawn and hit-tested.
        return this.items;
    }

    @Override
    public void draw(Canvas canvas, JGMapView map) {
        float radius = 8 * map.getResources().getDisplayMetrics().density;
        for (MapLayer item : this.items) {
            if (!item.isHidden() && item.getPosition() != null) {
                PointF p = map.toScreen(item.getPosition());
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(0xFFD32F2F);
                canvas.drawCircle(p.x, p.y, radius, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(radius / 4);
                this.paint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, radius, this.paint);
            }
        }
    }

    @Override
    public MapLayer findItem(JGMapView map, float x, float y) {
        // Starts as the 24 dp hit radius and shrinks to the best distance so far, so the closest
        // item wins; e.g. at density 1, items 10 px and 5 px away both qualify and the 5 px one is
        // returned. On a tie the later item wins.
        float best = 24 * map.getResources().getDisplayMetrics().density;
        MapLayer found = null;
        for (MapLayer item : this.items) {
            if (!item.isHidden() && item.getPosition() != null) {
                PointF p = map.toScreen(item.getPosition());
                float distance = (float) Math.hypot(p.x - x, p.y - y);
                if (distance <= best) {
                    best = distance;
                    found = item;
                }
            }
        }
        return found;
    }
}
