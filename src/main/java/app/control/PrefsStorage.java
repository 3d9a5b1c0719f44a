/*
 * Implements Storage over the private "upstream" SharedPreferences file, passing keys and defaults
 * straight through.
 */
package app.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage in the app's "upstream" preferences.
 */
final class PrefsStorage implements Storage {
    private final SharedPreferences prefs;

    PrefsStorage(Context context) {
        prefs = context.getSharedPreferences("upstream", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        // apply() returns before the disk write, but later reads see the new value at once.
        prefs.edit().putString(key, value).apply();
    }
}
