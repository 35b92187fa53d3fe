/*
 * Draws the guide's tiles for the map's current view. It rounds the camera zoom to an integer
 * level, works out which tiles intersect the visible box, fetches each through the cache or from
 * disk, falling back to a placeholder, and paints them resized to the current fractional zoom and
 * turned with the map rotation.
 */
package overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jgdelval.library.extensions.map.JGMapView;

import geo.GeoPoint;
import java.io.File;
import mapcore.MapCamera;
import tilecache.TileCache;
import tiles.TileSourceTile;

/**
 * The guide map's tiles. At integer zoom z the map image (mapWidth px at the maximum zoom, covering
 * the clip bounds) is scaled by 2^(z - zoomMax) and cut into 256-px tiles, x from the west edge and
 * y from the north edge.
 */
public class TileLayer extends MapOverlay {
    private static final int TILE_SIZE = 256;
    private final TileSourceTile source;
    private final String format;
    /**
     * Placeholder used when a tile has no file or no decodable bitmap; it is always stretched to a
     * full tile.
     */
    private final Bitmap missing;
    private final TileCache cache;
    /**
     * Filtering smooths tiles that are resized between integer zoom levels.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF target = new RectF();

    public TileLayer(TileSourceTile source, String format, Bitmap missing, TileCache cache) {
        this.source = source;
        this.format = format;
        this.missing = missing;
        this.cache = cache;
    }

    @Override
    public void draw(Canvas canvas, JGMapView map) {
        MapCamera camera = map.getDrawableArea();
        RectF mapBounds = camera.getMapBounds();
        RectF visible = camera.getVisibleBounds();
        // Clamped to the map's zoom range, then rounded; e.g. a camera zoom of 15.6 loads z 16
        // tiles.
        int z = (int) Math.round(Math.max(map.getZoomMin(), Math.min(map.getZoomMax(), camera.getZoom())));
        // Ground metres one tile spans at level z; scale is metres per pixel at the current zoom,
        // so the two differ between levels.
        double tileMetres = TILE_SIZE * map.getScale(z);
        double scale = map.getScale();
        int lastX = (int) Math.ceil(mapBounds.width() / tileMetres) - 1;
        int lastY = (int) Math.ceil(mapBounds.height() / tileMetres) - 1;
        // mapBounds.bottom is the north edge, so y indices are measured down from it: y0 from the
        // visible bottom (north) and y1 from the visible top (south).
        int x0 = Math.max(0, (int) Math.floor((visible.left - mapBounds.left) / tileMetres));
        int x1 = Math.min(lastX, (int) Math.floor((visible.right - mapBounds.left) / tileMetres));
        int y0 = Math.max(0, (int) Math.floor((mapBounds.bottom - visible.bottom) / tileMetres));
        int y1 = Math.min(lastY, (int) Math.floor((mapBounds.bottom - visible.top) / tileMetres));
        // Screen pixels per tile pixel; e.g. tiles from z 16 shown at zoom 15.6 come out at about
        // 0.76.
        float pixels = (float) (tileMetres / TILE_SIZE / scale);
        GeoPoint center = camera.getCenter();
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        canvas.save();
        // Tiles are placed in unrotated map space around the view centre, so the canvas is turned
        // by the map rotation first; restore undoes the turn.
        canvas.rotate((float) -Math.toDegrees(map.getMapRotation()), cx, cy);
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                Bitmap bitmap = this.getTile(map, z, x, y);
                if (bitmap != null) {
                    float left = cx + (float) ((mapBounds.left + x * tileMetres - center.x) / scale);
                    // The tile's north edge in GeoPoint y is bottom minus y tiles; higher GeoPoint
                    // y lies further up the screen, hence the subtraction from the centre.
                    float top = cy + (float) ((center.y - (mapBounds.bottom - y * tileMetres)) / scale);
                    // Edge tiles can be smaller than 256 px; the missing image fills a whole tile.
                    int width = bitmap == this.missing ? TILE_SIZE : bitmap.getWidth();
                    int height = bitmap == this.missing ? TILE_SIZE : bitmap.getHeight();
                    this.target.set(left, top, left + width * pixels, top + height * pixels);
                    canvas.drawBitmap(bitmap, null, this.target, this.paint);
                }
            }
        }
        canvas.restore();
    }

    private Bitmap getTile(JGMapView map, int z, int x, int y) {
        String path = this.source.getTilePath(z, x, y, this.format);
        Bitmap bitmap = this.cache.get(path);
        // The file check avoids decoding absent tiles; missing tiles are not cached, so the check
        // is repeated on each draw.
        if (bitmap == null && new File(path).isFile()) {
            bitmap = map.loadBitmap(path);
            if (bitmap != null) {
                this.cache.put(path, bitmap);
            }
        }
        return bitmap != null ? bitmap : this.missing;
    }
}
