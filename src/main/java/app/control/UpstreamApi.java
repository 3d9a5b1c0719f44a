/*
 * Exposes the Upstream module through static methods that all act on one shared UpstreamCore.
 * Setters change fields on that core and submit a task to its executor, while the send methods
 * build an event with buildEvent, add their payload and hand it to state.sendEvent. initialize
 * sets the storage and context, then submits InitTask before StorageInitTask. The force_send flag
 * written by buildEvent is what UpstreamQueue.enqueue checks to keep an event while product
 * improvement consent is off.
 */
package app.control;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Static accessor API for the Upstream module.
public final class UpstreamApi {

    static final UpstreamCore state = new UpstreamCore();

    /**
     * Chosen once: the first initialize creates a PrefsStorage, and later calls reuse it.
     */
    private static Storage storage = null;

    public static void initialize(Context context) {
        if (storage == null) {
            // Use preferences storage by default
            storage = new PrefsStorage(context);
        }

        // Runs only when the core has no context yet or the caller passes null. For example, a
        // second call with a non-null context after a successful one does nothing, while a call
        // with null resubmits both init tasks with the existing context.
        if (storage != null && (state.context == null || context == null)) {
            state.storage = storage;
            if (state.context == null) {
                state.context = context;
            }
            if (state.context != null) {
                state.executor.submit(state.new InitTask(state));
                state.executor.submit(new StorageInitTask(state, storage, context));
            }
        }
    }

    public static void trackEvent(String event, HashMap<String, String> tags,
                                  HashMap<String, String> extra) {
        state.trackEvent(event, tags, extra);
    }

    public static void setConsent(boolean consent) {
        state.consent = consent;
        state.executor.submit(new ConsentTask(state, state.consent));
    }

    /**
     * Copies only the non-null fields of newConfig into the current config, and the task then
     * receives that config; newConfig itself must not be null.
     */
    public static void updateConfig(Config newConfig) {
        Config config = state.config;

        if (newConfig.appId != null) {
            config.appId = newConfig.appId;
        }
        if (newConfig.apiKey != null) {
            config.apiKey = newConfig.apiKey;
        }
        if (newConfig.region != null) {
            config.region = newConfig.region;
        }
        if (newConfig.url != null) {
            config.url = newConfig.url;
        }
        if (newConfig.version != null) {
            config.version = newConfig.version;
        }

        state.executor.submit(new ConfigTask(state, state.context, state.config));
    }

    public static void setUserInfo(UserInfo newUserInfo) {
        UserInfo userInfo = state.userInfo;

        // A null argument clears the stored JSON, while a non-null one with null json keeps the
        // previous value.
        if (newUserInfo == null) {
            userInfo.json = null;
        } else {
            if (newUserInfo.json != null) {
                userInfo.json = newUserInfo.json;
            }
        }

        state.executor.submit(new UserTask(state, state.userInfo));
    }

    public static void sendAppEvent(AppEvent appEvent) {
        JSONObject eventJSON = null;
        if (appEvent != null) {
            eventJSON = appEvent.json;
        }

        // A null appEvent clears the queue's app data; the change only affects events enqueued
        // after this task runs on the executor.
        final JSONObject appEventJSON = eventJSON;

        state.executor.submit(new Runnable() { @Override public void run() {
            state.queue.setAppData(appEventJSON);
        }});
    }

    // Creates a JSON object for use when sending events through Upstream library
    static JSONObject buildEvent(String type, ErrorInfo error, boolean forceConsent) {
        JSONObject event = new JSONObject();

        try {
            event.put("type", type);
            if (error != null) {
                event.put("error", error.message);
            }
            if (forceConsent) {
                JSONObject forceConsentJSON = new JSONObject();
                forceConsentJSON.put("force_send", true);
                event.put("consent", forceConsentJSON);
            }
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamApi", e.toString());
            UpstreamLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }

        return event;
    }

    /**
     * Sets or replaces the parent's status with an object holding the status type's string form.
     */
    static void putStatus(JSONObject parent, SessionStatus.StatusType statusType) {
        try {
            JSONObject status = new JSONObject();
            status.put("type", statusType.toString());
            parent.put("status", status);
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamApi", e.toString());
            UpstreamLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }

    public static void sendLaunch() {
        JSONObject launch = UpstreamApi.buildEvent("launch", null, true);
        state.sendEvent(launch);
    }

    /**
     * The event is sent even when adding the marketing data fails, unlike the user interaction and
     * metric methods, which send only from inside their try block.
     */
    public static void sendMarketing(AppEvent.MarketingInfo info) {
        JSONObject event = UpstreamApi.buildEvent("marketing", null, true);
        try {
            event.put("marketing", info.data);
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamApi", e.toString());
            UpstreamLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }

        state.sendEvent(event);
    }

    public static void sendUserInteraction(final String type, final String viewId, final String elementId,
                                           final JSONObject context, final boolean hasConsent)
    {
        // hasConsent becomes the force flag; when it is false no consent object is added, so the
        // queue drops the event while product improvement consent is off.
        JSONObject event = UpstreamApi.buildEvent("user_interaction", null, hasConsent);
        JSONObject obj = new JSONObject();
        try {
            if (context != null)
                obj.put("context", context);
            obj.put("type", type);
            obj.put("view_id", viewId);
            obj.put("element_id", elementId);
            event.put("user_interaction", obj);
            state.sendEvent(event);
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamApi", e.toString());
            UpstreamLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }

    /**
     * Both lists must be non-null; empty lists still send an event with empty counter and gauge
     * arrays.
     */
    public static void sendMetrics(List<Metric.Counter> counters, List<Metric.Gauge> gauges) {
        JSONObject event = UpstreamApi.buildEvent("metric", null, true);
        JSONObject metric = new JSONObject();
        JSONArray counterJSONArray = new JSONArray();
        for (Metric.Counter counter : counters) {
            counterJSONArray.put(counter.toJson());
        }

        JSONArray gaugeJSONArray = new JSONArray();
        for (Metric.Gauge gauge : gauges) {
            gaugeJSONArray.put(gauge.toJson());
        }

        try {
            metric.put("counter", counterJSONArray);
            metric.put("gauge", gaugeJSONArray);
            event.put("metric", metric);
            state.sendEvent(event);
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamApi", e.toString());
            UpstreamLog.error("Upstream.UpstreamApi", Log.getStackTraceString(e));
        }
    }

    // Forces an attempt at posting the queued events
    public static void flush() {
        // Posts regardless of batch size, but the queue still needs an endpoint and no post
        // already scheduled.
        state.executor.submit(new Runnable() { @Override public void run() {
            state.queue.schedulePost(true);
        }});
    }
}
