package app.control;

import com.fsecure.ms.settings.ApplicationSettings;

/**
 * The subscription's expiry date, kept in the app's settings.
 */
public final class ProductSubscription {
    // Whole days from now to the expiry date; 0 once it has passed.
    public long getDaysRemaining() {
        long expiry = ApplicationSettings.getInstance().getLong(ApplicationSettings.Key.SUBSCRIPTION_EXPIRY_DATE);
        return Math.max(0L, (expiry - System.currentTimeMillis()) / DaySchedule.DAY_MILLIS);
    }
}
