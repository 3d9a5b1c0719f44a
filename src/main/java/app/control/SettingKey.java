package app.control;

/**
 * The app-control settings kept by key.
 */
public enum SettingKey {
    HAS_APP_CONTROL_CONSENT,
    BLOCK_NEW_APPS,
    REMOTE_APP_CONTROL_ENABLED,
    FINDER_ENABLED
}
