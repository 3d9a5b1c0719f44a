/*
 * Drives SettingsClient against a local HTTP server set up by Host. On that server /token issues
 * tokens, /settings serves a JSON file with an ETag and checks the bearer token, and /node keeps
 * node updates. Each client gets a new AuthSession and a Preferences store, and hands fetched
 * settings to a list; the server is stopped after each test.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fsecure.ms.engine.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsClientTest {
    /**
     * Host.server also points the app's upstream, settings and token URLs at this server, so a
     * restarted app talks to it too.
     */
    private final LocalServer server = Host.server();
    private final List<String> received = new ArrayList<>();

    public SettingsClientTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    private SettingsClient client() {
        return new SettingsClient(server.url("/"), new AuthSession(),
                new Preferences<>(RuntimeEnvironment.getApplication(), "settings_client"),
                new ConnectionFactory(), "1.0", new EventLogger());
    }

    @Test
    public void startAppliesTheServedSettings() throws Exception {
        Host.restart();
        AppControlSettings settings = AppCore.instance().appControl();
        // The app applies the fetched settings on its own; this polls for up to ten seconds, 100
        // tries of 100 ms, until day 2 has a quota.
        for (int i = 0; i < 100 && settings.getDaySchedule(2).getQuotaMillis() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(7200000L, settings.getDaySchedule(2).getQuotaMillis());
        assertEquals("07:00", settings.getDaySchedule(1).getRanges().get(0).until);
        assertTrue(settings.isAllowed("com.example.unknown"));

        // The same settings again: 304, and nothing is handed on.
        assertEquals(304, client().fetchSettings(received::add, false));
        assertEquals(0, received.size());
    }

    @Test
    public void expiredTokenIsRefreshedOnce() {
        SettingsClient client = client();
        assertEquals(200, client.fetchSettings(received::add, true));
        // Clearing the server's tokens makes the held token get 401; the client fetches one new
        // token and retries, so one token exists afterwards and both fetches hand on settings.
        server.tokens.clear();
        assertEquals(200, client.fetchSettings(received::add, true));
        assertEquals(1, server.tokens.size());
        assertEquals(2, received.size());
        assertTrue(received.get(1).startsWith("{\"common\""));
    }

    @Test
    public void patchNodeKeepsThePushId() {
        SettingsClient client = client();
        assertEquals(204, client.patchNode("push-1"));
        assertEquals(1, server.nodes.size());
        // The same push id again is not accepted: 304, and the server keeps no second node record.
        assertEquals(304, client.patchNode("push-1"));
        assertEquals(1, server.nodes.size());
        assertEquals(204, client.patchNode("push-2"));
    }

    @Test
    public void serverDownAnswers400() {
        server.stop();
        // With the server stopped the connection fails, which fetchSettings reports as 400.
        assertEquals(400, client().fetchSettings(received::add, false));
    }
}
