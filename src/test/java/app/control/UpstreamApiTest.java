/*
 * Checks that analytics events reach the local server's /collector, which keeps each posted batch
 * as a JSON array string. The static UpstreamApi is pointed at the server with updateConfig and
 * then fed events. The await helper polls the batches until enough events of a type have arrived
 * and returns every event seen so far. The other tests build UpstreamQueue directly over
 * PrefsStorage: queued events survive into a new queue over the same storage, and an https
 * endpoint connects through the socket factory it is given.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.fsecure.ms.tracking.TrackingHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class UpstreamApiTest {
    /**
     * Port 0 lets the server take any free port; url() builds addresses with the port it got.
     */
    private final LocalServer server = new LocalServer(0);

    public UpstreamApiTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    // The events of every batch the collector got, once one of type `type` is among them.
    private List<JSONObject> await(String type, int times) throws Exception {
        // 200 tries 100 ms apart give up after about twenty seconds with an AssertionError that
        // lists the batches.
        for (int i = 0; i < 200; i++) {
            List<JSONObject> events = new ArrayList<>();
            for (String batch : server.batches) {
                JSONArray array = new JSONArray(batch);
                for (int j = 0; j < array.length(); j++) {
                    events.add(array.getJSONObject(j));
                }
            }
            // Counts across all batches, so a type sent in several batches, such as launch three
            // times, is found with times 3.
            if (events.stream().filter(e -> e.optString("type").equals(type)).count() >= times) {
                return events;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " in " + server.batches);
    }

    private static JSONObject last(List<JSONObject> events, String type) {
        JSONObject found = null;
        for (JSONObject event : events) {
            // Keeps overwriting, so the result is the last event of that type in posting order, or
            // null if there is none.
            found = event.optString("type").equals(type) ? event : found;
        }
        return found;
    }

    @Test
    public void eventsReachTheCollector() throws Exception {
        // The app's start sent the launch event; it waited for an endpoint.
        Config config = new Config();
        config.url = server.url("/collector");
        UpstreamApi.updateConfig(config);
        // The launch event from the app's start is posted only once an endpoint URL is configured.
        await("launch", 1);

        UpstreamApi.sendMarketing(new AppEvent.MarketingInfo(new JSONObject().put("campaign", "winter")));
        // Event id 63 is expected as tags.id "63", and its value as extra.value, once it is sent.
        TrackingHelper.getInstance().trackEventWithValue(63, "installer", "com.example.app");
        UpstreamApi.sendUserInteraction("click", "main", "scan", null, false);
        UpstreamApi.sendMetrics(List.of(new Metric.Counter("scans", 2, 10L, 20L), new Metric.Counter("threats", 1, 10L, 20L)),
                List.of(new Metric.Gauge("storage", Map.of("free", 5))));
        await("metric", 1);
        // Unforced events wait until consent is known.
        assertFalse(String.join("", server.batches).contains("installer"));

        UpstreamApi.setConsent(true);
        // With consent set, the held events go out; the installer event also carries the marketing
        // info sent earlier and product_improvement true.
        List<JSONObject> events = await("user_interaction", 1);
        JSONObject tracked = last(events, "installer");
        assertEquals("63", tracked.getJSONObject("tags").getString("id"));
        assertEquals("com.example.app", tracked.getJSONObject("extra").getString("value"));
        assertEquals("winter", tracked.getJSONObject("marketing").getString("campaign"));
        assertTrue(tracked.getJSONObject("consent").getBoolean("product_improvement"));
        JSONObject metric = last(events, "metric").getJSONObject("metric");
        // The two counters and the gauge travel in one metric event, with the counters in the
        // order given.
        assertEquals(2, metric.getJSONArray("counter").length());
        assertEquals("scans", metric.getJSONArray("counter").getJSONObject(0).getString("name"));
        assertEquals(5, metric.getJSONArray("gauge").getJSONObject(0).getJSONObject("value").getInt("free"));

        // Without consent only forced events are kept.
        UpstreamApi.setConsent(false);
        UpstreamApi.sendUserInteraction("click", "main", "dropped", null, false);
        UpstreamApi.sendUserInteraction("click", "main", "forced", null, true);
        events = await("user_interaction", 2);
        assertEquals("forced", last(events, "user_interaction").getJSONObject("user_interaction").getString("element_id"));
        assertFalse(String.join("", server.batches).contains("dropped"));

        // A refused batch is posted again after the backoff.
        int before = server.batches.size();
        // The collector still records the body but answers 500, so the batch counts as refused.
        server.failWith(500);
        UpstreamApi.sendLaunch();
        // Waits until the refused batch has arrived before the collector answers 200 again.
        while (server.batches.size() == before) {
            Thread.sleep(50);
        }
        server.failWith(200);
        Thread.sleep(2000);
        // Two seconds later there is still no retry, because the backoff has not passed.
        assertEquals(before + 1, server.batches.size());
        // The third launch is the retried batch, which brings the count to before plus 2.
        await("launch", 3);
        assertEquals(before + 2, server.batches.size());

        // Initialised again without a context, the core makes its queue again.
        UpstreamQueue queue = UpstreamApi.state.queue;
        UpstreamApi.initialize(null);
        // Waits for an empty task on the state's executor before the queue is compared.
        UpstreamApi.state.executor.submit(() -> { }).get();
        assertNotSame(queue, UpstreamApi.state.queue);
    }

    @Test
    public void queuedEventsSurviveARestart() throws Exception {
        // Both queues use this storage and the name test, which is how the second finds what the
        // first stored.
        Storage storage = new PrefsStorage(RuntimeEnvironment.getApplication());
        UpstreamQueue queue = new UpstreamQueue(storage, "test", new NetworkMonitor(RuntimeEnvironment.getApplication()));
        // One more than a request holds, so a full request is stored as well as loose events.
        for (int i = 0; i <= Request.MAX_EVENTS; i++) {
            queue.enqueue(UpstreamApi.buildEvent("stored", null, true).put("n", i));
        }
        // The first queue never gets an endpoint, so nothing is posted until this second queue
        // over the same storage is given one.
        UpstreamQueue restarted = new UpstreamQueue(storage, "test", new NetworkMonitor(RuntimeEnvironment.getApplication()));
        restarted.setEndpoint(new URL(server.url("/collector")), null);
        List<JSONObject> events = await("stored", Request.MAX_EVENTS + 1);
        // The first event to arrive is n 0, so the stored order is kept across the restart.
        assertEquals(0, events.get(0).getInt("n"));
    }

    @Test
    public void postsUseTheGivenSocketFactory() throws Exception {
        CountDownLatch used = new CountDownLatch(1);
        // Every createSocket variant counts the latch down and then throws, so the post never
        // connects; only the factory's use is checked.
        SSLSocketFactory factory = new SSLSocketFactory() {
            @Override public Socket createSocket() throws IOException { used.countDown(); throw new IOException("refused"); }
            @Override public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException { return createSocket(); }
            @Override public Socket createSocket(String host, int port) throws IOException { return createSocket(); }
            @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return createSocket(); }
            @Override public Socket createSocket(InetAddress host, int port) throws IOException { return createSocket(); }
            @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return createSocket(); }
            @Override public String[] getDefaultCipherSuites() { return new String[0]; }
            @Override public String[] getSupportedCipherSuites() { return new String[0]; }
        };
        UpstreamQueue queue = new UpstreamQueue(new PrefsStorage(RuntimeEnvironment.getApplication()), "tls", new NetworkMonitor(RuntimeEnvironment.getApplication()));
        // The https URL makes the queue open its connection through the given factory.
        queue.setEndpoint(new URL(server.url("/collector").replace("http:", "https:")), factory);
        queue.enqueue(UpstreamApi.buildEvent("tls", null, true));
        // The latch reaches zero within ten seconds only if the queue asked this factory for a
        // socket.
        assertTrue(used.await(10, TimeUnit.SECONDS));
    }
}
