package app.control;

import org.json.JSONObject;

/**
 * App data that the queue attaches to the events that follow.
 */
public final class AppEvent {
    public JSONObject json;

    public AppEvent(JSONObject json) {
        this.json = json;
    }

    /**
     * Marketing data, kept by the queue and carried on later events.
     */
    public static final class MarketingInfo {
        public final JSONObject data;

        public MarketingInfo(JSONObject data) {
            this.data = data;
        }
    }
}
