/*
 * Redraws a view by invalidating it and ignores a null view; also holds a shared debug flag.
 */
package fragmenthost;

import android.view.View;

public final class ViewLayoutHelper {
    public static boolean debugEnabled;

    private ViewLayoutHelper() {
    }

    public static void refreshLayer(View view) {
        if (view != null) {
            view.invalidate();
        }
    }
}
