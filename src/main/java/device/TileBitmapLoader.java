package device;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.jgdelval.library.extensions.map.JGMapView;

/** Screen facts and the map's tile decoder. */
public class TileBitmapLoader implements JGMapView.BitmapLoaderListener {
    private static TileBitmapLoader instance;

    public static synchronized TileBitmapLoader getInstance() {
        if (instance == null) {
            instance = new TileBitmapLoader();
        }
        return instance;
    }

    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public float getDisplayScale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Tiles are opaque: RGB_565 halves their size in the tile cache. The bytes are read here rather
     * than through decodeFile, whose stream closing needs java.io opened to Robolectric.
     */
    @Override
    public Bitmap loadBitmap(String path) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException ex) {
            return null;
        }
    }
}
