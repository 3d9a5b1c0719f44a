/*
 * Builds and posts the app's system notifications and registers the notification channels they are
 * posted on. A caller passes a negative integer id and optional arguments to showNotification,
 * which asks buildNotificationData to pick a builder method for that id. The builder fills a
 * NotificationData with title, sub text, text, channel id and sometimes actions.
 * applyNotificationFlags then sets flags and priority for the same id, and buildNotification turns
 * the data into a platform Notification. The channel ids set by the builders match the ids
 * registered in createChannels, which the constructor runs so the channels exist before anything
 * is posted.
 */
package app.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.fsecure.ms.cosmote.R;
import com.fsecure.ms.engine.MobileSecurityApplication;
import com.fsecure.ms.push.PushNotificationMessage;
import com.fsecure.ms.settings.ApplicationSettings;
import com.fsecure.ms.settings.FsmsNotification;
import com.fsecure.ms.tracking.TrackingHelper;
import com.fsecure.ms.ui.PasswordVerificationActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for managing notifications.
 */
public final class NotificationHelper
{
    /** Notification-related fields for family rules */
    public enum FamilyRulesField
    {
        /**
         * The order of these constants is part of the contract with callers of family rules id
         * -45: each ordinal is the index into the args array, so args[0] is the remaining time,
         * args[1] the time limit switch, args[2] the bed time state, args[3] the bed time end and
         * args[4] the daily limit switch.
         */
        TIME_REMAINING,
        IS_TIME_LIMITS_ENABLED,
        IS_BED_TIME,
        END_TIME_OF_BED_TIME,
        IS_DAILY_LIMIT_ENABLED
    }

    /**
     * Shared by every builder method; most builders return null when it is null.
     */
    public Context context = null;
    /**
     * Stays null when the constructor gets a null context, since it is only looked up from the
     * context.
     */
    public android.app.NotificationManager notificationManager = null;

    public NotificationHelper(Context c)
    {

        context = c;

        // Guards against a null context: the system service lookup and channel creation both need
        // one.
        if (context != null)
        {
            notificationManager = (android.app.NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Passing false only creates channels when the family rules service channel is
            // missing, so building a helper repeatedly does not re-register everything.
            createChannels(context, false);
        }
    }

    /**
     * Submit notification tracking
     */
    public void trackNotificationSettings() {
        // The overall enabled state is always reported, even on platform versions without channels
        // or when JSON building fails part way.
        boolean notificationsEnabled = AppState.get(context).isEnabled();
        JSONObject finalPayload = new JSONObject();
        try {

            finalPayload.put("notifications_enabled", notificationsEnabled);


            // Channels exist only from Android 8.0 (API 26), so older devices send a payload with
            // just the enabled flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<NotificationChannel> channelList = notificationManager.getNotificationChannels();

                JSONArray jsonChannels = new JSONArray();
                // One JSON object per registered channel, capturing the settings the user can
                // change from the system settings screen.
                for (NotificationChannel nc : channelList) {
                    JSONObject jsonChannel = new JSONObject();
                    jsonChannel.put("channel_id", nc.getId());
                    jsonChannel.put("can_show_badge", nc.canShowBadge());
                    jsonChannel.put("importance", nc.getImportance());
                    jsonChannel.put("lock_screen_visibility", nc.getLockscreenVisibility());
                    jsonChannel.put("should_show_lights", nc.shouldShowLights());
                    jsonChannel.put("should_vibrate", nc.shouldVibrate());
                    jsonChannels.put(jsonChannel);
                }

                finalPayload.put("channels", jsonChannels);
            }
        }
        catch (JSONException je) {}

        // A JSONException is swallowed above, so whatever was put into the payload before the
        // failure is still sent here.
        TrackingHelper th = TrackingHelper.getInstance();
        th.track(80, finalPayload);
    }

