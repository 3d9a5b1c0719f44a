package app.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.fsecure.ufo.UltraLightServiceBase;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

/**
 * What the scanner service shows of itself: its launch intent and its foreground notification.
 */
public final class ServiceState {
    static final String DEFAULT_CHANNEL = "com.fsecure.ufo.scanner";

    public final Context context;
    public final UltraLightServiceBase base;
    public Intent launchIntent;
    public Notification foregroundNotification;
    public boolean foreground;
    public final Notifier notifier;

    public ServiceState(Context context, UltraLightServiceBase base) {
        this.context = context;
        this.base = base;
        this.notifier = new Notifier(context);
        // A new start reads back the launch intent that setLaunchIntent persisted.
        String uri = Settings.getInstance().getString("ULSETT_z16");
        if (!TextUtils.isEmpty(uri)) {
            try {
                launchIntent = Intent.parseUri(uri, 0);
            } catch (URISyntaxException e) {
                // An unreadable intent leaves the notification without one.
            }
        }
    }

    /**
     * Shows n in the foreground under id; the service's other notifications are taken down.
     */
    public void startForeground(int id, Notification n) {
        notifier.cancel();
        base.startForeground(id, n);
        notifier.posted.add(id);
    }

    /**
     * The default foreground notification, on the channel the client set with its own
     * notification or else on the service's own channel.
     */
    public Notification buildNotification(Context context, UltraLightServiceBase base) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = Settings.getInstance().getString("ULSETT_z39");
            if (TextUtils.isEmpty(channelId)) {
                channelId = DEFAULT_CHANNEL;
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(channelId, "Scanner", NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setOngoing(true);
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * Posts the service's notifications and remembers their ids, so cancel takes down all of them.
     */
    public static final class Notifier {
        private final NotificationManager manager;
        private final Set<Integer> posted = new HashSet<>();
        // The id of the last notification posted: the client's foreground one.
        public int lastId;

        Notifier(Context context) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        public synchronized void notify(int id, Notification n) {
            manager.notify(id, n);
            posted.add(id);
            lastId = id;
        }

        public synchronized void cancel() {
            for (int id : posted) {
                manager.cancel(id);
            }
            posted.clear();
        }
    }
}
