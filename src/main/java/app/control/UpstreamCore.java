/*
 * Holds the analytics state that tasks share: context, config, queue and the user info last handed
 * on. trackEvent builds an event JSON with optional tags and extra and passes it to sendEvent.
 * sendEvent adds the user and enqueues the event on the single executor thread, so any task
 * submitted earlier to that executor has already run.
 */
package app.control;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics module's state. Its tasks run on one thread, in the order they were given.
 */
final class UpstreamCore {
    Context context;
    Storage storage;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Config config = new Config();
    final UserInfo userInfo = new UserInfo();
    boolean consent;
    UpstreamQueue queue;
    // The user info that UserTask last handed on; it goes into the events that follow.
    JSONObject user;

    /**
     * Fills what the config lacks from the app: its package name and its version name.
     */
    final class InitTask implements Runnable {
        private final UpstreamCore core;

        InitTask(UpstreamCore core) {
            this.core = core;
        }

        @Override
        public void run() {
            // Only missing values are filled, so values already set in the config are kept.
            if (core.config.appId == null) {
                core.config.appId = core.context.getPackageName();
            }
            if (core.config.version == null) {
                try {
                    core.config.version = core.context.getPackageManager()
                            .getPackageInfo(core.context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // Without the package info the version stays null and the task carries on.
                    UpstreamLog.error("Upstream.UpstreamCore", e.toString());
                }
            }
        }
    }

    void trackEvent(String event, HashMap<String, String> tags, HashMap<String, String> extra) {
        JSONObject json = UpstreamApi.buildEvent(event, null, false);
        try {
            if (tags != null) {
                json.put("tags", new JSONObject(tags));
            }
            if (extra != null) {
                json.put("extra", new JSONObject(extra));
            }
        } catch (JSONException e) {
            // A failed put leaves out that member, but the event is still sent.
            UpstreamLog.error("Upstream.UpstreamCore", e.toString());
        }
        sendEvent(json);
    }

    void sendEvent(final JSONObject json) {
        executor.submit(new Runnable() { @Override public void run() {
            try {
                // user is read when this task runs, not when sendEvent was called, so the event
                // gets whatever user was last set on this thread before it.
                if (user != null) {
                    json.put("user", user);
                }
            } catch (JSONException e) {
                UpstreamLog.error("Upstream.UpstreamCore", e.toString());
            }
            // queue must have been set before this task runs.
            queue.enqueue(json);
        }});
    }
}
