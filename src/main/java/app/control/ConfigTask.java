package app.control;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Gives the queue its endpoint and the headers that name the app. Without a url the queue keeps
 * its events until one is given.
 */
final class ConfigTask implements Runnable {
    private final UpstreamCore core;
    private final Context context;
    private final Config config;

    ConfigTask(UpstreamCore core, Context context, Config config) {
        this.core = core;
        this.context = context;
        this.config = config;
    }

    @Override
    public void run() {
        HashMap<String, String> headers = new HashMap<>();
        if (config.appId != null) {
            headers.put("X-App-Id", config.appId);
        }
        if (config.apiKey != null) {
            headers.put("X-Api-Key", config.apiKey);
        }
        if (config.version != null) {
            headers.put("X-App-Version", config.version);
        }
        core.queue.setHeaders(headers);
        if (config.url != null) {
            try {
                core.queue.setEndpoint(new URL(config.url), null);
            } catch (MalformedURLException e) {
                UpstreamLog.error("Upstream.ConfigTask", e.toString());
            }
        }
    }
}
