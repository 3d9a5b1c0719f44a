/*
 * Wraps the platform Notification.Builder, BigTextStyle and Action in small classes whose setters
 * return themselves so calls chain. Each setter passes its value straight to the wrapped platform
 * object, and build() returns the platform notification. The style and action wrappers expose
 * their platform object to the builder within the package.
 */
package app.control;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * The notification builder the helper uses, handing on to android.app.Notification.Builder (the
 * support library isn't served here).
 */
public final class NotificationCompat {
    /**
     * Re-exports the platform's maximum priority constant unchanged.
     */
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    private NotificationCompat() {
    }

    /**
     * Deprecation warnings are silenced because the priority, defaults and pre-O constructor calls
     * are deprecated on newer API levels.
     */
    @SuppressWarnings("deprecation")
    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // From API 26 (O) on, the builder takes the channel id. Before that the id is dropped,
            // since the older constructor has no such parameter.
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /**
         * Passes on the platform style held by the wrapper, not the wrapper itself.
         */
        public Builder setStyle(BigTextStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        /**
         * Each call adds one more action, and nothing here removes earlier ones.
         */
        public Builder addAction(Action action) {
            builder.addAction(action.action);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static final class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    /**
     * The Action constructor that takes an icon id is deprecated on newer platforms, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    public static final class Action {
        final Notification.Action action;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action(icon, title, intent);
        }
    }
}
