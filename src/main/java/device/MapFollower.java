/*
 * Tracks the user's location and heading and sends them to every registered MapFollowerListener.
 * The location comes either from GPS readings, which set a target that the reported location eases
 * toward through refresh, or from a simulated location that replaces GPS until it is cleared.
 * updateSources re-registers GPS and the rotation sensor after each change to the listeners, the
 * pause state or compass use, so they run only while someone listens. refresh moves one step per
 * call, whether it comes from a new reading or from a caller polling needsRefresh. release stops
 * all sources.
 */
package device;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import common.ViewHelper;

import geo.GeoLocation;

/** The user's position (GPS or simulated) and heading (rotation sensor). */
public class MapFollower implements LocationListener, SensorEventListener {
    private final Context context;
    private final LocationManager locationManager;
    private final SensorManager sensorManager;
    /**
     * Iteration works on a snapshot, so a listener may remove itself during a callback.
     */
    private final CopyOnWriteArrayList<MapFollowerListener> listeners = new CopyOnWriteArrayList<>();
    private final float[] matrix = new float[9];
    private final float[] orientation = new float[3];
    private boolean paused;
    private boolean useCompass;
    /**
     * Defaults to 0, so each refresh jumps straight to the target.
     */
    private float smoothing;
    // The reported position (null = none) and the fix it moves towards.
    private GeoLocation location;
    private GeoLocation target;
    private GeoLocation simulated;
    /**
     * In metres, taken from Location.getAccuracy, or given by setInitialLocation.
     */
    private float accuracy;

    public MapFollower(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = this.context.getSystemService(LocationManager.class);
        this.sensorManager = this.context.getSystemService(SensorManager.class);
    }

    /** Flags ignored: all callbacks go to all. Tells the current state at once. */
    public void addListener(MapFollowerListener listener, int flags) {
        this.listeners.addIfAbsent(listener);
        this.updateSources();
        // With changed true, the new listener gets onFollowChanged and then onFollowUpdate if a
        // position exists.
        this.report(listener, true);
    }

    public void removeListener(MapFollowerListener listener) {
        this.listeners.remove(listener);
        this.updateSources();
    }

    public void setUseCompass(boolean useCompass) {
        this.useCompass = useCompass;
        this.updateSources();
    }

    /** Each refresh moves (1 - smoothing) of the way to the latest fix. */
    public void setSmoothing(float smoothing) {
        this.smoothing = smoothing;
    }

    /** A starting position; it holds like a simulated location. */
    public void setInitialLocation(GeoLocation initial, float accuracy) {
        this.accuracy = accuracy;
        // Clearing the simulated location first makes setSimulatedLocation treat this as a change,
        // so listeners get onFollowChanged.
        this.simulated = null;
        this.setSimulatedLocation(initial);
    }

    /** Non-null: replaces GPS, reported at once. Null: back to GPS. */
    public void setSimulatedLocation(GeoLocation simulated) {
        // True when switching into or out of simulation, or when it stays null. Moving an existing
        // simulated location only sends an update.
        boolean changed = this.simulated == null || simulated == null;
        // location and target become one instance, so needsRefresh is false and no easing runs.
        this.simulated = this.location = this.target = simulated;
        this.notifyListeners(changed);
    }

    public GeoLocation getLocation() {
        return this.location;
    }

    public boolean needsRefresh() {
        // Compares by identity; refresh sets location to the target object itself only once it
        // snaps.
        return this.location != this.target;
    }

    public void refresh() {
        // Without a position there is nothing to ease; location and target are set together, so
        // both are null here.
        if (this.location == null) {
            return;
        }
        // Example: smoothing 0.8, target longitude 10, current 0: the gap left is 8, the new
        // longitude is 2, and the next call gives 10 - 6.4 = 3.6.
        double leftLongitude = (this.target.longitude - this.location.longitude) * this.smoothing;
        double leftLatitude = (this.target.latitude - this.location.latitude) * this.smoothing;
        // Once the remaining gap falls under 1e-9 degrees, the location snaps to the target, which
        // ends needsRefresh.
        if (Math.abs(leftLongitude) + Math.abs(leftLatitude) < 1e-9) {
            this.location = this.target;
        } else {
            this.location = new GeoLocation(this.target.longitude - leftLongitude, this.target.latitude - leftLatitude);
        }
        this.notifyListeners(false);
    }

    public void pause() {
        this.paused = true;
        this.updateSources();
        for (MapFollowerListener listener : this.listeners) {
            // Sent after GPS and the sensor are unregistered.
            listener.onFollowStopped(this);
        }
    }

    public void resume() {
        this.paused = false;
        this.updateSources();
    }

    public void release() {
        this.listeners.clear();
        // With the list empty, updateSources only unregisters. Adding a listener later starts the
        // sources again.
        this.updateSources();
    }

    // A GPS fix: the first jumps, a later one moves one step.
    @Override
    public void onLocationChanged(Location fix) {
        if (this.simulated != null) {
            // While a simulated location is set, GPS readings are ignored and the accuracy stays
            // unchanged.
            return;
        }
        this.accuracy = fix.getAccuracy();
        this.target = new GeoLocation(fix.getLongitude(), fix.getLatitude());
        // The first reading jumps straight to the target and reports a change, so listeners learn
        // that a position now exists.
        if (this.location == null) {
            this.location = this.target;
            this.notifyListeners(true);
        } else {
            this.refresh();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector becomes a rotation matrix and then orientation angles;
        // orientation[0] is the azimuth in radians.
        SensorManager.getRotationMatrixFromVector(this.matrix, event.values);
        SensorManager.getOrientation(this.matrix, this.orientation);
        for (MapFollowerListener listener : this.listeners) {
            listener.onRotationChanged(this, this.orientation[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // GPS and sensor run while listened to and not paused.
    private void updateSources() {
        // Removing first means repeated calls never register twice.
        this.locationManager.removeUpdates(this);
        this.sensorManager.unregisterListener(this);
        if (this.paused || this.listeners.isEmpty()) {
            return;
        }
        if (ViewHelper.hasPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                // Asks for readings at most once a second with no minimum distance, delivered on
                // the main thread. Without permission, or on SecurityException, no GPS readings
                // arrive.
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                // No GPS.
            }
        }
        Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor runs only when compass use is on and the device has a rotation vector sensor.
        if (this.useCompass && sensor != null) {
            this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void report(MapFollowerListener listener, boolean changed) {
        if (changed) {
            // Location is available with a simulated location or an enabled GPS provider. The last
            // argument says whether a position is known yet.
            boolean available = this.simulated != null || this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            listener.onFollowChanged(this, available, this.location != null);
        }
        if (this.location != null) {
            listener.onFollowUpdate(this, this.location, this.accuracy);
        }
    }

    private void notifyListeners(boolean changed) {
        for (MapFollowerListener listener : this.listeners) {
            this.report(listener, changed);
        }
    }
}
