/*
 * Describes metric samples and renders them as JSON for the metric event that
 * UpstreamApi.sendMetrics assembles. Counter carries a value counted over a period, while Gauge
 * carries a map of values taken at one instant and turns it into a JSONObject when it is built.
 * Each toJson fills a new object under fixed keys. A JSONException is logged, and the partly
 * filled object is still returned.
 */
package app.control;

import android.util.Log;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable holder of a metric name with an active flag and a kind, which start as false and
 * null in both constructors.
 */
public final class Metric implements Serializable {

    private boolean active = false;
    private String kind = null;
    public String name = null;

    public Metric() {
    }

    public Metric(String name) {
        this.active = false;
        this.name = name;
        this.kind = null;
    }

    public static final class Counter {
        private String name;
        private double value;
        private long periodStart;
        private long periodEnd;

        /**
         * The value counted from periodStart to periodEnd, both milliseconds since the epoch.
         */
        public Counter(String name, double value, long periodStart, long periodEnd) {
            this.name = name;
            this.value = value;
            this.periodStart = periodStart;
            this.periodEnd = periodEnd;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                // A NaN or infinite value makes put throw, so the returned object then holds only
                // the name, for example when value is Double.NaN.
                obj.put("value", value);
                obj.put("period_start", periodStart);
                obj.put("period_end", periodEnd);
            } catch (JSONException e) {
                UpstreamLog.error("Upstream.UpstreamMetric.Counter", e.toString());
                UpstreamLog.error("Upstream.UpstreamMetric.Counter", Log.getStackTraceString(e));
            }
            return obj;
        }
    }

    public static final class Gauge {
        private final long timestamp;
        private final String name;
        private final JSONObject value;

        public Gauge(String name, Map value) {
            // The timestamp is the wall-clock time in milliseconds at construction.
            this(name, value, System.currentTimeMillis());
        }

        private Gauge(String name, Map value, long timestamp) {
            this.name = name;
            this.value = new JSONObject(value);
            this.timestamp = timestamp;
        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", name);
                obj.put("value", value);
                obj.put("timestamp", timestamp);
            } catch (JSONException e) {
                UpstreamLog.error("Upstream.UpstreamMetric.Gauge", e.toString());
                UpstreamLog.error("Upstream.UpstreamMetric.Gauge", Log.getStackTraceString(e));
            }
            return obj;
        }
    }
}