    /**
     * Creates the notification channels.
     *
     * @param context context used to access the notification service and resources
     * @param deleteExisting true to create the channels even if they already exist
     */
    public static void createChannels(Context context, boolean deleteExisting)
    {
        // On versions before Android 8.0 this method does nothing, since notifications there carry
        // no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Checks for old channels, if any exists, then it
            // deletes all notification channels.
            boolean legacyFound = false;
            // Either of two older channel ids being present marks the channel layout as outdated.
            if (mNotificationManager
                    .getNotificationChannel("com.f-secure.safe.notification.channel.default") != null) {
                legacyFound = true;
            }
            if (mNotificationManager
                    .getNotificationChannel(
                            "com.fsecure.z.safe.notification.channel.010.harmful_items") != null) {
                legacyFound = true;
            }
            // When an outdated layout is found every registered channel is deleted, current ones
            // included; this makes the family rules service check below find nothing and recreate
            // the full set.
            if (legacyFound) {
                List<android.app.NotificationChannel> existingChannels = mNotificationManager
                        .getNotificationChannels();
                for (android.app.NotificationChannel l : existingChannels) {
                    mNotificationManager.deleteNotificationChannel(l.getId());
                }
            }

            // The family rules service channel acts as the marker that the current set is
            // registered; deleteExisting only forces re-registration and deletes nothing itself.
            // Registering an id that already exists does not reset settings the user changed.
            if (mNotificationManager
                    .getNotificationChannel("com.fsecure.z2.nc.020.family_rules_service") == null
                    || deleteExisting)
            {
                // create "notifications" channel

                String channelId = context.getString(R.string.ultralight_notification_channel_id);
                CharSequence channelName = context
                        .getString(R.string.ultralight_notification_channel_name);
                android.app.NotificationChannel channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                // The first channel takes its id from a string resource; buildResourceNotification
                // and buildDefaultNotification read the same resource, so the two stay in step.
                mNotificationManager.createNotificationChannel(channel);

                channelId = "com.fsecure.z2.nc.010.harmful_items";
                channelName = context
                        .getString(R.string.ultralight_notification_harmfulitems_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                }

                // Harmful items use default importance, one step above the low importance most
                // channels here get.
                mNotificationManager.createNotificationChannel(channel);

                channelId = "com.fsecure.z2.nc.020.family_rules_service";
                channelName = context
                        .getString(R.string.ultralight_familyrules_service_notification_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                mNotificationManager.createNotificationChannel(channel);

                channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                channelName = context
                        .getString(R.string.ultralight_familyrules_alerts_notification_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setShowBadge(false);
                }

                mNotificationManager.createNotificationChannel(channel);

                channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                channelName = context
                        .getString(R.string.ultralight_installed_app_safe_notification_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                mNotificationManager.createNotificationChannel(channel);

                // The finder channel is only created when the finder feature is enabled
                {
                    Feature feature = Feature.FINDER;

                    // Either of the two boolean resources turning the feature on is enough to
                    // register the finder channel; with both false, no finder channel exists on
                    // the device.
                    boolean finderEnabled =
                        context.getResources().getBoolean(feature.flagResId)
                            || context.getResources().getBoolean(feature.altFlagResId);

                    if (finderEnabled) {

                        channelId = "com.fsecure.z2.nc.050.finder";

                        channelName = context
                            .getString(R.string.ultralight_finder_notification_channel_name);

                        channel = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            channel = new android.app.NotificationChannel(channelId, channelName,
                                android.app.NotificationManager.IMPORTANCE_LOW);
                            channel.setShowBadge(false);
                        }
                        mNotificationManager.createNotificationChannel(channel);
                    }
                }

                channelId = "com.fsecure.z2.nc.060.browsing";
                channelName = context
                        .getString(R.string.ultralight_browsing_notification_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                mNotificationManager.createNotificationChannel(channel);


                MobileSecurityApplication.ensureStarted();

                channelId = "com.fsecure.z2.nc.080.banking";
                channelName = context
                        .getString(R.string.ultralight_banking_notification_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                mNotificationManager.createNotificationChannel(channel);

                channelId = "com.fsecure.z2.nc.090.lifecycle";
                channelName = context
                        .getString(R.string.lifecycle_notification_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                }

                mNotificationManager.createNotificationChannel(channel);

                channelId = "com.fsecure.z2.nc.100.subscription";
                channelName = context
                        .getString(R.string.ultralight_subscription_notification_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_LOW);
                    // The subscription channel is the only one registered with badges shown.
                    channel.setShowBadge(true);
                }

                mNotificationManager.createNotificationChannel(channel);


                channelId = "com.fsecure.z2.nc.110.important_alerts";
                channelName = context
                        .getString(R.string.ultralight_important_alert_channel_name);
                channel = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Important alerts get high importance; buildNotification also raises priority
                    // for this id so older devices treat it the same way.
                    channel = new android.app.NotificationChannel(channelId, channelName,
                            android.app.NotificationManager.IMPORTANCE_HIGH);
                    channel.setShowBadge(false);
                }

                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Queries a channel id for the given notification type.
     *
     * @param fSecureNotification {@link FsmsNotification}
     * @return if present, the channel identifier. Null otherwise.
     */
    public static String channelIdFor(FsmsNotification fSecureNotification)
    {
        // Only the five listed notification types map to a channel; any other value returns null,
        // so callers must handle a missing channel.
        String channelId = null;
        switch (fSecureNotification)
        {
            case SHOW_BROWSER_ENFORCEMENT_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.060.browsing";
                break;
            case SHOW_IN_APP_PUSH_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.090.lifecycle";
                break;
            case SHOW_WIFI_WARN_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.070.wifi";
                break;
            case SHOW_TRUSTED_BANKING_SITE_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.080.banking";
                break;
            case SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION:
                channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            default:
                break;
        }

        return channelId;
    }

    /**
     * Show a notification.
     *
     * @param id identifier.
     * @param args optional arguments for the notification message.
     * @return true if created, false otherwise.
     */
    public boolean showNotification(int id, Object... args)
    {
        // A null result means the id is unknown or its builder rejected the arguments or a null
        // context; nothing is posted then.
        NotificationData data = buildNotificationData(id, args);

        if (data == null)
        {
            return false;
        }

        // Id -5 swaps in a red padlock icon for the harmful items notification, replacing whatever
        // icon the data carried.
        if (id == -5)
        {
            // Replace icon when harmful item found.
            data.iconRes = R.drawable.padlock_red_smaller;
        }

        // Builders that leave the sub text null or empty still get a fixed default shown under the
        // app name.
        if (data.subText == null || data.subText.length() == 0) {
            data.subText = "Mobile Guard";
        }

        // The tap target is set here for every id, so builders never need to set contentIntent
        // themselves.
        data.contentIntent =
            MainIntents.getNotificationPendingIntent(context, id, args);

        // Must run before buildNotification, because it sets data.priority, which the builder
        // reads.
        applyNotificationFlags(data, id);

        Notification notification = buildNotification(data);

        // Assigning replaces, rather than adds to, any flags the builder set; the id-based flags
        // from applyNotificationFlags are the only ones left.
        notification.flags = data.flags;

        // Posting uses the id as the notification tag number, so posting the same id again
        // replaces the earlier notification on screen.
        notificationManager.notify(id, notification);

        return true;
    }

    /**
     * Build notification from the data.
     *
     * @param data notification {@link NotificationData}
     * @return built notification
     */
    public Notification buildNotification(NotificationData data)
    {
        // The channel id must be non-null here, since it is compared with equals further down;
        // every builder in this class sets one on its normal path.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, data.channelId);

        builder.setSmallIcon(data.iconRes);
        builder.setContentTitle(data.title);
        builder.setContentIntent(data.contentIntent);
        builder.setSubText(data.subText);
        builder.setContentText(data.text);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(data.priority);
        builder.setDefaults(Notification.DEFAULT_ALL);

        // A non-null bigText switches to the expanded text style; builders that leave it null get
        // a single-line notification.
        if (data.bigText != null)
        {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(data.bigText);
            builder.setStyle(style);
        }

        // For important alerts, the priority taken from data is overridden with the maximum and
        // the lock screen visibility is changed.
        if (data.channelId
                .equals("com.fsecure.z2.nc.110.important_alerts"))
        {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setVisibility(2);
        }

        // The actions list is iterated without a null check, so NotificationData must always hold
        // a list, even an empty one.
        for (NotificationCompat.Action action : data.actions)
        {
            builder.addAction(action);
        }

        return builder.build();
    }

    /**
     * Set specific flags on notification as per id.
     *
     * @param data notification {@link NotificationData}
     * @param id identifier
     */
    private static void applyNotificationFlags(NotificationData data, int id)
    {
        // Each case fully overwrites data.flags; only cases -47, -5 and the default also raise
        // priority, the others keep the priority NotificationData started with.
        switch (id)
        {
            case -51:
            case -50:
            case -49:
                // Ids -51, -50 and -49 cannot be dismissed with a clear-all action.
                data.flags = Notification.FLAG_NO_CLEAR;
                break;
            case -47:
            case -5:
                // Example: id -5 gets NO_CLEAR plus AUTO_CANCEL, so clear-all leaves it but
                // tapping it removes it, and it is posted with high priority.
                data.flags = Notification.FLAG_NO_CLEAR
                        | Notification.FLAG_AUTO_CANCEL;
                data.priority = Notification.PRIORITY_HIGH;
                break;
            case -41:
            case -30:
            case -27:
            case -10:
            case -7:
                // Notifications under these ids disappear once tapped.
                data.flags = Notification.FLAG_AUTO_CANCEL;
                break;
            case -18:
                data.flags = Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_INSISTENT;
                break;
            case -14:
            case -13:
                // Ids -13 and -14 are shown as ongoing events, which the user cannot swipe away.
                data.flags = Notification.FLAG_ONGOING_EVENT;
                break;
            case -9:
            case -6:
                // Ids -6 and -9 combine all three flags, so they stay on screen while ongoing.
                data.flags = Notification.FLAG_NO_CLEAR
                        | Notification.FLAG_AUTO_CANCEL
                        | Notification.FLAG_ONGOING_EVENT;
                break;
            // Any id without its own case gets tap-to-dismiss and high priority.
            default:
                data.flags = Notification.FLAG_AUTO_CANCEL;
                data.priority =  Notification.PRIORITY_HIGH;
                break;
        }
    }

    /**
     * Build notification content data.
     *
     * @param id identifier
     * @param args optional arguments
     * @return content data
     */
    public NotificationData buildNotificationData(int id, Object... args)
    {
        NotificationData data = null;

        // Ids the switch does not list fall to the default case and return null, which
        // showNotification reports as false.
        switch (id)
        {
            case -53:
            case -47:
            case -46:
            case -45:
            case -44:
            case -23:
                // These six ids share one builder that switches on the id again to choose channel,
                // texts and actions.
                data = buildFamilyRulesNotification(id, args);
                break;
            case -52:
                data = buildInfoNotification();
                break;
            case -51:
                data = buildUpdateNotification();
                break;
            case -50:
                data = buildGenericLifecycleNotification();
                break;
            case -49:
                data = buildSubscriptionExpiredNotification();
                break;
            case -48:
                data = buildPushMessageNotification(args);
                break;
            case -43:
                data = buildSubscriptionAlertNotification();
                break;
            case -42:
                data = buildSecurityNotification();
                break;
            case -41:
                data = buildBankingSiteNotification();
                break;
            case -33:
                data = buildPurchaseNotification();
                break;
            case -32:
                data = buildTrialStartNotification();
                break;
            case -31:
                data = buildTrialEndNotification();
                break;
            case -30:
                data = buildStatusNotification();
                break;
            case -29:
                data = buildFinderNotification(args);
                break;
            case -27:
                data = buildDefaultNotification();
                break;
            case -26:
                data = buildResourceNotification(R.string.installed_app_safe_text);
                // buildResourceNotification gives the first channel by default; this line moves id
                // -26 to the installed-app-safe channel, as ids -10 and -7 do below.
                data.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            case -25:
                data = buildResourceNotification(R.string.protection_off_text);
                break;
            case -24:
                data = buildResourceNotification(R.string.protection_on_text);
                break;
            case -22:
                data = buildRenewalNotification();
                break;
            case -20:
                data = buildExpirationNotification();
                break;
            case -19:
                data = buildReminderNotification();
                break;
            case -18:
                data = buildAlertNotification(args);
                break;
            case -15:
                data = buildAppStatusNotification();
                break;
            case -14:
            case -13:
                data = buildBrowsingNotification(id);
                break;
            case -12:
                data = buildResourceNotification(R.string.scan_result_text, args);
                break;
            case -11:
                data = buildResourceNotification(R.string.definitions_up_to_date_text);
                break;
            case -10:
                data = buildResourceNotification(R.string.xns_is_safe, args);
                data.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            case -9:
                data = buildResourceNotification(R.string.scanning_text);
                break;
            case -8:
                data = buildResourceNotification(R.string.harmful_app_text, args);
                break;
            case -7:
                data = buildResourceNotification(R.string.xns_is_safe, args);
                data.channelId = "com.fsecure.z2.nc.040.installed_app_safe";
                break;
            case -6:
                data = buildResourceNotification(R.string.scanning_item_text, args);
                break;
            case -5:
                data = buildResourceNotification(R.string.rms_notification_potentially_harmful_items_detected_text);
                // The harmful items id is moved to its own channel, the one registered with
                // default importance.
                data.channelId = "com.fsecure.z2.nc.010.harmful_items";
                break;
            case -4:
                data = buildGenericLifecycleMessage(args);
                break;
            case -3:
                data = buildLifecycleNotification(args);
                break;
            case -2:
                data = buildSubscriptionNotification();
                break;
            default:
                break;
        }

        return data;
    }


    /**
     * Appends the activation status line to the given text.
     *
     * @param text Base notification text
     * @return the text followed by the activation status
     */
    private String appendActivationStatus(String text) {

        // Activation state is refreshed first so isActivated reflects current data.
        ActivationUtils.refresh();
        boolean userHasSavedActivationCode =
            ActivationUtils.isActivated();

        // If not activated, a non-empty activation code kept in settings also counts as a saved
        // code.
        if (!userHasSavedActivationCode) {
            String activationCode = ApplicationSettings.getInstance().
                getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);

            userHasSavedActivationCode = !TextUtils.isEmpty(activationCode);
        }

        // Example: text "Expires soon" becomes "Expires soon", a blank line, then the status line
        // chosen by the saved-code flag.
        text = String.format("%s\n\n%s",
                text,
                userHasSavedActivationCode ?
                    context.getString(R.string.o_days_remaining_activation_code_used, "My Secure") :
                    context.getString(R.string.o_days_remaining_pending_activation, "My Secure"));

        return(text);
    }




    /**
     * Building this data has a side effect: when the app is not enabled, it may open the main
     * screen, so calling buildNotificationData with -20 is not free of effects.
     */
    private NotificationData buildExpirationNotification()
    {
        NotificationData data = null;

        if (context == null)
        {
            return data;
        }

        // Launch the main UI once when the app is not enabled.
        if (!AppState.get(context).isEnabled())
        {
            // A stored counter makes the main screen open at most once: it is read here and set to
            // 1 after launching.
            SettingsStore store = ApplicationSettings.getInstance();


            int launchedTimes = store.getInt(
                ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT);

            // Only a count of exactly 0 launches the UI; any stored value above 0 skips it.
            if (launchedTimes == 0) {
                Intent intent = MainIntents.getMainIntent(context);
                // NEW_TASK is needed because the start may happen from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);

                // The counter is written after the activity starts, so if startActivity throws,
                // the counter stays 0 and a later call tries again.
                store.put(ApplicationSettings.Key.UI_LAUNCHED_ON_EXPIRATION_COUNT,
                        store.valueConverter.convert(Integer.valueOf(1), int.class));
            }
        }

        data = new NotificationData();

        data.title = context.getString(R.string.o_subscription_expiration_date_notification_title);

        data.subText = "Example Mobile Guard";

        String text = null;
        String bigText = null;

        ActivationUtils.refresh();
        boolean userHasSavedActivationCode =
                "https://activation.example/activate/v2/".isEmpty() ?
                    false : true;

        if (!userHasSavedActivationCode) {
            text = context.getString(
                R.string.o_subscription_expiration_date_has_passed_no_activation_code);
        } else {
            text =  context.getString(R.string.o_subscription_expiration_date_notification_text);
            // The expanded text is the short text with the activation status appended; the
            // collapsed view shows only the short text.
            bigText = appendActivationStatus(text);
        }

        data.text = text;
        data.bigText = bigText;
        data.channelId = "com.fsecure.z2.nc.100.subscription";

        return data;
    }

    /**
     * No null check on context or subscription here, unlike most builders in this class.
     */
    private NotificationData buildSubscriptionNotification()
    {
        SubscriptionInfo info = SubscriptionInfo.getInstance();
        ProductSubscription ps = info.getSubscription();

        // The remaining days are cast to int, and the count picks among zero-day, one-day and
        // plural strings.
        int days = (int) ps.getDaysRemaining();

        String title =
            context.getString(R.string.o_subscription_expiration_date_notification_title);

        String bigText = null;
        String text = null;

        ActivationUtils.refresh();
        boolean userHasSavedActivationCode =
                "https://activation.example/activate/v2/".isEmpty() ?
                    false : true;

        if (!userHasSavedActivationCode) {
            // Example: 0 days picks the zero-day string, 1 picks the one-day string, and 5 fills
            // the plural string with 5.
            if (days == 0) {
                text = context.getString(
                        R.string.o_days_remaining_no_activation_code_for_zero_days_remaining);
            } else if (days == 1) {
                text = context.getString(
                        R.string.o_days_remaining_no_activation_code_for_one_day_remaining);
            } else {
                text = context.getString(R.string.o_days_remaining_no_activation_code, days);
            }
        } else {
            if (days == 0) {
                text = context.getString(R.string.o_days_remaining_for_zero_days_remaining);
            } else if (days == 1) {
                text = context.getString(R.string.o_days_remaining_for_one_day_remaining);
            } else {
                text = context.getString(R.string.o_days_remaining, days);
            }
            // Only the branch for a saved activation code gets an expanded text with the status
            // appended.
            bigText = appendActivationStatus(text);
        }

        NotificationData data = new NotificationData();

        data.title = title;
        data.subText = "Example Mobile Guard";
        data.text = text;
        data.bigText = bigText;
        data.channelId = "com.fsecure.z2.nc.100.subscription";

        return data;
    }

    private NotificationData buildLifecycleNotification(Object... args)
    {
        NotificationData data = null;

        // Exactly two arguments are required; any other count returns null and nothing is posted.
        if (context == null || 2 != args.length)
        {
            return data;
        }

        String title = context.getString(R.string.o_safe_scanning_duration_to_expire_title);

        data = new NotificationData();

        data.title = title;
        data.subText = "Example Mobile Guard";
        // The first argument is formatted as is; the second must be an Integer, or the cast throws
        // ClassCastException.
        data.text = context.getString(R.string.l_subscription_expiration_date_text_days, args[0], (Integer) args[1]);
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    /**
     * Shared by many ids: the resource string becomes both title and text, and any channel
     * override is applied by the caller afterwards.
     */
    private NotificationData buildResourceNotification(int resourceId, Object... args)
    {
        NotificationData data = null;

        // Zero or one argument is accepted; two or more returns null. The single argument, when
        // present, fills the resource's format placeholder.
        if (context == null || (args.length != 0 && 1 != args.length))
        {
            return data;
        }

        String text = null;

        if (args.length == 0)
        {
            text = context.getString(resourceId);
        }
        else
        {
            text = context.getString(resourceId, args[0]);
        }

        data = new NotificationData();

        data.title = text;
        data.subText = "Example Mobile Guard";
        data.text = text;
        // The default channel id comes from the same resource createChannels used for its first
        // low importance channel.
        data.channelId =
            context.getString(R.string.ultralight_notification_channel_id);


        return data;
    }

    private NotificationData buildGenericLifecycleNotification()
    {
        NotificationData data = null;

        if (context == null)
            return data;

        data = new NotificationData();

        // No title; the sub text and formatted text carry the message.
        data.title = null;
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.zs_ui_default_notification_content_text, "Example Mobile Guard");
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    private NotificationData buildUpdateNotification()
    {
        NotificationData data = null;

        if (context == null)
            return data;

        data = new NotificationData();

        data.title = null;
        // The sub text here comes from a resource, not the fixed product label most builders use.
        data.subText = context.getString(R.string.zs_ui_default_notification_content_title);
        data.text = context.getString(R.string.zs_ui_update_notification_content_text, "Example Mobile Guard");
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    private NotificationData buildGenericLifecycleMessage(Object... args)
    {
        NotificationData data = null;

        // Exactly one argument is needed, which fills the placeholder in the expiry text.
        if (context == null || 1 != args.length)
        {
            return data;
        }

        String title = context.getString(R.string.o_safe_scanning_duration_to_expire_title);

        data = new NotificationData();

        data.title = title;
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.o_safe_scanning_duration_one_month_to_expire_text, args[0]);
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    private NotificationData buildFinderNotification(Object... args)
    {
        NotificationData data = null;

        // Exactly one argument is needed, and it must be a String, since it is cast directly into
        // the text.
        if (context == null || 1 != args.length)
        {
            return data;
        }

        data = new NotificationData();

        data.title = context.getString(R.string.finder_feature_name);
        data.subText = "Example Mobile Guard";
        data.text = (String) args[0];
        // This channel exists only when the finder feature flags were on during createChannels.
        data.channelId = "com.fsecure.z2.nc.050.finder";
        return data;
    }

    private NotificationData buildDefaultNotification()
    {
        NotificationData data = null;

        if (context == null)
        {
            return data;
        }

        data = new NotificationData();
        data.title = context.getString(R.string.default_notification_content_text);
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.default_notification_content_text);
        data.channelId =
            context.getString(R.string.ultralight_notification_channel_id);
        return data;
    }

    private NotificationData buildStatusNotification()
    {
        NotificationData data = null;

        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = context.getString(R.string.device_protected_text);
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.device_protected_text);
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    private NotificationData buildBrowsingNotification(int id)
    {
        NotificationData data = null;

        if (context == null)
        {
            return data;
        }

        // Id -13 selects the protection-off text; every other id passed here, in practice -14,
        // selects the protection-on text.
        int textId = id == -13 ? R.string.browsing_protection_off_text
                : R.string.browsing_protection_on_text;

        data = new NotificationData();

        data.title = null;
        data.subText = "Example Mobile Guard";
        data.text = context.getString(textId, "Safe Browser");

        data.channelId = "com.fsecure.z2.nc.060.browsing";
        return data;
    }

    private NotificationData buildAppStatusNotification()
    {
        NotificationData data = null;

        if (context == null)
        {
            return data;
        }

        String text = context.getString(R.string.check_status_notification_text);

        data = new NotificationData();

        data.title = "Example Mobile Guard";
        data.subText = "Example Mobile Guard";
        data.text = text;
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }


    /**
     * Build reminder notification content.
     *
     * @return reminder notification content
     */
    private NotificationData buildReminderNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        String title = context.getString(R.string.o_reminder_get_secured_title);



        // Activation state is refreshed even though neither string below depends on it.
        ActivationUtils.refresh();
        String text = context.getString(R.string.o_reminder_get_secured_text);



        data = new NotificationData();

        data.title = title;
        data.subText = "Example Mobile Guard";
        data.text = text;
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    /**
     * Build renewal notification content.
     *
     * @return renewal notification content
     */
    private NotificationData buildRenewalNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        String text = context.getString(R.string.reminder_renewal_notification_text,
            "Example Mobile Guard");

        data = new NotificationData();

        data.title = "Example Mobile Guard";
        data.subText = "Example Mobile Guard";
        data.text = text;
        data.channelId = "com.fsecure.z2.nc.100.subscription";
        return data;
    }

    /**
     * Build trial end notification content.
     *
     * @return trial end notification content
     */
    private NotificationData buildTrialEndNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = context.getString(R.string.subscription_trial_end_notification_title);
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.subscription_trial_end_notification_text);
        data.channelId = "com.fsecure.z2.nc.100.subscription";
        return data;
    }

