/*
 * Receives connection-state changes and settings updates carrying position strings.
 */
package app.control;

public interface SyncListener {
    void onStateChanged(boolean connected);

    void onSettingsUpdated(String latitude, String longitude, String accuracy, String timestamp);
}
