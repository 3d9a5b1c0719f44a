/*
 * Builds the app-control store once per init call and hands it out through a process-wide
 * instance. instance returns null until init has run, and a second init replaces the earlier
 * instance.
 */
package app.control;

import android.content.Context;

/**
 * Hands out the app's parts; the app's start makes it.
 */
public final class AppCore {
    private static AppCore instance;

    private final AppControlSettings appControl;

    private AppCore(Context context) {
        appControl = new AppControlStore(context);
    }

    public static synchronized void init(Context context) {
        instance = new AppCore(context);
    }

    public static synchronized AppCore instance() {
        return instance;
    }

    public AppControlSettings appControl() {
        return appControl;
    }
}
