/*
 * Opens HTTP connections with fixed timeouts and a header that carries the client version.
 */
package app.control;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections to the settings service.
 */
public class ConnectionFactory {
    /**
     * 15000 ms, that is 15 seconds, used separately for connecting and for reading.
     */
    static final int TIMEOUT_MILLIS = 15000;

    public HttpURLConnection open(URL url, String clientVersion) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("X-Client-Version", clientVersion);
        return connection;
    }
}
