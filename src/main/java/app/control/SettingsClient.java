/*
 * Talks to a settings backend over HTTP with bearer tokens. patchNode registers a push id under
 * the node path, and fetchSettings downloads the merged settings view. Each refreshes a missing or
 * expired token through the session and retries within a RetryBudget. The store keeps the last
 * registered push id, the settings ETag and the client UUID. A successful fetch hands the JSON
 * data object to the callback and saves the ETag for later conditional requests.
 */
package app.control;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsClient {
    private final ConnectionFactory connectionFactory;
    private final String baseUrl;
    private final EventLogger logger;
    private final AuthSession session;
    private final String clientVersion;
    private final Preferences<SettingsKey> store;

    public SettingsClient(final String baseUrl, final AuthSession session, final Preferences<SettingsKey> store, final ConnectionFactory connectionFactory, final String clientVersion, final EventLogger logger) {
        this.baseUrl = baseUrl;
        this.session = session;
        this.connectionFactory = connectionFactory;
        this.clientVersion = clientVersion;
        this.logger = logger;
        this.store = store;
        final String storedUuid = store.get(SettingsKey.CLIENT_UUID);
        final String clientUuid = session.getClientUuid();
        // A different client drops the cached ETag and push id
        if (!TextUtils.isEmpty(storedUuid) && !storedUuid.equals(clientUuid)) {
            store.reset(SettingsKey.ETAG, null, String.class);
            store.reset(SettingsKey.PNS_ID, null, String.class);
        }
        // Saved on every construction, so the reset above happens only once per change of client.
        store.set(SettingsKey.CLIENT_UUID, clientUuid);
    }

    public int patchNode(final String pnsId) {
        int responseCode;
        // An id equal to the stored one returns 304 with no request; registering the same id again
        // after a 204 sends nothing.
        if (pnsId.equals(this.store.get(SettingsKey.PNS_ID))) {
            responseCode = 304;
        } else {
            // With no token, the refresh status becomes the result, and any code but 200 is
            // returned without sending.
            responseCode = TextUtils.isEmpty(this.session.getAccessToken()) ? this.session.refreshSession() : 200;
            if (200 == responseCode) {
                final RetryBudget retries = new RetryBudget();
                do {
                    try {
                        responseCode = this.sendPatch(pnsId);
                        // An expired token is refreshed once and the request repeated
                        if (401 == responseCode) {
                            if (200 != this.session.refreshSession()) {
                                return responseCode;
                            }
                            responseCode = this.sendPatch(pnsId);
                        }
                    } catch (IOException ex) {
                        // A transport failure returns 400 at once instead of spending further
                        // retries.
                        return 400;
                    }
                } while (responseCode != 204 && retries.tryAgain());
                return responseCode;
            }
        }
        return responseCode;
    }

    public int fetchSettings(final SettingsCallback settingsCallback, final boolean ignoreEtag) {
        int responseCode = TextUtils.isEmpty(this.session.getAccessToken()) ? this.session.refreshSession() : 200;
        if (200 != responseCode) {
            return responseCode;
        }
        final RetryBudget retries = new RetryBudget();
        do {
            try {
                responseCode = this.requestSettings(settingsCallback, ignoreEtag);
                // An expired token is refreshed once and the request repeated
                if (401 == responseCode) {
                    if (200 != this.session.refreshSession()) {
                        return responseCode;
                    }
                    responseCode = this.requestSettings(settingsCallback, ignoreEtag);
                }
            } catch (IOException ex) {
                return 400;
            }
        } while (responseCode != 200 && responseCode != 304 && retries.tryAgain());
        return responseCode;
    }

    private int sendPatch(final String pnsId) throws MalformedURLException {
        // Builds baseUrl with a node path segment appended.
        final URL url = new URL(Uri.parse(this.baseUrl).buildUpon().appendPath("node").build().toString());
        final String body = String.format("", pnsId);
        OutputStreamWriter outputStreamWriter = null;
        HttpURLConnection connection = null;
        int responseCode;
        try {
            connection = this.connectionFactory.open(url, this.clientVersion);
            connection.setRequestProperty("Authorization", "Bearer " + this.session.getAccessToken());
            connection.setDoOutput(true);
            // Chunked streaming sends the body without a Content-Length.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "application/json");
            // The request goes out as POST with the override header naming PATCH, because
            // HttpURLConnection rejects PATCH as a method.
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            connection.setRequestMethod("POST");
            outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            outputStreamWriter.write(body);
            outputStreamWriter.flush();
            responseCode = connection.getResponseCode();
            // Only a 204 stores the id, which lets patchNode answer later identical calls with
            // 304.
            if (responseCode == 204) {
                this.store.set(SettingsKey.PNS_ID, pnsId);
            }
        }
        catch (Exception ex) {
            // Falls back to 400 but prefers any status the server already returned; if connection
            // is still null, the inner call throws and 400 stands.
            responseCode = 400;
            try {
                responseCode = connection.getResponseCode();
            }
            catch (Exception ignored) {}
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                }
                catch (IOException ignored) {}
            }
        }
        return responseCode;
    }

    private int requestSettings(final SettingsCallback callback, final boolean ignoreEtag) throws MalformedURLException {
        // Builds baseUrl/settings?view=merged.
        final Uri.Builder uri = Uri.parse(this.baseUrl).buildUpon().appendPath("settings").appendQueryParameter("view", "merged");
        final URL url = new URL(uri.build().toString());
        HttpURLConnection connection = null;
        int responseCode;
        try {
            connection = this.connectionFactory.open(url, this.clientVersion);
            connection.setRequestProperty("Authorization", "Bearer " + this.session.getAccessToken());
            final String etag = this.store.get(SettingsKey.ETAG);
            // ignoreEtag omits If-None-Match, so the server has to send a full body instead of
            // 304.
            if (!ignoreEtag && !TextUtils.isEmpty(etag)) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                final String body = Streams.readText(connection.getInputStream());
                // Only the data member is passed on, serialized again as a string; a body without
                // it throws JSONException, which yields 400.
                final String jsonString = new JSONObject(body).getJSONObject("data").toString();
                callback.onSettingsReceived(jsonString);
                // The ETag is saved only after the callback returns, so a callback that throws
                // leaves the old ETag in place.
                this.store.set(SettingsKey.ETAG, connection.getHeaderField("ETag"));
            }
            else if (responseCode >= 400) {
                Streams.readText(connection.getErrorStream());
            }
        }
        catch (JSONException ex) {
            // A 200 whose body holds no settings is a failure: nothing reached the callback.
            responseCode = 400;
        }
        catch (Exception ex) {
            responseCode = 400;
            try {
                responseCode = connection.getResponseCode();
            }
            catch (Exception ignored) {}
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseCode;
    }

    /**
     * Store keys; the code each constant reports through getCode identifies its entry.
     */
    enum SettingsKey implements CodeProvider {
        PNS_ID(0),
        ETAG(1),
        CLIENT_UUID(2);

        private final int code;

        private SettingsKey(final int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return this.code;
        }
    }
}
