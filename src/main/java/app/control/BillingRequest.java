/*
 * Sends billing calls as POSTs of JSON to named paths under a versioned endpoint and parses the
 * JSON reply. Transport errors and non-200 replies raise IabException with CALL_FAILED, and
 * replies that are not valid JSON raise it with BAD_REPLY.
 */
package app.control;

import android.net.Uri;

import com.fsecure.billing.v3.IabException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the billing backend: JSON posted to one of the endpoint's paths, JSON back.
 */
abstract class BillingRequest {
    /**
     * Negative, so they cannot clash with success (0) or HTTP status codes.
     */
    static final int CALL_FAILED = -1001;
    static final int BAD_REPLY = -2002;

    final String endpoint;
    final String authToken;
    final String licenseKey;
    final String uuid;
    Map<String, Map<String, String>> details;
    boolean verifySignature;

    BillingRequest(String endpoint, String authToken, String licenseKey, String uuid) {
        this.endpoint = endpoint;
        this.authToken = authToken;
        this.licenseKey = licenseKey;
        this.uuid = uuid;
    }

    // The endpoint of the given version of the backend's interface.
    static BillingRequest create(String endpoint, int version, String authToken, String licenseKey, String uuid) {
        // Example: endpoint E and version 3 give E/v3, and every request then posts to
        // E/v3/<name>.
        return new ProductRequest(endpoint + "/v" + version, authToken, licenseKey, uuid);
    }

    protected abstract List<String> parseProductList() throws IabException;

    protected abstract boolean sendPurchase(String receipt, String signature, String licenseKey);

    /**
     * Posts the body (none: an empty object) to the endpoint's path `name`, with the device's uuid
     * where one is given, and answers the reply.
     */
    JSONObject sendRequest(String name, JSONObject body, String uuid) throws IabException {
        // The name is appended as one path segment; the uuid, when given, is added as a query
        // parameter.
        Uri.Builder uri = Uri.parse(endpoint).buildUpon().appendPath(name);
        if (uuid != null) {
            uri.appendQueryParameter("uuid", uuid);
        }
        HttpURLConnection connection = null;
        String reply;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                // Only 200 is accepted; any other code, including other 2xx codes, fails with the
                // call's name and code in the message.
                throw new IabException(CALL_FAILED, name + " answered " + code);
            }
            // The \A delimiter makes next return the whole body as one string.
            reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IabException(CALL_FAILED, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Parsing happens after the connection is closed, so a bad body raises BAD_REPLY rather
        // than CALL_FAILED.
        try {
            return new JSONObject(reply);
        } catch (JSONException e) {
            throw new IabException(BAD_REPLY, e.toString());
        }
    }
}
