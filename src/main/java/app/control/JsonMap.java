package app.control;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object whose members keep the order they were put in.
 */
public final class JsonMap extends JsonValue {
    public final Map<String, JsonValue> values = new LinkedHashMap<>();

    public JsonMap() {
        super(null);
    }

    /**
     * Returns null for null, so callers choose between leaving the member out and JsonNull.
     */
    public static JsonValue wrap(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof JsonValue ? (JsonValue) value : new JsonValue(value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, JsonValue> entry : values.entrySet()) {
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(JSONObject.quote(entry.getKey())).append(':').append(entry.getValue());
        }
        return builder.append('}').toString();
    }
}
