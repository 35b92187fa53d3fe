// A small stand-in for an outside analytics service that cannot be had here: it only writes the
// events to android.util.Log.
package device;

import android.util.Log;

public final class AnalyticsLogger {
    private static final String TAG = "AnalyticsLogger";

    private AnalyticsLogger() {
    }

    public static void track(int code) {
        Log.i(TAG, "event " + code);
    }

    public static void trackWithLabel(int code, String label) {
        Log.i(TAG, "event " + code + " label " + label);
    }
}
