package app.control;

import android.os.RemoteException;
import android.util.Log;

/**
 * The scanning engine's log: android.util.Log, and the client's Logger once one is set.
 */
public final class ScanLog {
    private static volatile Logger logger;

    private ScanLog() {
    }

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        Logger l = logger;
        if (l != null) {
            try {
                l.log(Log.INFO, tag, msg);
            } catch (RemoteException e) {
                // A client that is gone loses its log lines; the local log keeps them.
            }
        }
    }
}
