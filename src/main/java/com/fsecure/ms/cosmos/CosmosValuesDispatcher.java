/*
 * fetchOnStart reads the settings URL and builds a SettingsClient with the app's version name and
 * a "settings_client" preferences store. It then runs fetchSettings on a new thread, with a new
 * dispatcher as the callback. The client hands JSON text to onSettingsReceived, which parses it
 * once into CosmosMergedValues and gives it to each registered handler in turn, logging each
 * result.
 */
package com.fsecure.ms.cosmos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.fsecure.ms.settings.ApplicationSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.control.AuthSession;
import app.control.ConnectionFactory;
import app.control.CosmosAppControlHandler;
import app.control.EventLogger;
import app.control.Preferences;
import app.control.SettingsCallback;
import app.control.SettingsClient;

/**
 * Takes the merged settings that SettingsClient fetches to the parts of the app that apply them.
 */
public final class CosmosValuesDispatcher implements SettingsCallback {
    private static final String TAG = "CosmosValuesDispatcher";

    /**
     * Copy-on-write, so the loop in onSettingsReceived iterates a snapshot. Only
     * CosmosAppControlHandler is added here.
     */
    private final List<ICosmosValuesHandler> handlers = new CopyOnWriteArrayList<>();

    public CosmosValuesDispatcher() {
        handlers.add(new CosmosAppControlHandler());
    }

    @Override
    public void onSettingsReceived(String json) {
        try {
            // Text that is not a JSON object lands in the catch, and then no handler is called.
            CosmosMergedValues values = new CosmosMergedValues(new JSONObject(json));
            for (ICosmosValuesHandler handler : handlers) {
                // A false result is only logged, and the remaining handlers still run.
                Log.i(TAG, handler.getClass().getSimpleName() + " applied: " + handler.applyValues(values));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Settings are not JSON: " + e);
        }
    }

    /**
     * Fetches the settings once, off the main thread, when the settings service is set.
     */
    public static void fetchOnStart(Context context) {
        String url = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.SETTINGS_URL);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version rather than stopping the fetch.
            version = "";
        }
        SettingsClient client = new SettingsClient(url, new AuthSession(), new Preferences<>(context, "settings_client"),
                new ConnectionFactory(), version, new EventLogger());
        CosmosValuesDispatcher dispatcher = new CosmosValuesDispatcher();
        // The fetch runs once on this thread, and its result is only logged.
        new Thread(() -> Log.i(TAG, "settings fetched: " + client.fetchSettings(dispatcher, false)), "settings").start();
    }
}
