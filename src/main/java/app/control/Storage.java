package app.control;

/**
 * Where the analytics queue keeps its state between runs.
 */
interface Storage {
    String getString(String key, String defaultValue);

    void putString(String key, String value);
}
