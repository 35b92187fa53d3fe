/*
 * Loads key-value settings from the app's assets on each initialize call and answers typed lookups
 * with caller-given defaults.
 */
package settings;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app settings from assets/settings.properties.
 */
public class AppSettings {
    private static AppSettings instance;

    private final Properties properties = new Properties();

    private AppSettings(Context context) {
        try (InputStream in = context.getAssets().open("settings.properties")) {
            this.properties.load(in);
        } catch (IOException ex) {
            // A missing or unreadable file leaves the properties empty, so every lookup returns
            // its default.
            Log.w("AppSettings", "no settings.properties", ex);
        }
    }

    public static synchronized void initialize(Context context) {
        // Each call replaces the instance and reloads the file.
        instance = new AppSettings(context);
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public String getString(String key, String def) {
        String value = this.properties.getProperty(key);
        return value != null ? value.trim() : def;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = this.properties.getProperty(key);
        // Blank values give the default; any text other than a case-insensitive "true" gives
        // false, e.g. "yes".
        return value != null && !value.trim().isEmpty() ? Boolean.parseBoolean(value.trim()) : def;
    }
}
