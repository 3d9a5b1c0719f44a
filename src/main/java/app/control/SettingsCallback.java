package app.control;

/**
 * Takes the merged settings that SettingsClient fetched, as JSON text.
 */
public interface SettingsCallback {
    void onSettingsReceived(String json);
}
