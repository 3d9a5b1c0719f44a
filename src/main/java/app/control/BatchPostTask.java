/*
 * Runs one upload step for an event queue. It takes the next request from the callbacks, sends its
 * events' JSON as one array and reports SUCCESS, NO_EVENTS or FAILURE back. The request is removed
 * through onRequestRemoved only after a 2xx reply.
 */
package app.control;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

/**
 * Posts the queue's next request as a JSON array of its events, and tells the queue how it went.
 */
final class BatchPostTask implements Runnable {

    interface QueueCallbacks {
        enum Result {
            SUCCESS,
            NO_EVENTS,
            FAILURE
        }

        Request getNextRequest();

        boolean isNetworkAvailable();

        void onRequestRemoved(Request request);

        void onPostResult(Result postResult);

        void reset();
    }

    private final QueueCallbacks callbacks;
    private final URL url;
    private final String queueName;
    private final SSLSocketFactory sslFactory;
    private final Map<String, String> headers;

    BatchPostTask(QueueCallbacks callbacks, URL url, String queueName, SSLSocketFactory sslFactory, Map<String, String> headers) {
        this.callbacks = callbacks;
        this.url = url;
        this.queueName = queueName;
        this.sslFactory = sslFactory;
        this.headers = headers;
    }

    @Override
    public void run() {
        Request request = callbacks.getNextRequest();
        if (request == null) {
            // An empty queue is reported as NO_EVENTS and not as a failure, and nothing is sent.
            callbacks.onPostResult(QueueCallbacks.Result.NO_EVENTS);
            return;
        }
        if (!callbacks.isNetworkAvailable()) {
            callbacks.onPostResult(QueueCallbacks.Result.FAILURE);
            return;
        }
        JSONArray batch = new JSONArray();
        for (Event event : request.events) {
            batch.put(event.json);
        }
        int status;
        try {
            status = post(batch.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            UpstreamLog.error("Upstream.BatchPostTask", queueName + ": " + e);
            // -1 falls outside 200–299, so an I/O error is reported like any other failed reply.
            status = -1;
        }
        // Any 2xx counts as delivered; the request stays with the queue on every other outcome.
        if (status >= 200 && status < 300) {
            callbacks.onRequestRemoved(request);
            callbacks.onPostResult(QueueCallbacks.Result.SUCCESS);
        } else {
            callbacks.onPostResult(QueueCallbacks.Result.FAILURE);
        }
    }

    private int post(byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // The custom socket factory is set only on HTTPS connections; plain HTTP ignores it.
            if (sslFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslFactory);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // These headers are set after Content-Type, so a header with that name would replace
            // it.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
