/*
 * Holds user info as JSON, which UserTask copies into the core.
 */
package app.control;

import org.json.JSONObject;

public final class UserInfo {
    public JSONObject json;
}
