package com.fsecure.ms.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: Robolectric does the host's part, creating the Application named in the
 * manifest, and this prints what the start logged.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Object app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileSecurityApplication")) {
            System.out.println(item.msg);
        }
        assertTrue(app instanceof MobileSecurityApplication);
    }
}
