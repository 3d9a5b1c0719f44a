package app.control;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ServiceLauncher {

    private ServiceLauncher() {
    }

    // From O on, a service started while the app may be in the background must be a foreground one.
    public static void launch(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
