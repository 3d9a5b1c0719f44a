package app.control;

import android.content.SharedPreferences;

import com.fsecure.ms.engine.MobileSecurityApplication;
import com.fsecure.ms.settings.ApplicationSettings;

/**
 * Typed values by key over the app's SharedPreferences. An unset key reads as null, 0 or false.
 */
public class SettingsStore {
    public final ValueConverter valueConverter = new ValueConverter();
    private final String name;

    protected SettingsStore(String name) {
        this.name = name;
    }

    // Looked up on each call: Android keeps one SharedPreferences per name and context.
    private SharedPreferences prefs() {
        return MobileSecurityApplication.getAppContext().getSharedPreferences(name, 0);
    }

    public String getString(ApplicationSettings.Key key) {
        return prefs().getString(key.name(), null);
    }

    public int getInt(ApplicationSettings.Key key) {
        return prefs().getInt(key.name(), 0);
    }

    public long getLong(ApplicationSettings.Key key) {
        return prefs().getLong(key.name(), 0L);
    }

    public boolean getBoolean(ApplicationSettings.Key key) {
        return prefs().getBoolean(key.name(), false);
    }

    // The value's own type chooses how it is kept; anything else is kept as its text.
    public void put(ApplicationSettings.Key key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Integer) {
            editor.putInt(key.name(), (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key.name(), (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key.name(), (Boolean) value);
        } else {
            editor.putString(key.name(), String.valueOf(value));
        }
        editor.apply();
    }

    public static final class ValueConverter {
        /**
         * Turns a value into the given type, by its text, so put keeps it as that type.
         */
        public Object convert(Object value, Class<?> type) {
            String text = String.valueOf(value);
            return type == int.class || type == Integer.class ? Integer.valueOf(text) : text;
        }
    }
}
