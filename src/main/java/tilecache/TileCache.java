/*
 * Access-ordered LinkedHashMap keyed by tile path: get refreshes an entry's recency, and put
 * evicts from the least recently used end until both limits hold.
 */
package tilecache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Least-recently-used bitmaps, bounded by total bytes and by count. */
public class TileCache {
    private final int maxBytes;
    private final int maxCount;
    private final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of getByteCount over the cached bitmaps, kept in step by put.
     */
    private long bytes;

    public TileCache(int maxBytes, int maxCount) {
        this.maxBytes = maxBytes;
        this.maxCount = maxCount;
    }

    public synchronized Bitmap get(String key) {
        return this.bitmaps.get(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        Bitmap old = this.bitmaps.put(key, bitmap);
        if (old != null) {
            this.bytes -= old.getByteCount();
        }
        this.bytes += bitmap.getByteCount();
        Iterator<Map.Entry<String, Bitmap>> it = this.bitmaps.entrySet().iterator();
        // The new entry is last in order, so it is evicted only if it alone breaks a limit, e.g.
        // one bitmap larger than maxBytes.
        while ((this.bytes > this.maxBytes || this.bitmaps.size() > this.maxCount) && it.hasNext()) {
            this.bytes -= it.next().getValue().getByteCount();
            it.remove();
        }
    }
}
