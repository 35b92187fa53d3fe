/*
 * Starts MainActivity under Robolectric the way a launcher would, then drives its interface.
 * Before the activity is built, start() gives the package manager the GPS feature and lets every
 * media source prepare with a 60-second length. The other helpers walk the view tree to find text,
 * views or list rows, synthesize taps, and reach guide points through the GuideFragment's private
 * guide field. click, tap, tapPoi and pickRow each end with settle(), so callers may assert
 * straight after; touch does not, so a gesture built from touch calls needs its own settle.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jgdelval.library.extensions.map.JGMapView;
import com.jgdelval.rutando.visita_plasencia.R;

import guidedata.Guide;
import guidedata.Poi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the launcher does, on a host with GPS hardware and playable audio; test helpers. */
public final class Launch {

    private Launch() {
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Declared before the activity is built, so any hasSystemFeature check made during
        // creation already sees a GPS-capable host.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Robolectric's MediaPlayer prepares only sources it has media information for.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup() runs create, start, postCreate, resume and visible in turn, so fragments are
        // attached and views are laid out before this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work the lifecycle posted to the main looper before the controller is handed
        // back.
        settle();
        return controller;
    }

    /**
     * For tests that need only the activity: a plain ACTION_MAIN intent with no extras.
     */
    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    public static void settle() {
        // Advances the main looper's clock by two seconds and runs every task due by then, so
        // animations and delayed callbacks posted within that window complete; work scheduled
        // later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void click(Activity activity, int id) {
        // findViewById gives null for an id that is not in the current layout, which throws here.
        activity.findViewById(id).performClick();
        settle();
    }

    public static Fragment fragment(Activity activity, String tag) {
        // Uses the platform android.app FragmentManager, and gives null when no fragment with that
        // tag is added.
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    public static JGMapView map(Activity activity) {
        return activity.findViewById(R.id.mapView);
    }

    public static Poi poi(Activity activity, String id) {
        // Reads the private field named guide by reflection, so a GuideFragment that is not
        // present makes this throw.
        Guide guide = ReflectionHelpers.getField(fragment(activity, "GuideFragment"), "guide");
        // An unknown id gives null, as RulesTest checks with "nowhere".
        return guide.findPoi(id);
    }

    /** The shown TextView whose text is exactly that, or null. */
    public static TextView withText(View root, String text) {
        // Depth-first in child order, so the first match wins. The text must be equal, not merely
        // contained, and isShown needs this view and all its ancestors to be visible and attached.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Also the result for a plain view that is not a group.
        return null;
    }

    /** The texts of every shown TextView under root, one a line. */
    public static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        // A hidden container adds nothing either, because isShown fails for every one of its
        // descendants. Buttons are TextViews, so their labels count too.
        if (root instanceof TextView && root.isShown()) {
            // For example, a card with a title and a position label gives "Cathedral\n1 / 6\n".
            texts.append(((TextView) root).getText()).append('\n');
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Pre-order search that returns root itself when root already matches; unlike withText, it
     * ignores visibility.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void tap(View view, float x, float y) {
        // A DOWN followed by an UP at the same point, with no MOVE in between, so gesture handling
        // sees a tap rather than a drag.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // The two-second idle outlasts a GestureDetector's double-tap timeout, so a tap that is
        // only confirmed after that timeout is still delivered.
        settle();
    }

    public static void touch(View view, int action, float x, float y) {
        // downTime and eventTime are both now, and metaState is 0; dispatchTouchEvent delivers the
        // event as the window would.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void tapPoi(Activity activity, String id) {
        // Projects the point's map position to view pixels, so the tap lands on its marker. The
        // map must already be laid out.
        PointF point = map(activity).toScreen(poi(activity, id).getPosition());
        tap(map(activity), point.x, point.y);
    }

    /** The titles of the rows the fragment with that tag shows. */
    public static List<String> rows(Activity activity, String tag) {
        // Only rows that are bound and attached are children of a RecyclerView, so rows scrolled
        // off screen are not listed.
        RecyclerView list = find(fragment(activity, tag).getView(), RecyclerView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a titleLabel TextView; a row without one throws.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleLabel)).getText().toString());
        }
        return titles;
    }

    /** Taps the row of the list shown by the fragment with that tag. */
    public static void pickRow(Activity activity, String tag, String title) {
        // Finds the shown title, then climbs to the ancestor whose parent is the RecyclerView,
        // which is the clickable row. A title that is not under a RecyclerView throws once the
        // climb leaves the view tree.
        View row = withText(fragment(activity, tag).getView(), title);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // performClick runs the row's click listener directly, without touch events.
        row.performClick();
        settle();
    }
}
