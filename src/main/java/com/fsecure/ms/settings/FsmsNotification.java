package com.fsecure.ms.settings;

/**
 * The kinds of notification that the app's settings can switch.
 */
public enum FsmsNotification {
    SHOW_BROWSER_ENFORCEMENT_NOTIFICATION,
    SHOW_IN_APP_PUSH_NOTIFICATION,
    SHOW_WIFI_WARN_NOTIFICATION,
    SHOW_TRUSTED_BANKING_SITE_NOTIFICATION,
    SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION
}
