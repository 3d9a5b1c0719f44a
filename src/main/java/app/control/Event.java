package app.control;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One analytics event. It is ready to send once its consent is known, or when it is forced.
 */
final class Event implements Serializable {
    // JSONObject isn't Serializable: the event is written as its JSON text.
    transient JSONObject json;

    Event(JSONObject json, JSONObject consentData) throws JSONException {
        this.json = json;
        JsonHelper.merge(consentData, json, false);
    }

    Event(JSONObject json) {
        this.json = json;
    }

    // The event's consent.force_send, or null where it has none.
    Boolean forcedConsent() {
        JSONObject consent = json.optJSONObject("consent");
        return consent != null && consent.has("force_send") ? consent.optBoolean("force_send") : null;
    }

    boolean isReady() {
        JSONObject consent = json.optJSONObject("consent");
        return consent != null && consent.has("product_improvement") || Boolean.TRUE.equals(forcedConsent());
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            json = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
