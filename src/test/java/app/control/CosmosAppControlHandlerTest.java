/*
 * Feeds a remote values document through CosmosAppControlHandler.applyValues and reads back what
 * it wrote into the AppControlSettings held by AppCore: day schedules, per-package policies and
 * flags. Whether the package policies and the remote-control flag are applied depends on the app
 * control consent setting, and an invalid time makes the handler refuse the whole document. A
 * further test sends package added and removed broadcasts to the manifest's receivers and runs the
 * ApplicationControlService they start, then checks the package list and the allowed state.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fsecure.applicationcontrol.ApplicationControlService;
import com.fsecure.ms.cosmos.CosmosMergedValues;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CosmosAppControlHandlerTest {
    /**
     * The %s is the end of the Friday curfew range, so one template gives both a valid and an
     * invalid document. Durations are in seconds: 3600 for Monday.
     */
    static final String VALUES = "{common: {time: {enabled: true,"
            + " quota: {enabled: true, monday: {enabled: true, duration: 3600}, tuesday: {enabled: false, duration: 60}},"
            + " curfew: {enabled: true, friday: {ranges: [{from: '21:00', until: '%s'}]}}},"
            + " applications: {control: {enabled: true, allow_unknown: false, map: {"
            + " a: {packageId: 'com.example.game', allowed: false, time_limited: true},"
            + " b: {packageId: 'com.example.maps', allowed: true, time_limited: false}}}}}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppControlSettings settings = AppCore.instance().appControl();

    /**
     * org.json accepts the unquoted keys and single-quoted strings of VALUES. The handler's
     * boolean result is returned to the test.
     */
    private boolean apply(String until) throws Exception {
        return new CosmosAppControlHandler().applyValues(new CosmosMergedValues(new JSONObject(String.format(VALUES, until))));
    }

    @Test
    public void remoteValuesWithConsentSetSchedulesAndPolicies() throws Exception {
        settings.setBoolSetting(SettingKey.HAS_APP_CONTROL_CONSENT, true);
        assertTrue(apply("07:00"));

        // Days use the java.util.Calendar numbering, so 2 is Monday, 3 Tuesday, 5 Thursday and 6
        // Friday.
        assertTrue(settings.getDaySchedule(2).enabled);
        // The 3600 seconds of the Monday quota become 3600 * 1000 = 3600000 milliseconds.
        assertEquals(3600000L, settings.getDaySchedule(2).getQuotaMillis());
        assertFalse(settings.getDaySchedule(3).enabled);
        assertEquals("21:00", settings.getDaySchedule(6).getRanges().get(0).from);
        // Thursday had no curfew in the values, so it has no ranges.
        assertEquals(0, settings.getDaySchedule(5).getRanges().size());
        settings.setEnabled(true);
        assertTrue(settings.isRunning());

        // allowed: false wins over time_limited: true, so the game is blocked outright.
        assertEquals(AppControlSettings.AppPolicy.BlockAlways, settings.resolvePolicy("com.example.game", null));
        assertEquals(AppControlSettings.AppPolicy.AllowAlways, settings.resolvePolicy("com.example.maps", null));
        // Apps missing from the map: blocked, as unknown apps are not allowed.
        assertEquals(AppControlSettings.AppPolicy.BlockAlways, settings.resolvePolicy("com.example.other", null));
        // BLOCK_NEW_APPS follows allow_unknown: false.
        assertTrue(settings.getBooleanSetting(SettingKey.BLOCK_NEW_APPS));
        assertTrue(settings.getBooleanSetting(SettingKey.REMOTE_APP_CONTROL_ENABLED));
    }

    @Test
    public void withoutConsentNoPoliciesAndRemoteControlOff() throws Exception {
        // Consent is not set here.
        assertTrue(apply("07:00"));
        // Without consent the map is not applied, so the game keeps AllowWithTimeLimits.
        assertEquals(AppControlSettings.AppPolicy.AllowWithTimeLimits, settings.resolvePolicy("com.example.game", null));
        assertFalse(settings.getBooleanSetting(SettingKey.REMOTE_APP_CONTROL_ENABLED));
        assertFalse(settings.getBooleanSetting(SettingKey.BLOCK_NEW_APPS));
        // The schedules are still applied without consent: the Friday curfew range is there.
        assertEquals(1, settings.getDaySchedule(6).getRanges().size());
    }

    @Test
    public void invalidTimeChangesNothing() throws Exception {
        settings.setBoolSetting(SettingKey.HAS_APP_CONTROL_CONSENT, true);
        // The hour 25 is out of range, so applyValues returns false.
        assertFalse(apply("25:00"));
        // Nothing from the document is kept, not even the Monday quota, which needs no time to be
        // parsed.
        assertEquals(0, settings.getDaySchedule(6).getRanges().size());
        assertEquals(0L, settings.getDaySchedule(2).getQuotaMillis());
        assertFalse(settings.getBooleanSetting(SettingKey.REMOTE_APP_CONTROL_ENABLED));
    }

    // Delivered as Android does, to the receivers the manifest declares for it. (Robolectric's own
    // sendBroadcast drops the data scheme of manifest filters.)
    private void broadcast(String action, String packageName) throws Exception {
        // The package: data URI lets the intent match manifest filters that declare the package
        // scheme.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        // Each receiver the package manager resolves is built through its no-argument constructor
        // and called directly.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        // A receiver may start ApplicationControlService. The test checks it is that service and
        // runs it by hand, with flags 0 and start id 1, so its work happens before the assertions.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(ApplicationControlService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(ApplicationControlService.class, started).create().startCommand(0, 1);
        }
    }

    @Test
    public void packageChangesReachAppControl() throws Exception {
        // With BLOCK_NEW_APPS on, a newly added package is recorded but not allowed.
        settings.setBoolSetting(SettingKey.BLOCK_NEW_APPS, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.new");
        assertTrue(settings.getPackageIds().contains("com.example.new"));
        assertFalse(settings.isAllowed("com.example.new"));

        // With the flag off, the next added package is allowed.
        settings.setBoolSetting(SettingKey.BLOCK_NEW_APPS, false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertTrue(settings.isAllowed("com.example.other"));

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.new");
        assertFalse(settings.getPackageIds().contains("com.example.new"));

        // An added event for the app's own package starts no service and adds nothing. The count
        // is 1: com.example.new and com.example.other were added, then com.example.new was
        // removed.
        broadcast(Intent.ACTION_PACKAGE_ADDED, app.getPackageName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, settings.getCount());
    }
}
