package location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/** Checks for GPS hardware and the system location setting. */
public class LocationHelper {
    private static LocationHelper instance;

    private LocationHelper() {
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new LocationHelper();
        }
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    /** The device has GPS hardware. */
    public boolean hasGps(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /** Location services exist on this device. */
    public boolean ensureAvailable(Activity activity) {
        return activity != null && activity.getSystemService(Context.LOCATION_SERVICE) != null;
    }

    /** The system location setting is on (below API 28: the GPS provider is enabled). */
    public boolean isLocationEnabled(Context context) {
        LocationManager manager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                return manager.isLocationEnabled();
            }
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
