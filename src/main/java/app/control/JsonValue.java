package app.control;

import org.json.JSONObject;

/**
 * One JSON value; toString prints it as JSON text.
 */
public class JsonValue {
    private final Object value;

    JsonValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
