package app.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text values by key in one SharedPreferences file, each stored under its key's code.
 */
public final class Preferences<K extends CodeProvider> {
    private final SharedPreferences prefs;

    public Preferences(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(K key) {
        return prefs.getString(String.valueOf(key.getCode()), null);
    }

    public void set(K key, String value) {
        prefs.edit().putString(String.valueOf(key.getCode()), value).apply();
    }

    // Puts the key back to the given default; null removes it.
    public <T> void reset(K key, T defaultValue, Class<T> type) {
        if (defaultValue == null) {
            prefs.edit().remove(String.valueOf(key.getCode())).apply();
        } else {
            set(key, type.cast(defaultValue).toString());
        }
    }
}
