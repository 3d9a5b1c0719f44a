package com.fsecure.ms.engine;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.fsecure.ms.cosmos.CosmosValuesDispatcher;
import com.fsecure.ms.settings.ApplicationSettings;

import app.control.AppCore;
import app.control.Config;
import app.control.CrashReporter;
import app.control.NotificationHelper;
import app.control.UpstreamApi;

public class MobileSecurityApplication extends Application {
    private static final String TAG = "MobileSecurityApplication";

    private static MobileSecurityApplication instance;
    // The instance whose start has run; Android makes one per process.
    private static MobileSecurityApplication started;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ensureStarted();
    }

    /**
     * Runs the app's start once. A call made from inside the start returns at once, since the
     * start counts as run from its first line.
     */
    public static synchronized void ensureStarted() {
        if (started == instance) {
            return;
        }
        started = instance;
        Log.i(TAG, "started " + instance.getPackageName());

        CrashReporter.install(instance);
        AppCore.init(instance);
        new NotificationHelper(instance);

        UpstreamApi.initialize(instance);
        Config config = new Config();
        config.url = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.UPSTREAM_URL);
        UpstreamApi.updateConfig(config);
        UpstreamApi.sendLaunch();
        Log.i(TAG, "analytics to " + config.url);

        CosmosValuesDispatcher.fetchOnStart(instance);
    }
}
