/*
 * Robolectric tests of the guide screen's position modes. The helpers launch the app, grant fine
 * location, deliver simulated fixes through the shadow LocationManager and read the guide
 * fragment's private follower by reflection. Each step ends with settle, so queued UI work runs
 * before the asserts. The tests cover the mode list, a refused permission, location turned off,
 * fix smoothing, the button toggle without a simulated mode, compass follow, and when the follow
 * button shows.
 */
package app;

import static app.Launch.click;
import static app.Launch.fragment;
import static app.Launch.map;
import static app.Launch.pickRow;
import static app.Launch.settle;
import static app.Launch.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.jgdelval.rutando.visita_plasencia.R;

import device.MapFollower;

import geo.GeoPoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * Reads the private mapFollower field, which holds the smoothed position the tests compare.
     */
    private static MapFollower follower(MainActivity activity) {
        return ReflectionHelpers.getField(fragment(activity, "GuideFragment"), "mapFollower");
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a complete GPS fix with current timestamps and 5 m accuracy, delivers it to the
     * registered listeners and settles.
     */
    private static void fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    /**
     * Opens the GPS option list from the button and picks a row by its text.
     */
    private static MainActivity startInMode(String option) {
        MainActivity activity = Launch.start();
        click(activity, R.id.btnGPS);
        pickRow(activity, "GPSFragment", option);
        return activity;
    }

    /**
     * Checks the newest alert's text, then presses its positive button.
     */
    private static void confirmAlert(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void optionsMarkTheCurrentModeAndSimulatedFollowsTheMap() {
        MainActivity activity = Launch.start();
        click(activity, R.id.btnGPS);
        // Three modes in this order; Off is current at start, so its row is selected, disabled and
        // shows its description.
        assertEquals(Arrays.asList("Off", "GPS", "Simulated"), Launch.rows(activity, "GPSFragment"));
        View offRow = (View) withText(fragment(activity, "GPSFragment").getView(), "Off").getParent();
        assertTrue(offRow.isSelected());
        assertFalse(offRow.isEnabled());
        assertNotNull(withText(offRow, "Your position is not shown."));
        pickRow(activity, "GPSFragment", "Simulated");
        assertTrue(activity.findViewById(R.id.btnGPS).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.centerDistanceLabel).getVisibility());
        // In simulated mode the follower takes the map centre as the position.
        map(activity).setCenter(new GeoPoint(-677300, 4870500));
        settle();
        assertEquals(-677300, follower(activity).getLocation().toPoint().x, 0.01);
        // With a POI selected, moving the centre makes the minicard show a distance in metres.
        Launch.tapPoi(activity, "p4");
        map(activity).setCenter(new GeoPoint(-677300, 4870500));
        settle();
        assertTrue(Launch.texts(activity.findViewById(R.id.minicardView)).matches("(?s).*\\d+ m.*"));
    }

    @Test
    public void refusedPermissionOffersTheAppSettings() {
        MainActivity activity = startInMode("GPS");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Request code 1 with result -1, which is PackageManager.PERMISSION_DENIED, stands for the
        // user refusing.
        fragment(activity, "GuideFragment").onRequestPermissionsResult(1,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        confirmAlert(activity.getString(R.string.view_04_alert_gps_permission));
        // Confirming the alert opens this app's details page in system settings, and GPS stays
        // off.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(activity.findViewById(R.id.btnGPS).isSelected());
    }

    @Test
    public void locationTurnedOffKeepsTheListOpenAndOffersSystemSettings() {
        // Location is off before launch: choosing GPS shows the disabled alert while the list
        // stays open.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        MainActivity activity = startInMode("GPS");
        assertNotNull(fragment(activity, "GPSFragment"));
        confirmAlert(activity.getString(R.string.view_04_alert_gps_disabled));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void realFixesEndTheWaitAndMoveTheMarkerSmoothly() {
        grant();
        MainActivity activity = startInMode("GPS");
        assertTrue(activity.findViewById(R.id.btnGPS).isSelected());
        // Until the first fix arrives, the waiting indicator shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waitingGPSView).getVisibility());
        fix(-6.0880, 40.0300);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.waitingGPSView).getVisibility());
        assertEquals(-6.0880, follower(activity).getLocation().longitude, 1e-9);
        // Each update moves the follower three quarters of the way toward the latest fix: -6.0880
        // + 0.75 × 0.0020 = -6.0865.
        fix(-6.0860, 40.0300);
        assertEquals(-6.0865, follower(activity).getLocation().longitude, 1e-9);
        // A map update with no new fix takes another step toward -6.0860: -6.0865 + 0.75 × 0.0005
        // = -6.086125.
        map(activity).setCenter(new GeoPoint(-677300, 4870500));
        settle();
        assertEquals(-6.086125, follower(activity).getLocation().longitude, 1e-9);
        Object gpsLayer = ReflectionHelpers.getField(fragment(activity, "GuideFragment"), "gpsLayer");
        // The GPS marker layer sits at the follower's smoothed position.
        assertEquals(follower(activity).getLocation().toPoint().x, ((mapitems.MapLayer) gpsLayer).getPosition().x, 0.01);
    }

    @Test
    public void withoutTheSimulatedSettingTheButtonTogglesRealGps() {
        grant();
        MainActivity activity = Launch.start();
        // With gpsSimulated false, the button skips the option list and toggles real GPS on and
        // off.
        ReflectionHelpers.setField(fragment(activity, "GuideFragment"), "gpsSimulated", false);
        click(activity, R.id.btnGPS);
        assertNull(fragment(activity, "GPSFragment"));
        assertTrue(activity.findViewById(R.id.btnGPS).isSelected());
        click(activity, R.id.btnGPS);
        assertFalse(activity.findViewById(R.id.btnGPS).isSelected());
    }

    @Test
    public void followPinsTheCentreAndTurnsMapAndNeedleWithTheCompass() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Adds a rotation-vector sensor before launch so follow mode has one to listen to.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        MainActivity activity = startInMode("Simulated");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFollow).getVisibility());
        click(activity, R.id.btnFollow);
        // The quaternion (0, 0, sin 45°, cos 45°) is a 90° turn about the vertical axis; in follow
        // mode the map turns by -π/2 and the north needle stays at 0.
        float half = (float) Math.sqrt(0.5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, half, half}).setTimestamp(1).build());
        settle();
        assertEquals(-Math.PI / 2, map(activity).getMapRotation(), 1e-3);
        assertEquals(0f, activity.findViewById(R.id.northImage).getRotation(), 0.1f);
        // Leaving follow resets the map rotation, and the needle shows the heading instead, at
        // -90°.
        click(activity, R.id.btnFollow);
        assertEquals(0, map(activity).getMapRotation(), 1e-9);
        assertEquals(-90f, activity.findViewById(R.id.northImage).getRotation(), 0.1f);
    }

    @Test
    public void followStaysHiddenWithoutTheOptionBitOrWithAFixOutsideTheMap() throws Exception {
        grant();
        File guide = new File(RuntimeEnvironment.getApplication().getFilesDir(), "guides/1/guide.json");
        guide.getParentFile().mkdirs();
        String json = new String(Files.readAllBytes(new File("src/main/assets/guides/1/guide.json").toPath()), StandardCharsets.UTF_8);
        // A copy of the guide JSON, with 139264 replaced by 8192, is written under the app's files
        // folder; with it, simulated mode hides the follow button.
        Files.write(guide.toPath(), json.replace("139264", "8192").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startInMode("Simulated");
        assertEquals(View.GONE, activity.findViewById(R.id.btnFollow).getVisibility());
        click(activity, R.id.btnGPS);
        pickRow(activity, "GPSFragment", "GPS");
        // A real fix at -6.0880, 40.0300 shows the follow button; a fix at -3.7038, 40.4168 hides
        // it again.
        fix(-6.0880, 40.0300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFollow).getVisibility());
        fix(-3.7038, 40.4168);
        assertEquals(View.GONE, activity.findViewById(R.id.btnFollow).getVisibility());
    }
}