    /**
     * Build trial start notification content.
     *
     * @return trial start notification content
     */
    private NotificationData buildTrialStartNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = context.getString(R.string.subscription_trial_start_notification_title);
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.subscription_trial_start_notification_text);
        data.channelId = "com.fsecure.z2.nc.100.subscription";
        return data;
    }

    /**
     * Build purchase notification content.
     *
     * @return purchase notification content
     */
    private NotificationData buildPurchaseNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        // The title reuses the trial end title resource, while the text is the purchase reminder.
        data.title = context.getString(R.string.subscription_trial_end_notification_title);
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.reminder_purchase_notification_text);
        data.channelId = "com.fsecure.z2.nc.100.subscription";
        return data;
    }

    /**
     * Building banking notification content.
     *
     * @return banking notification content
     */
    private NotificationData buildBankingSiteNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = context.getString(R.string.trusted_bank_site_notification_text);
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.trusted_bank_site_notification_text);
        data.channelId = "com.fsecure.z2.nc.080.banking";
        return data;
    }

    /**
     * Build custom alert notification content.
     * @param args title and text for the notification, in that order
     * @return custom alert notification content
     */
    private NotificationData buildAlertNotification(Object... args)
    {
        NotificationData data = null;
        // This requires exactly two args, both Strings: the title and the text.
        if (context == null || 2 != args.length)
        {
            return data;
        }

        data = new NotificationData();
        data.title = (String) args[0];
        data.subText = "Mobile Guard";
        data.text = (String) args[1];
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    /**
     * Build family rules, browser settings and other alert notification content.
     * @param id notification Id
     * @param args parameters used to build notification content
     * @return alert notification content
     */
    private NotificationData buildFamilyRulesNotification(int id, Object... args)
    {
        // Unlike the other builders, this one does not check context for null before using it.
        NotificationData data = new NotificationData();

        String title = null;
        String subText = null;

        // Text starts as an empty-string resource, so cases that leave it unchanged show an empty
        // text rather than null.
        String text = context.getString(R.string.zs_empty_string);
        String channelId = null;

        switch (id)
        {
            case -53:
            {
                title = context.getString(R.string.important_alert_title);
                // The important alert shows only its title, repeated as sub text, with no body
                // text.
                text = null;
                channelId = "com.fsecure.z2.nc.110.important_alerts";
                // Sub text repeats the title for this id.
                subText = title;
                break;
            }
            case -47:
            {
                subText = context.getString(R.string.family_rules_alert_subtext);
                ActivationUtils.refresh();
                text = !"https://%1$s.gateway.example/client-api/v3/clients/me/products/app".isEmpty()
                        ? context.getString(R.string.family_rules_alert_text) : context.getString(R.string.family_rules_signin_text);
                // Family rules alerts use the default importance channel.
                channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                break;
            }
            case -46:
            {
                subText = context.getString(R.string.family_rules_active_subtext);
                channelId = "com.fsecure.z2.nc.090.lifecycle";
                break;
            }
            case -45:
            {
                // Sign-in state picks the logged-in or not-logged-in sub text and also chooses
                // which message strings apply below.
                SettingsStore pref = ApplicationSettings.getInstance();
                boolean userLoggedIn = pref.getBoolean(
                    ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
                if (userLoggedIn)
                {
                    subText = context.getString(R.string.rms_notification_familyrules_service_logged_in_safe_digi_parenting);

                } else
                {
                    subText = context.getString(R.string.rms_notification_familyrules_service_not_logged_in);
                }

                // The args array must hold at least five elements in FamilyRulesField order; fewer
                // throws ArrayIndexOutOfBoundsException, and wrong types throw ClassCastException.
                // Index 4 is read here even when only bed time applies.
                int remainingTime =
                    ((Integer) args[FamilyRulesField.TIME_REMAINING.ordinal()]).intValue();
                boolean isTimeLimitEnabled =
                    ((Boolean) args[FamilyRulesField.IS_TIME_LIMITS_ENABLED.ordinal()]).booleanValue();
                boolean isBedTime =
                    ((Boolean) args[FamilyRulesField.IS_BED_TIME.ordinal()]).booleanValue();
                boolean isDailyLimitEnabled =
                    ((Boolean) args[FamilyRulesField.IS_DAILY_LIMIT_ENABLED.ordinal()]).booleanValue();

                // Bed time is checked first and only when the user is signed in; it reads the end
                // time string and ends the case on the alerts channel.
                if (userLoggedIn && isTimeLimitEnabled && isBedTime)
                {
                    String endTimeOfBedTime =
                        (String) args[FamilyRulesField.END_TIME_OF_BED_TIME.ordinal()];
                    text = context.getString(R.string.rms_notification_familyrules_service_logged_in_bedtime_message_body,
                        endTimeOfBedTime);
                    channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                    break;
                }

                // Remaining time is in milliseconds and must be positive; zero or negative time
                // skips to the checks further down.
                if (isTimeLimitEnabled && isDailyLimitEnabled && remainingTime > 0)
                {
                    // Integer division truncates: 5,400,000 ms gives 90 minutes, while 59,999 ms
                    // gives 0 minutes.
                    int totalTimeRemaining = remainingTime / (60 * 1000); // in minutes

                    // Example: 90 minutes splits into 1 hour and 30 minutes, giving the hour and
                    // minute string; 60 minutes gives 1 hour and 0 minutes, giving the hours-only
                    // string.
                    int timeRemainingHr = (totalTimeRemaining / 60);
                    int timeRemainingMin = totalTimeRemaining - timeRemainingHr * 60;

                    if (userLoggedIn)
                    {

                        if (timeRemainingHr == 0)
                        { // Print min
                            text = context.getString(R.string.rms_notification_familyrules_service_logged_in_hasRestriction_minLeftMessageText,
                                timeRemainingMin);
                        } else
                        {
                            if (timeRemainingMin == 0)
                            { // Print Hr only
                                text = context.getString(R.string.rms_notification_familyrules_service_logged_in_hasRestriction_hrLeftMessageText,
                                    timeRemainingHr);
                            } else
                            { // Print hr and min
                                text = context.getString(R.string.rms_notification_familyrules_service_logged_in_hasRestriction_hrMinLeftMessageText,
                                    timeRemainingHr, timeRemainingMin);
                            }
                        }
                    } else
                    {
                        if (timeRemainingHr == 0)
                        { // Print min
                            text = context.getString(
                            R.string.rms_notification_familyrules_service_not_logged_in_hasRestriction_minLeftMessageText,
                            timeRemainingMin);
                        } else
                        {
                            if (timeRemainingMin == 0)
                            { // Print Hr only
                                text = context.getString(
                                    R.string.rms_notification_familyrules_service_not_logged_in_hasRestriction_hrLeftMessageText,
                                    timeRemainingHr);
                            } else
                            { // Print hr and min
                                text = context.getString(
                                    R.string.rms_notification_familyrules_service_not_logged_in_hasRestriction_hrMinLeftMessageText,
                                    timeRemainingHr, timeRemainingMin);
                            }
                        }
                    }
                    // Time-left messages go on the low importance service channel, not the alerts
                    // channel.
                    channelId = "com.fsecure.z2.nc.020.family_rules_service";
                    break;
                }

                ActivationUtils.refresh();
                boolean userHasSavedActivationCode =
                        "https://%1$s.gateway.example/client-api/v3/clients/me/products/app".isEmpty() ?
                                false : true;



                if (!userHasSavedActivationCode && isTimeLimitEnabled && remainingTime <= 0)
                {
                    channelId = "com.fsecure.z2.nc.030.family_rules_alerts";
                    // The action opens the password check screen with a flag extra asking for
                    // extra time. CLEAR_TOP reuses an existing copy of that screen, and
                    // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0.
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, PasswordVerificationActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .putExtra(
                                        "com.fsecure.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED", true),
                        PendingIntent.FLAG_CANCEL_CURRENT);

                    text = context.getString(R.string.rms_notification_familyrules_add_more_time);
                    NotificationCompat.Action action = new NotificationCompat.Action(
                        R.drawable.familyrules_notification_add_more_time,
                        context.getText(R.string.rms_familyrules_parental_area_text),
                        pIntent);
                    // The action is added to data directly, since the shared fields are only
                    // copied after the switch.
                    data.actions.add(action);
                    break;
                }
                // All remaining cases for -45 fall back to the service channel with the empty
                // default text.
                channelId = "com.fsecure.z2.nc.020.family_rules_service";
                break;
            }
            case -44:
            {
                // The action opens this app's page in the system app settings; CLEAR_TASK starts
                // that screen in a fresh task.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The package scheme URI tells the settings screen which app to show.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));

                // Request code 0 with FLAG_CANCEL_CURRENT matches the add-time intent above, so
                // building one of them cancels the other's pending intent if it is still held.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.rms_setting_gear, context
                        .getText(R.string.rms_notification_web_browser_settings), pIntent);
                data.actions.add(action);

                subText = context.getString(R.string.rms_notification_browser_setting_title);
                channelId = "com.fsecure.z2.nc.060.browsing";
                break;
            }
            case -23:
            {
                subText = context.getString(R.string.finder_active_subtext);
                ActivationUtils.refresh();
                if (!"https://activation.example/iframe/-sso/product".isEmpty())
                {
                    channelId = "com.fsecure.z2.nc.050.finder";
                    break;
                }
                channelId = "com.fsecure.z2.nc.020.family_rules_service";
                break;
            }
            default:
                break;
        }
        // These shared fields are copied for every id; bigText always equals text, so the expanded
        // style appears whenever text is non-null.
        data.subText = subText;
        data.text = text;
        data.bigText = text;
        data.channelId = channelId;
        data.title = title;

        return data;
    }

    private NotificationData buildSecurityNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = null;
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.security_notification_text);
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;
    }

    private NotificationData buildSubscriptionAlertNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = null;
        data.subText = "Example Mobile Guard";
        data.text = context.getString(R.string.expired_notification_text,
            "Mobile Guard");
        data.channelId = "com.fsecure.z2.nc.100.subscription";
        return data;
    }

    private NotificationData buildPushMessageNotification(Object... args)
    {
        NotificationData data = null;
        // Two arguments are required even though only the first is read; any other count returns
        // null.
        if (context == null || 2 != args.length)
        {
            return data;
        }

        // The first argument must be a PushNotificationMessage, or the cast throws
        // ClassCastException.
        PushNotificationMessage message = (PushNotificationMessage) args[0];

        data = new NotificationData();

        // The message title becomes the sub text and the title is left unset, so the body is the
        // main visible text.
        data.subText = message.title;
        data.text = message.body;
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";
        return data;

    }

    private NotificationData buildSubscriptionExpiredNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = null;
        data.subText = context.getString(R.string.expired_notification_status_text,
            "Mobile Guard");
        data.text = context.getString(R.string.o_subscription_status_expired_text);
        data.channelId = "com.fsecure.z2.nc.100.subscription";
        return data;
    }

    private NotificationData buildInfoNotification()
    {
        NotificationData data = null;
        if (context == null)
        {
            return data;
        }

        data = new NotificationData();

        data.title = null;
        data.subText = context.getString(R.string.hv_app_to_app_update_failed_title);
        // Only bigText is set and text stays unset, so the collapsed view shows no content text
        // and the message appears through the expanded style.
        data.bigText = context.getString(R.string.o_app_update_failed_big_text,
            "Example Mobile Guard");
        data.channelId = "com.fsecure.z2.nc.090.lifecycle";

        return data;
    }
}
