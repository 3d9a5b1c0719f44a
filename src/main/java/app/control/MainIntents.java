package app.control;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The intents that open the app's main screen.
 */
public final class MainIntents {
    static final String EXTRA_NOTIFICATION_ID = "com.fsecure.ms.extra.NOTIFICATION_ID";

    private MainIntents() {
    }

    // The app's launch intent.
    public static Intent getMainIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Opens the main screen with the notification's id; each id has its own pending intent.
     */
    public static PendingIntent getNotificationPendingIntent(Context context, int id, Object... args) {
        Intent intent = getMainIntent(context).putExtra(EXTRA_NOTIFICATION_ID, id);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
