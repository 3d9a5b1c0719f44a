package app.control;

import android.text.TextUtils;

import com.fsecure.ms.settings.ApplicationSettings;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/**
 * This install's sign-in at the token service, whose address is kept in the app's settings.
 */
public class AuthSession {
    private volatile String accessToken;

    // One id per install, made on first use.
    public String getClientUuid() {
        String uuid = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.CLIENT_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            ApplicationSettings.getInstance().put(ApplicationSettings.Key.CLIENT_UUID, uuid);
        }
        return uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Asks the token service for a new access token for this client; answers the HTTP code, 400
     * when the service can't be reached.
     */
    public int refreshSession() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.TOKEN_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("client_id", getClientUuid()).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == 200) {
                try (InputStream in = connection.getInputStream()) {
                    String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    accessToken = new JSONObject(body).getString("access_token");
                }
            }
            return code;
        } catch (Exception e) {
            return 400;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
