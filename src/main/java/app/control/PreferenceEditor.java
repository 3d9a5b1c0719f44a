/*
 * Declares edits on keyed string preferences and on whole named preference sets.
 */
package app.control;

public interface PreferenceEditor {
    void update(String key, String value);

    void add(String key, String value);

    void remove(String key);

    void put(String prefsName, String key);

    void clear(String prefsName);
}
