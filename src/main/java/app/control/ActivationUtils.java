package app.control;

import com.fsecure.ms.settings.ApplicationSettings;

/**
 * Whether this install is activated, as kept in the app's settings.
 */
public final class ActivationUtils {
    private static volatile boolean activated;

    private ActivationUtils() {
    }

    // Reads the stored state again.
    public static void refresh() {
        activated = ApplicationSettings.getInstance().getBoolean(ApplicationSettings.Key.ACTIVATED);
    }

    public static boolean isActivated() {
        return activated;
    }
}
