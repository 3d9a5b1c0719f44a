package com.fsecure.ms.settings;

import app.control.SettingsStore;

/**
 * The app's own settings, kept in its "application_settings" preferences.
 */
public final class ApplicationSettings extends SettingsStore {

    public enum Key {
        SAFE_ACTIVATION_CODE,
        UI_LAUNCHED_ON_EXPIRATION_COUNT,
        HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING,
        // where the analytics events are posted; unset, they wait in the queue
        UPSTREAM_URL,
        // the settings service; unset, the start fetches no settings
        SETTINGS_URL,
        TOKEN_URL,
        // this install's id at the settings service
        CLIENT_UUID,
        ACTIVATED,
        // milliseconds since the epoch
        SUBSCRIPTION_EXPIRY_DATE
    }

    private static final ApplicationSettings INSTANCE = new ApplicationSettings();

    private ApplicationSettings() {
        super("application_settings");
    }

    public static SettingsStore getInstance() {
        return INSTANCE;
    }
}
