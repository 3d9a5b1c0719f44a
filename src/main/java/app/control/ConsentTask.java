/*
 * Wraps the product-improvement consent flag as {"consent":{"product_improvement":<flag>}} and
 * passes it to the core's queue. If building the JSON fails, the error is logged and the queue is
 * not updated.
 */
package app.control;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the queue the user's product-improvement consent.
 */
final class ConsentTask implements Runnable {
    private final UpstreamCore core;
    private final boolean consent;

    ConsentTask(UpstreamCore core, boolean consent) {
        this.core = core;
        this.consent = consent;
    }

    @Override
    public void run() {
        try {
            JSONObject data = new JSONObject().put("consent", new JSONObject().put("product_improvement", consent));
            core.queue.updateConsent(data);
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.ConsentTask", e.toString());
        }
    }
}
