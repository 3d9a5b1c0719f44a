package com.fsecure.ms.engine;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.LocalServer;

/**
 * The app's start. Robolectric does the host's part: it creates the Application named in the
 * manifest, whose start runs. The stand-in server is then started, the settings pointed at it and
 * the app started again (Host). This prints what the starts logged and what reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        LocalServer server = Host.server();
        Application app = Host.restart();
        System.out.println("application: " + app.getClass().getName());
        for (int i = 0; i < 100 && (server.batches.isEmpty() || ShadowLog.getLogsForTag("CosmosValuesDispatcher").size() < 2); i++) {
            Thread.sleep(100);
        }
        for (String tag : new String[] {"MobileSecurityApplication", "CosmosValuesDispatcher"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println(tag + ": " + item.msg);
            }
        }
        System.out.println("collector received: " + server.batches);
        server.stop();
        assertTrue(app instanceof MobileSecurityApplication);
        assertTrue(String.join("", server.batches).contains("\"type\":\"launch\""));
    }
}
