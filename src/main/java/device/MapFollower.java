package device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import geo.GeoLocation;

/**
 * The user's position (GPS or simulated) and heading (rotation-vector sensor) for the map.
 * Listener flags: 1 position, 2 heading. All callbacks run on the main thread.
 */
public class MapFollower {
    public static final int FLAG_POSITION = 1;
    public static final int FLAG_HEADING = 2;
    private static final double EPSILON = 1e-9;

    private final Context context;
    private final LocationManager locationManager;
    private final SensorManager sensorManager;
    private final Map<MapFollowerListener, Integer> listeners = new LinkedHashMap<>();
    private boolean paused;
    private boolean useCompass;
    private boolean gpsRunning;
    private boolean sensorRunning;
    private float smoothing;
    // location is the reported position, target the latest fix it moves towards.
    private GeoLocation location;
    private GeoLocation target;
    private GeoLocation simulated;
    private float accuracy;
    private boolean located;
    private float heading = Float.NaN;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            MapFollower.this.onGpsFix(fix);
        }

        @Override
        public void onProviderEnabled(String provider) {
            MapFollower.this.notifyChanged();
        }

        @Override
        public void onProviderDisabled(String provider) {
            MapFollower.this.notifyChanged();
        }

        // Abstract before API 30.
        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {
        private final float[] matrix = new float[9];
        private final float[] orientation = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            if (values == null || values.length < 3) {
                return;
            }
            if (values.length > 4) {
                float[] head = new float[4];
                System.arraycopy(values, 0, head, 0, 4);
                values = head;
            }
            SensorManager.getRotationMatrixFromVector(this.matrix, values);
            SensorManager.getOrientation(this.matrix, this.orientation);
            MapFollower.this.onHeading(this.orientation[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MapFollower(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Registers (or re-flags) a listener and tells it the current state at once. */
    public void addListener(MapFollowerListener listener, int flags) {
        if (listener == null) {
            return;
        }
        this.listeners.put(listener, flags);
        this.updateSources();
        if ((flags & FLAG_POSITION) != 0) {
            listener.onFollowChanged(this, this.isAvailable(), this.located);
            if (this.located) {
                listener.onFollowUpdate(this, this.location, this.accuracy);
            }
        }
    }

    public void removeListener(MapFollowerListener listener) {
        this.listeners.remove(listener);
        this.updateSources();
    }

    public void setUseCompass(boolean useCompass) {
        this.useCompass = useCompass;
        this.updateSources();
    }

    /** 0 = report every position as is; f in (0,1) = each refresh covers (1 - f) of the remaining way. */
    public void setSmoothing(float smoothing) {
        this.smoothing = Math.max(0.0F, Math.min(smoothing, 1.0F));
    }

    /**
     * A starting position that is not a real fix (GuideMapFragment passes accuracy -9999 in
     * simulated mode). Like a simulated location it holds until setSimulatedLocation(null).
     */
    public void setInitialLocation(GeoLocation initial, float accuracy) {
        if (initial == null) {
            return;
        }
        this.simulated = new GeoLocation(initial.longitude, initial.latitude);
        this.location = this.target = this.simulated;
        this.accuracy = accuracy;
        this.located = true;
        this.notifyChanged();
        this.notifyUpdate();
    }

    /** Non-null: replaces GPS and is reported at once. Null: back to GPS, not located until the next fix. */
    public void setSimulatedLocation(GeoLocation simulatedLocation) {
        if (simulatedLocation != null) {
            boolean changed = !this.located || this.simulated == null && !this.isAvailable();
            this.simulated = new GeoLocation(simulatedLocation.longitude, simulatedLocation.latitude);
            this.location = this.target = this.simulated;
            this.located = true;
            if (changed) {
                this.notifyChanged();
            }
            this.notifyUpdate();
        } else {
            this.simulated = null;
            this.located = false;
            this.notifyChanged();
        }
    }

    /** The reported position, or null when none is known. */
    public GeoLocation getLocation() {
        return this.located ? this.location : null;
    }

    /** The reported position has not reached the latest fix yet. */
    public boolean needsRefresh() {
        return this.located && this.location != null && this.target != null
                && (Math.abs(this.target.longitude - this.location.longitude) > EPSILON
                || Math.abs(this.target.latitude - this.location.latitude) > EPSILON);
    }

    /** Moves the reported position one smoothing step towards the latest fix and reports it. */
    public void refresh() {
        if (!this.located || this.location == null || this.target == null) {
            return;
        }
        if (this.smoothing <= 0.0F) {
            this.location = this.target;
        } else {
            double step = 1.0D - this.smoothing;
            double longitude = this.location.longitude + (this.target.longitude - this.location.longitude) * step;
            double latitude = this.location.latitude + (this.target.latitude - this.location.latitude) * step;
            if (Math.abs(this.target.longitude - longitude) <= EPSILON && Math.abs(this.target.latitude - latitude) <= EPSILON) {
                this.location = this.target;
            } else {
                this.location = new GeoLocation(longitude, latitude);
            }
        }
        this.notifyUpdate();
    }

    /** Stops GPS and sensor updates, then tells the listeners. */
    public void pause() {
        this.paused = true;
        this.updateSources();
        for (MapFollowerListener listener : new ArrayList<>(this.listeners.keySet())) {
            listener.onFollowStopped(this);
        }
    }

    public void resume() {
        this.paused = false;
        this.updateSources();
    }

    /** Stops everything and drops the listeners. */
    public void release() {
        this.listeners.clear();
        this.updateSources();
    }

    private void onGpsFix(Location fix) {
        if (fix == null || this.simulated != null) {
            return;
        }
        GeoLocation point = new GeoLocation(fix.getLongitude(), fix.getLatitude());
        this.accuracy = fix.hasAccuracy() ? fix.getAccuracy() : 0.0F;
        this.target = point;
        if (!this.located || this.location == null) {
            this.location = point;
            this.located = true;
            this.notifyChanged();
            this.notifyUpdate();
        } else {
            this.refresh();
        }
    }

    private void onHeading(float azimuth) {
        if (azimuth == this.heading) {
            return;
        }
        this.heading = azimuth;
        for (Map.Entry<MapFollowerListener, Integer> entry : this.snapshot()) {
            if ((entry.getValue() & FLAG_HEADING) != 0) {
                entry.getKey().onRotationChanged(this, azimuth);
            }
        }
    }

    private boolean isAvailable() {
        if (this.simulated != null) {
            return true;
        }
        if (this.locationManager == null) {
            return false;
        }
        try {
            return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Starts or stops GPS and sensor updates to match paused / listeners / compass.
    private void updateSources() {
        boolean wanted = !this.paused && !this.listeners.isEmpty();
        if (wanted && !this.gpsRunning) {
            this.startGps();
        } else if (!wanted && this.gpsRunning) {
            this.locationManager.removeUpdates(this.gpsListener);
            this.gpsRunning = false;
        }
        boolean sensorWanted = wanted && this.useCompass;
        if (sensorWanted && !this.sensorRunning) {
            Sensor sensor = this.sensorManager == null ? null : this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor != null) {
                this.sensorRunning = this.sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        } else if (!sensorWanted && this.sensorRunning) {
            this.sensorManager.unregisterListener(this.sensorListener);
            this.sensorRunning = false;
        }
    }

    private void startGps() {
        if (this.locationManager == null
                || this.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, this.gpsListener, Looper.getMainLooper());
            this.gpsRunning = true;
        } catch (SecurityException | IllegalArgumentException e) {
            this.gpsRunning = false;
        }
    }

    private void notifyChanged() {
        boolean available = this.isAvailable();
        for (Map.Entry<MapFollowerListener, Integer> entry : this.snapshot()) {
            if ((entry.getValue() & FLAG_POSITION) != 0) {
                entry.getKey().onFollowChanged(this, available, this.located);
            }
        }
    }

    private void notifyUpdate() {
        GeoLocation current = this.location;
        for (Map.Entry<MapFollowerListener, Integer> entry : this.snapshot()) {
            if ((entry.getValue() & FLAG_POSITION) != 0) {
                entry.getKey().onFollowUpdate(this, current, this.accuracy);
            }
        }
    }

    private List<Map.Entry<MapFollowerListener, Integer>> snapshot() {
        return new ArrayList<>(this.listeners.entrySet());
    }
}
