/*
 * Queues event JSON, persists it in Storage and posts it in batches on its own single-thread
 * scheduler. enqueue filters by consent, attaches the saved marketing and app data, adds an Event
 * to pendingEvents and saves. Saving first calls buildRequests, which moves ready events into
 * currentRequest and full requests into pendingList, and tryPost then schedules a BatchPostTask.
 * That task calls back into getNextRequest, onRequestRemoved and onPostResult, which sets the
 * backoff and schedules the next post. Every method except isNetworkAvailable and reset locks the
 * queue, because flushTask and the posting task run on the scheduler thread.
 */
package app.control;

import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamQueue implements BatchPostTask.QueueCallbacks {

    /**
     * Full requests waiting to be posted, written to storage under pendingRequests when the list
     * is marked dirty.
     */
    private final PendingRequestList pendingList;
    /**
     * Request being filled. Its events are saved together with pendingEvents rather than as a
     * request, and after a restart they pass through buildRequests again.
     */
    private Request currentRequest;
    /**
     * Events not yet placed in a request; only events whose isReady is true leave this list.
     */
    private final LinkedList<Event> pendingEvents;
    private final Storage storage;
    private final ScheduledExecutorService scheduler;
    private final String queueName;
    private final NetworkMonitor networkMonitor;

    /**
     * Last marketing object seen, saved under persistentMarketingInfo and added to later events
     * that have none.
     */
    private JSONObject persistentMarketing = null;
    private JSONObject appData = null;
    private URL endpoint = null;
    private HashMap<String, String> headers = null;
    private SSLSocketFactory sslFactory = null;

    private JSONObject consentData = new JSONObject();
    /**
     * Seconds to wait before the next post, derived from failureCount in onPostResult.
     */
    private long backoffDelay = 0;
    private int failureCount = 0;
    /**
     * With batchSize 1 any non-zero count reaches the post branch of schedulePost, so
     * batchDelaySeconds only takes effect if batchSize is raised.
     */
    private int batchSize = 1;
    private long batchDelaySeconds = 300L;

    private boolean productImprovementConsent = true;
    /**
     * Non-null from scheduling a post until onPostResult clears it, and while set it blocks
     * further scheduling; delayedFuture holds the pending flushTask.
     */
    private ScheduledFuture postFuture = null;
    private ScheduledFuture delayedFuture = null;

    /**
     * Registers a connectivity listener and restores saved events, marketing and requests; nothing
     * is posted until setEndpoint supplies an endpoint.
     */
    public UpstreamQueue(final Storage storage, final String queueName, final NetworkMonitor networkMonitor) {
        pendingList = new PendingRequestList();
        currentRequest = new Request(null);
        pendingEvents = new LinkedList<>();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        this.storage = storage;
        this.queueName = queueName;
        this.networkMonitor = networkMonitor;

        NetworkMonitor.ConnectivityListener connectivityListener = new NetworkMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected, String networkType, String
                    networkSubtype) {
                if (connected) {
                    // A post more than 10 s away is cancelled. Reporting SUCCESS clears postFuture
                    // and resets backoff, so the post below runs without delay. This holds the
                    // queue's lock, as the post's own result clears postFuture on the scheduler.
                    synchronized (UpstreamQueue.this) {
                        // Example: after three failures the backoff is 90 seconds; reconnecting
                        // cancels that post, sets the delay to zero and schedules a new post at
                        // once.
                        if (postFuture != null && !postFuture.isDone() && postFuture.getDelay(timeUnit) > 10) {
                            UpstreamLog.debug("Upstream.UpstreamQueue",
                                    "connectivity change, rescheduling next post");
                            postFuture.cancel(false);
                            onPostResult(Result.SUCCESS);
                        }
                    }
                    // Runs on every reconnect, and does nothing while a post is still scheduled.
                    schedulePost(true);
                }
            }
        };

        networkMonitor.listeners.add(connectivityListener);
        restoreState(); // Restore initial state when the queue is created
    }

    public synchronized void enqueue(final JSONObject event) {
        try {
            boolean overridesConsent = false;
            // A consent value that is not an object makes getJSONObject throw, so the event is
            // logged and dropped.
            if (event.has("consent")) {
                JSONObject eventConsent = event.getJSONObject("consent");
                overridesConsent = eventConsent.optBoolean("force_send", false);
            }

            if (!productImprovementConsent && !overridesConsent) {
                // Without product improvement consent only forced events are queued
                return;
            }

            // Checked after the consent filter, so a dropped marketing event does not replace the
            // stored one; the event object itself is changed in place.
            if (event.has("marketing")) {
                persistentMarketing = event.getJSONObject("marketing");
                storage.putString("persistentMarketingInfo", persistentMarketing.toString());
            } else if (persistentMarketing != null) {
                event.put("marketing", persistentMarketing);
            }

            if (appData != null) {
                event.put("app_data", appData);
            }

            // Each event captures the consent data current at enqueue time.
            Event upstreamEvent = new Event(event, consentData);
            UpstreamLog.debug("Upstream.UpstreamQueue", "add event: " + upstreamEvent.toString());
            pendingEvents.add(upstreamEvent);
            // Saving first builds requests, so the count that schedulePost checks already includes
            // this event if it is ready.
            persistState(true);
            tryPost();

        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamQueue", e.toString());
            UpstreamLog.error("Upstream.UpstreamQueue", Log.getStackTraceString(e));
        }
    }

    /**
     * consentData is replaced even when parsing fails; without a consent key,
     * productImprovementConsent keeps its value.
     */
    public synchronized void updateConsent(final JSONObject newConsent) {
        consentData = newConsent;
        boolean enabled = true;

        try {
            if (newConsent.has("consent")) {
                JSONObject consent = newConsent.getJSONObject("consent");
                enabled = consent.optBoolean("product_improvement", true);
                productImprovementConsent = enabled;
            }
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamQueue", e.toString());
            UpstreamLog.error("Upstream.UpstreamQueue", Log.getStackTraceString(e));
        }

        Iterator<Event> it = pendingEvents.iterator();
        while (it.hasNext()) {
            Event event = it.next();
            boolean hasForcedConsent = (event.forcedConsent() != null);
            // Drops events whose forced flag is false, and unforced events when product
            // improvement consent is off. Example: with consent off, a forced-true event stays and
            // gets the new consent merged in. Only pendingEvents is filtered, not events already
            // in requests.
            if (hasForcedConsent && !event.forcedConsent() ||
                    !hasForcedConsent && !productImprovementConsent) {
                it.remove();
            } else {
                try {
                    JsonHelper.merge(newConsent, event.json, false);
                } catch (JSONException e) {
                    UpstreamLog.error("Upstream.UpstreamEvent", e.toString());
                    UpstreamLog.error("Upstream.UpstreamEvent", Log.getStackTraceString(e));
                }
            }
        }

        persistState(true);
        tryPost();
    }

    /**
     * Affects only events enqueued afterwards.
     */
    public synchronized void setAppData(final JSONObject newAppData) {
        appData = newAppData;
    }

    /**
     * Setting the endpoint schedules a post regardless of batch size, as setting headers does.
     */
    public synchronized void setEndpoint(final URL newEndpoint, final SSLSocketFactory sslFactory) {
        endpoint = newEndpoint;
        this.sslFactory = sslFactory;
        schedulePost(true);
    }

    public synchronized void setHeaders(final HashMap<String, String> headers) {
        this.headers = headers;
        schedulePost(true);
    }

    /**
     * The list is cleared first, so on a parse error it keeps only the events read before the
     * failing entry.
     */
    private synchronized void loadEvents(String jsonString, LinkedList<Event> events) {
        events.clear();
        try {
            JSONArray json = new JSONArray(jsonString);
            for (int i = 0; i < json.length(); i++) {
                events.add(new Event(json.getJSONObject(i)));
            }
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamQueue", e.toString());
        }
    }

    /**
     * Writes events before laterEvents; a null list is skipped.
     */
    private synchronized String serializeEvents(LinkedList<Event> events, LinkedList<Event> laterEvents) {
        JSONArray json = new JSONArray();
        if (events != null) {
            Iterator<Event> it = events.iterator();
            while (it.hasNext()) {
                json.put(it.next().json);
            }
        }
        if (laterEvents != null) {
            Iterator<Event> it = laterEvents.iterator();
            while (it.hasNext()) {
                json.put(it.next().json);
            }
        }
        return json.toString();
    }

    // Group ready events into requests; a full request moves to the pending list.
    private synchronized void buildRequests() {
        Iterator<Event> it = pendingEvents.iterator();

        while (it.hasNext()) {
            Event event = it.next();
            if (event.isReady()) {
                // When currentRequest refuses the event, the refused request moves to pendingList
                // and a new Request is created from that event; events that are not ready keep
                // their order in pendingEvents.
                if (!currentRequest.add(event)) {
                    pendingList.add(currentRequest);
                    currentRequest = new Request(event);
                }
                it.remove();
            }
        }
    }

    // Restore initial state when the Queue is created.
    private synchronized void restoreState() {
        loadEvents(storage.getString("pendingEvents", "[]"), pendingEvents);
        try {
            String persistentMarketingStr = storage.getString(
                    "persistentMarketingInfo", "");
            if (!persistentMarketingStr.isEmpty()) {
                persistentMarketing = new JSONObject(persistentMarketingStr);
            }
        } catch (JSONException e) {
            UpstreamLog.error("Upstream.UpstreamQueue", e.toString());
        }

        // Restore the pending requests saved earlier
        String serializedList = storage.getString("pendingRequests", "");
        if (!serializedList.isEmpty()) {
            ObjectInputStream ois = null;
            try {
                // Decodes Base64 and reads a Java-serialized LinkedList of Request. Any failure is
                // logged and leaves pendingList as it was, since addAll runs only after a
                // successful read.
                byte[] data = Base64.decode(serializedList, Base64.DEFAULT);
                ois = new ObjectInputStream(new ByteArrayInputStream(data));
                LinkedList<Request> storedList = (LinkedList<Request>) ois.readObject();
                pendingList.requests.addAll(storedList);
                pendingList.updateEventCount();
            } catch (Exception e) {
                UpstreamLog.error("Upstream.PendingRequestList", e.toString());
                UpstreamLog.error("Upstream.PendingRequestList", Log.getStackTraceString(e));
            } finally {
                try {
                    if (ois != null) ois.close();
                } catch (IOException ex) {
                    UpstreamLog.error("Upstream.PendingRequestList", ex.toString());
                    UpstreamLog.error("Upstream.PendingRequestList", Log.getStackTraceString(ex));
                }
            }
            // Set even when restoring failed, so persistState does not rewrite pendingRequests
            // until something marks the list dirty.
            pendingList.dirty = false; // The list is up-to-date
        }

        // Form the first batch of fresh events to send
        buildRequests();
    }

    // Save the pending events and, if they changed, the pending requests.
    private synchronized void persistState(boolean invalidatePending) {
        if (invalidatePending) {
            buildRequests();
        }

        // Loose events and those in currentRequest go into one array; pendingRequests is written
        // only when the list is dirty.
        storage.putString("pendingEvents", serializeEvents(pendingEvents, currentRequest.events));
        if (pendingList.dirty) {
            storage.putString("pendingRequests", pendingList.serialize());
        }
    }

    private synchronized void tryPost() {
        schedulePost(false);
    }

    // Schedule a POST request if all of the conditions are met:
    // 1. Endpoint configured;
    // 2. No post already scheduled;
    // 3. There are events to send;
    public synchronized void schedulePost(boolean flush) {
        // Counts events in full requests plus currentRequest; events that are not yet ready are
        // not counted.
        int pendingEventCount = (pendingList.eventCount + currentRequest.events.size());
        if (endpoint != null && postFuture == null && pendingEventCount != 0) {
            // Without flush, a count below batchSize only arms a single delayed flush, and only if
            // batchDelaySeconds is positive.
            if (!flush && pendingEventCount < batchSize) {
                if (delayedFuture == null && batchDelaySeconds > 0) {
                    delayedFuture = scheduler.schedule(flushTask, batchDelaySeconds,
                            TimeUnit.SECONDS);
                }

                return; // Exit early, the flushTask will take it from here
            }

            // A real post makes the delayed flush unnecessary, so it is cancelled.
            if (delayedFuture != null) {
                delayedFuture.cancel(false);
                delayedFuture = null;
            }

            BatchPostTask postTask = new BatchPostTask(this, endpoint, queueName,
                    sslFactory, headers);
            UpstreamLog.debug("Upstream.UpstreamQueue",
                    String.format(Locale.US, "schedule posting batch, delay: %d", backoffDelay));
            // backoffDelay is in seconds, the unit of timeUnit.
            postFuture = scheduler.schedule(postTask, backoffDelay, timeUnit);
        }
    }

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            schedulePost(true); // Forced flush once the batch delay has passed
        }
    };

    // Set the time unit in seconds for scheduling events
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;

    @Override
    public synchronized Request getNextRequest() {
        if (pendingList.requests.size() == 0) {
            if (currentRequest.events.size() == 0) {
                return null;
            }
            pendingList.add(currentRequest);
            currentRequest = new Request(null);
        }
        return pendingList.requests.getFirst();
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo info = networkMonitor.connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public synchronized void onRequestRemoved(Request request) {
        UpstreamLog.debug("Upstream.UpstreamQueue",
                String.format(Locale.US, "Removing request with %d events from the queue",
                        request.events.size()));
        pendingList.dirty = true;
        pendingList.requests.remove(request);
        pendingList.updateEventCount();
        UpstreamLog.debug("Upstream.PendingRequestList",
                String.format(Locale.US, "Removed pending request from the queue (now has %d events)",
                        pendingList.eventCount));
        persistState(false);
        failureCount = 0; // Successful POST -> reset failure count.
    }

    @Override
    public synchronized void onPostResult(final Result postResult) {
        postFuture = null;

        // NO_EVENTS clears postFuture but leaves the backoff unchanged and schedules nothing.
        if (postResult == Result.NO_EVENTS) {
            return;
        }

        if (postResult == Result.SUCCESS) {
            failureCount = 0;
            backoffDelay = 0;
        } else {
            failureCount++;
            // Backoff is ten times the square of failureCount in seconds, capped at an hour: 1
            // gives 10, 3 gives 90, 18 gives 3240, and 19 gives 3610, which is capped to 3600.
            backoffDelay = Math.min((long) (10 * Math.pow(failureCount, 2)), 3600);
        }

        // After success the next batch is scheduled at once, and after failure it waits for the
        // new delay.
        schedulePost(true);
    }

    @Override
    public void reset() {
        endpoint = null;
        headers = null;
    }
}
