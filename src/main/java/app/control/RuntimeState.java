package app.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * What a crash report reads of the running app.
 */
final class RuntimeState {
    final Source source;

    RuntimeState(Context context) {
        source = new Source(context);
    }

    static final class Source {
        private PackageInfo info;

        Source(Context context) {
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
        }

        // The app's build: its version name and code; null once released or when unknown.
        @SuppressWarnings("deprecation")
        ByteString getBuildId() {
            return info == null ? null : ByteString.fromString(info.versionName + "+" + info.versionCode);
        }

        void release() {
            info = null;
        }
    }
}
