/*
 * Every public call goes through send, which tags the event with its numeric id and passes the
 * name, tags and extra to UpstreamApi.trackEvent.
 */
package com.fsecure.ms.tracking;

import org.json.JSONObject;

import java.util.HashMap;

import app.control.UpstreamApi;

/**
 * The app's tracking: each call becomes an analytics event tagged with its id.
 */
public final class TrackingHelper {
    private static final TrackingHelper INSTANCE = new TrackingHelper();

    private TrackingHelper() {
    }

    public static TrackingHelper getInstance() {
        return INSTANCE;
    }

    public void track(int id, JSONObject json) {
        HashMap<String, String> extra = new HashMap<>();
        // The whole JSON becomes one string under "payload", because extra holds only strings;
        // json must not be null.
        extra.put("payload", json.toString());
        send(id, "tracking", extra);
    }

    public void trackEvent(int id, String name) {
        // No extra map is passed, so the event carries only its id tag.
        send(id, name, null);
    }

    public void trackEventWithValue(int id, String name, String value) {
        HashMap<String, String> extra = new HashMap<>();
        extra.put("value", value);
        send(id, name, extra);
    }

    private void send(int id, String name, HashMap<String, String> extra) {
        HashMap<String, String> tags = new HashMap<>();
        tags.put("id", String.valueOf(id));
        UpstreamApi.trackEvent(name, tags, extra);
    }
}
