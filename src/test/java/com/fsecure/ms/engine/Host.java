package com.fsecure.ms.engine;

import android.app.Application;
import android.app.Instrumentation;

import com.fsecure.ms.settings.ApplicationSettings;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import app.control.SettingsStore;
import standin.LocalServer;

/**
 * The host's part: the stand-in server with the app's settings pointed at it, and a new start of
 * the app, as Android does for a new process, with the settings an earlier run left.
 */
public final class Host {

    private Host() {
    }

    public static LocalServer server() throws Exception {
        LocalServer server = new LocalServer(0);
        server.settingsFile = Paths.get("src/test/resources/standin/settings.json");
        SettingsStore settings = ApplicationSettings.getInstance();
        settings.put(ApplicationSettings.Key.UPSTREAM_URL, server.url("/collector"));
        settings.put(ApplicationSettings.Key.SETTINGS_URL, server.url("/"));
        settings.put(ApplicationSettings.Key.TOKEN_URL, server.url("/token"));
        return server;
    }

    public static Application restart() throws Exception {
        Application first = RuntimeEnvironment.getApplication();
        Application app = Instrumentation.newApplication(
                Class.forName(first.getApplicationInfo().className), first.getBaseContext());
        app.onCreate();
        return app;
    }
}
