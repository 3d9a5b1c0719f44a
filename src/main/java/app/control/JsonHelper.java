package app.control;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Copies the members of from into into. Objects on both sides are merged member by member;
     * any other member already in into is replaced only with overwrite.
     */
    static void merge(JSONObject from, JSONObject into, boolean overwrite) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = from.get(key);
            Object existing = into.opt(key);
            if (existing instanceof JSONObject && value instanceof JSONObject) {
                merge((JSONObject) value, (JSONObject) existing, overwrite);
            } else if (existing == null || overwrite) {
                into.put(key, value);
            }
        }
    }
}
