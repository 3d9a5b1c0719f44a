/*
 * Starts a remote wipe through RemoteWipeController, then runs the RemoteATService it starts so
 * that the wipe actually happens in the test. It checks the intent's action and admin id, the
 * reply SMS sent to the sender and the single device wipe. A wipe without a reply address sends no
 * SMS.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.fsecure.ms.antitheft.RemoteATService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteWipeControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric only records a started service, so the service is created and started by hand
     * with start id 1.
     */
    private Intent wipe(String replyAddress) {
        new RemoteWipeController(app).remoteWipe(replyAddress, "admin-1", "key-1");
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RemoteATService.class, started).create().startCommand(0, 1);
        return started;
    }

    @Test
    public void wipeAnswersTheSenderThenWipes() {
        Intent started = wipe("+358401234567");
        assertEquals("com.fsecure.ms.remote.at.WIPE", started.getAction());
        assertEquals("admin-1", started.getStringExtra("extra.at.admin.id"));
        // The reply SMS goes back to the address the wipe came from.
        assertEquals("+358401234567",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The device is wiped exactly once.
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void wipeWithoutReplyAddressSendsNoSms() {
        wipe(null);
        // With a null reply address no SMS is sent, but the wipe still happens.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }
}
