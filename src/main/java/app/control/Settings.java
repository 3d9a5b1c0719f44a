/*
 * Keeps the engine's settings in one private SharedPreferences file, with a map copy that every
 * getter reads instead of the file. Each put commits synchronously and only updates the map when
 * the commit succeeds. remove follows the same order, so a failed write leaves the map as it was.
 * getInstance builds a new instance whenever the application context differs from the one held.
 */
package app.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.fsecure.ufo.SettingException;

import java.util.HashMap;
import java.util.Map;

/**
 * The scanning engine's settings. cache mirrors prefs: it is filled from them and follows each
 * commit that succeeds.
 */
public final class Settings {
    private static Settings instance;

    private final Context context;
    public final SharedPreferences prefs;
    public final Map<String, Object> cache;

    private Settings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("ultralight_settings", Context.MODE_PRIVATE);
        // The copy is taken only once. Writes made straight through the public prefs field never
        // reach the cache.
        cache = new HashMap<>(prefs.getAll());
    }

    // One per application: a service built in a new application reads its preferences afresh.
    public static synchronized Settings getInstance() {
        Context context = ScanService.getContext().getApplicationContext();
        // The contexts are compared by identity, so only a different application object reloads
        // the settings.
        if (instance == null || instance.context != context) {
            instance = new Settings(context);
        }
        return instance;
    }

    public boolean putInt(String key, int value) {
        return commit(key, value, prefs.edit().putInt(key, value));
    }

    public boolean putLong(String key, long value) {
        return commit(key, value, prefs.edit().putLong(key, value));
    }

    public boolean putBoolean(String key, boolean value) {
        return commit(key, value, prefs.edit().putBoolean(key, value));
    }

    public boolean putString(String key, String value) {
        return commit(key, value, prefs.edit().putString(key, value));
    }

    private boolean commit(String key, Object value, SharedPreferences.Editor editor) {
        // Only a successful commit updates the cache, so a failed commit leaves the old value
        // readable.
        boolean committed = editor.commit();
        if (committed) {
            cacheValue(key, value);
        }
        return committed;
    }

    public synchronized void cacheValue(String key, Object value) {
        cache.put(key, value);
    }

    public synchronized String getString(String key) {
        Object value = cache.get(key);
        // A missing key gives "" rather than null. Other types are turned into text; for example,
        // an Integer 5 reads as "5".
        return value == null ? "" : String.valueOf(value);
    }

    public synchronized int getInt(String key) {
        Object value = cache.get(key);
        // Only Integer values are returned. A value stored with putLong, or a missing key, reads
        // as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public synchronized boolean remove(String key) {
        if (!cache.containsKey(key)) {
            // An unknown key throws rather than returning false. A false result from remove means
            // the commit failed.
            throw new SettingException("No setting " + key);
        }
        boolean committed = prefs.edit().remove(key).commit();
        if (committed) {
            cache.remove(key);
        }
        return committed;
    }
}
