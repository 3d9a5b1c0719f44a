/*
 * Sends the analytics module's debug and error lines to Android's log under the caller's tag.
 */
package app.control;

import android.util.Log;

/**
 * The analytics module's log.
 */
final class UpstreamLog {

    private UpstreamLog() {
    }

    static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
