/*
 * Posts notifications through NotificationHelper.showNotification, each identified by a negative
 * number followed by its arguments, and reads them back from Robolectric's notification manager.
 * The tests check titles, texts, flags, icons and channel ids, the channels made when the helper
 * is built, the static channelIdFor mapping, the subscription countdown texts and the tracking
 * event sent to a local collector. The notification id used for lookup is the same number passed
 * to showNotification.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.fsecure.ms.cosmote.R;
import com.fsecure.ms.push.PushNotificationMessage;
import com.fsecure.ms.settings.ApplicationSettings;
import com.fsecure.ms.settings.FsmsNotification;
import com.fsecure.ms.ui.PasswordVerificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import standin.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The helper is built with the test instance, so its channels exist before any test body runs.
     */
    private final NotificationHelper helper = new NotificationHelper(app);

    /**
     * The post must be accepted, and it is then found under its own id.
     */
    private Notification post(int id, Object... args) {
        assertTrue(helper.showNotification(id, args));
        return shadowOf(nm).getNotification(id);
    }

    /**
     * An extra that is absent gives null instead of a NullPointerException.
     */
    private static String text(Notification n, String extra) {
        CharSequence value = n.extras.getCharSequence(extra);
        return value == null ? null : value.toString();
    }

    @Test
    public void startCreatesTheChannels() {
        List<String> ids = nm.getNotificationChannels().stream().map(NotificationChannel::getId).collect(Collectors.toList());
        // Eleven channels exist. The number inside each id gives its place in the list.
        assertEquals(11, ids.size());
        assertTrue(ids.contains("com.fsecure.z2.nc.050.finder"));
        assertEquals("Account and protection status", nm.getNotificationChannel("com.fsecure.z2.nc.090.lifecycle").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("com.fsecure.z2.nc.110.important_alerts").getImportance());
    }

    @Test
    public void familyRulesNotifications() {
        Notification alert = post(-53);
        assertEquals("The app needs your attention", text(alert, Notification.EXTRA_TITLE));
        assertEquals("com.fsecure.z2.nc.110.important_alerts", alert.getChannelId());

        Notification rules = post(-47);
        assertEquals("Family rules", text(rules, Notification.EXTRA_SUB_TEXT));
        // The flags must be exactly these two, with no others set.
        assertEquals(Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL, rules.flags);

        // The bedtime and time-left texts are checked with this setting on.
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        Notification bedtime = post(-45, 0, true, true, "07:00", false);
        assertEquals("It is bedtime until 07:00.", text(bedtime, Notification.EXTRA_TEXT));
        assertEquals("com.fsecure.z2.nc.030.family_rules_alerts", bedtime.getChannelId());
        Notification timeLeft = post(-45, 5400000, true, false, null, true);
        // 5400000 ms is 90 minutes, which is shown as "1 hr 30 min".
        assertEquals("1 hr 30 min left today.", text(timeLeft, Notification.EXTRA_TEXT));
        assertEquals("com.fsecure.z2.nc.020.family_rules_service", timeLeft.getChannelId());
        // No time left: the add-more-time branch needs an empty activation address, which this
        // build has not, so the service notification stays.
        Notification noTime = post(-45, 0, true, false, null, true);
        assertEquals("com.fsecure.z2.nc.020.family_rules_service", noTime.getChannelId());
        assertEquals(0, noTime.actions == null ? 0 : noTime.actions.length);

        Notification browser = post(-44);
        assertEquals("Settings", browser.actions[0].title.toString());
        assertEquals("com.fsecure.z2.nc.060.browsing", browser.getChannelId());
    }

    @Test
    public void messagesAlertsAndHarmfulItems() {
        // The message's title goes to the subtext and its body to the text. The second argument is
        // null.
        Notification push = post(-48, new PushNotificationMessage("Offer", "Half price"), null);
        assertEquals("Offer", text(push, Notification.EXTRA_SUB_TEXT));
        assertEquals("Half price", text(push, Notification.EXTRA_TEXT));

        Notification alert = post(-18, "Backup ready", "Your photos are saved.");
        assertEquals("Backup ready", text(alert, Notification.EXTRA_TITLE));
        assertEquals("Your photos are saved.", text(alert, Notification.EXTRA_TEXT));
        // These two flags exactly, so the alert repeats its sound until it is dismissed.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT, alert.flags);

        Notification harmful = post(-5);
        assertEquals(R.drawable.padlock_red_smaller, harmful.getSmallIcon().getResId());
        assertEquals("com.fsecure.z2.nc.010.harmful_items", harmful.getChannelId());

        // An unknown id, and -18 given only a title, are refused with false, and the number of
        // posted notifications stays the same.
        int posted = shadowOf(nm).size();
        assertFalse(helper.showNotification(-99));
        assertFalse(helper.showNotification(-18, "only a title"));
        assertEquals(posted, shadowOf(nm).size());

        // channelIdFor maps a notification kind to its channel without posting anything.
        assertEquals("com.fsecure.z2.nc.060.browsing", NotificationHelper.channelIdFor(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc.090.lifecycle", NotificationHelper.channelIdFor(FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc.070.wifi", NotificationHelper.channelIdFor(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc.080.banking", NotificationHelper.channelIdFor(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION));
        assertEquals("com.fsecure.z2.nc.040.installed_app_safe", NotificationHelper.channelIdFor(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION));
    }

    /**
     * One hour is added to the expiry so that the time passing before the post cannot lower the
     * day count. For example, days = 5 gives five days and one hour, which is shown as "in 5
     * days".
     */
    private String daysLeft(int days) {
        long expiry = System.currentTimeMillis() + days * DaySchedule.DAY_MILLIS + 3600000L;
        ApplicationSettings.getInstance().put(ApplicationSettings.Key.SUBSCRIPTION_EXPIRY_DATE, expiry);
        return text(post(-2), Notification.EXTRA_TEXT);
    }

    @Test
    public void subscriptionDaysAndExpiry() {
        assertEquals("Your subscription ends today.", daysLeft(0));
        assertEquals("Your subscription ends tomorrow.", daysLeft(1));
        assertEquals("Your subscription ends in 5 days.", daysLeft(5));
        // The long text of the last countdown notification, still posted under -2, ends with this
        // sentence.
        assertTrue(text(shadowOf(nm).getNotification(-2), Notification.EXTRA_BIG_TEXT).endsWith("is waiting to be used."));

        // With notifications off, the expiry notification opens the main screen, once.
        shadowOf(nm).setNotificationsEnabled(false);
        post(-20);
        post(-20);
        // Only one activity was started for the two posts.
        assertEquals(PasswordVerificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationSettingsAreTracked() throws Exception {
        LocalServer server = new LocalServer(0);
        Config config = new Config();
        config.url = server.url("/collector");
        UpstreamApi.updateConfig(config);
        UpstreamApi.setConsent(true);
        helper.trackNotificationSettings();
        // Tracking is sent in the background, so the test polls the server's batches every 100 ms
        // for at most 100 rounds, about 10 seconds.
        for (int i = 0; i < 100 && !String.join("", server.batches).contains("tracking"); i++) {
            Thread.sleep(100);
        }
        server.stop();
        String batches = String.join("", server.batches);
        // The batch text is the failure message, to show what did arrive.
        assertTrue(batches, batches.contains("\"type\":\"tracking\""));
        // The quotes are escaped because the settings arrive as a JSON string nested inside the
        // event's JSON.
        assertTrue(batches.contains("\\\"notifications_enabled\\\":true"));
        assertTrue(batches.contains("\"id\":\"80\""));
    }
}
