package app.control;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * What the system lets the app do.
 */
public final class AppState {
    private final Context context;

    private AppState(Context context) {
        this.context = context;
    }

    public static AppState get(Context context) {
        return new AppState(context);
    }

    // Whether the user lets the app post notifications; before N they can't be turned off.
    public boolean isEnabled() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled();
    }
}
