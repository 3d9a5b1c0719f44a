package com.fsecure.ms.engine;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Instrumentation;

import com.fsecure.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.LocalServer;

/**
 * The app's start. Robolectric does the host's part: it creates the Application named in the
 * manifest, whose start runs. The stand-in server is then started and the settings pointed at
 * it, and the host starts the app again as Android does for a new process, with the settings
 * the first run left. This prints what each start logged and what reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application first = RuntimeEnvironment.getApplication();
        LocalServer server = new LocalServer(0);
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.UPSTREAM_URL, server.url("/collector"));

        Application app = Instrumentation.newApplication(
                Class.forName(first.getApplicationInfo().className), first.getBaseContext());
        app.onCreate();
        System.out.println("application: " + app.getClass().getName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileSecurityApplication")) {
            System.out.println(item.msg);
        }
        for (int i = 0; i < 100 && String.join("", server.batches).split("\"launch\"").length < 3; i++) {
            Thread.sleep(100);
        }
        System.out.println("collector received: " + server.batches);
        server.stop();
        assertTrue(app instanceof MobileSecurityApplication);
        assertTrue(String.join("", server.batches).contains("\"type\":\"launch\""));
    }
}
