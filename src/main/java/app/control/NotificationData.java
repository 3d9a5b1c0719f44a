/*
 * Holds one notification's fields for NotificationHelper to read. Every field starts empty or
 * zero, except the icon, which defaults to the app's notification drawable.
 */
package app.control;

import android.app.PendingIntent;

import com.fsecure.ms.cosmote.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What one notification shows, before NotificationHelper builds it.
 */
public final class NotificationData {
    public String title;
    public String subText;
    public String text;
    public String bigText;
    public String channelId;
    public int iconRes = R.drawable.ic_notification;
    public PendingIntent contentIntent;
    public int flags;
    public int priority;
    public final List<NotificationCompat.Action> actions = new ArrayList<>();
}
