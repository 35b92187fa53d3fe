package overlays;

import android.graphics.Canvas;

import com.jgdelval.library.extensions.map.JGMapView;

import mapitems.MapLayer;

/** Something the map draws, in the order the overlays were added. */
public abstract class MapOverlay {

    public abstract void draw(Canvas canvas, JGMapView map);

    /** The item under a tap at view pixel (x, y), or null. */
    public MapLayer findItem(JGMapView map, float x, float y) {
        return null;
    }
}
