/*
 * Runs throttled checks on the running app: a comparison of two decoded strings in isGenuine, two
 * signature-hash lookups compared against a constant, and a package-name comparison. The static
 * fields are shared state: lastCheckMillis gates reruns and is cleared when the warning dialog is
 * shown. cursor and seed are advanced modulo 128 through most calls, and their parity picks
 * branches. When both signature lookups miss the constant and the counter parity allows, an event
 * is tracked and a dialog is shown. A package-name mismatch tracks an event with the actual name
 * and then kills the process.
 */
package app.control;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.fsecure.ms.tracking.TrackingHelper;
import com.fsecure.ms.ui.AppDialog;

public final class InstallerCheck {
    /**
     * Counter advanced modulo 128 together with seed by every method here; branch choices read
     * their parity.
     */
    static int cursor;
    private static char[] decodeTable;
    private static long decodeKey;
    /**
     * Epoch milliseconds of the last run; zero means the next call runs the checks.
     */
    static long lastCheckMillis;
    static int seed;

    public InstallerCheck() {
    }

    public static void enforceInstallerCheck(Context context, FragmentActivity activity) {
        // Runs at most once every five minutes
        int step = seed + 95;
        cursor = step % 128;
        // Parity of seed + 95 picks how elapsed time is measured; in the subtracting branch, a
        // last run at 1,000,000 ms and now 1,200,000 ms gives 200,000, within 300,000, so the call
        // returns early.
        if (step % 2 != 0) {
            if ((System.currentTimeMillis() ^ lastCheckMillis) <= 300000L) {
                return;
            }
        } else if (System.currentTimeMillis() - lastCheckMillis <= 300000L) {
            return;
        }
        // The timestamp is recorded before any check, so a run that exits or throws below still
        // counts for the gate.
        lastCheckMillis = System.currentTimeMillis();
        decodeString(16, 0, '\0').intern();
        decodeString(18, 16, '\u2ace').intern();
        if (isGenuine()) {
            int next = seed + 15;
            cursor = next % 128;
            // A hash equal to the constant skips the second lookup and the dialog.
            if (5873456 != SignatureUtils.getSignatureHash(context, decodeString(95, 34, '\0').intern())) {
                boolean showDialog;
                // A match on the second lookup sets showDialog false; only when both lookups miss
                // does the parity of seed + 119 decide.
                if (5873456 != SignatureUtils.getSignatureHash(context, decodeString(95, 339, '\u7431').intern())) {
                    int branch = seed + 119;
                    cursor = branch % 128;
                    showDialog = branch % 2 == 0;
                } else {
                    showDialog = false;
                }
                if (showDialog) {
                    decodeString(16, 0, '\0').intern();
                    decodeString(41, 262, '\u34cf').intern();
                    TrackingHelper.getInstance().trackEvent(62, decodeString(22, 215, '\uc10f').intern());
                    // Clearing the timestamp lets the next call rerun every check unless the
                    // dialog listener sets it again.
                    lastCheckMillis = 0L;
                    // Only button 2 in the listener restores the timestamp; a cancel leaves it at
                    // zero.
                    AppDialog.show(114, null, null, activity, new AppDialog.IDialogListener() {
                        @Override
                        public void onDialogButtonClicked(int button, String value) {
                            // Button 2 restarts the five-minute interval
                            if (button == 2) {
                                lastCheckMillis = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void onDialogCancelled(int button, String value) {
                        }
                    });
                } else {
                    decodeString(16, 0, '\0').intern();
                    decodeString(34, 129, '\u40ed').intern();
                    int branch = seed + 79;
                    cursor = branch % 128;
                }
            } else {
                decodeString(16, 0, '\0').intern();
                decodeString(28, 163, '\u81a7').intern();
            }
        } else {
            decodeString(16, 0, '\0').intern();
            decodeString(24, 191, '\ucb42').intern();
        }
        String packageName = context.getPackageName();
        // Terminates the app when it runs under an unexpected package name
        if (!packageName.equals(decodeString(22, 215, '\uc10f').intern())) {
            int next = cursor + 109;
            seed = next % 128;
            decodeString(16, 0, '\0').intern();
            decodeString(25, 237, '\0').intern();
            // The event records the package name actually found.
            TrackingHelper.getInstance().trackEventWithValue(63, decodeString(22, 215, '\uc10f').intern(), packageName);
            try {
                // The sleep blocks the calling thread for twenty seconds; an interrupt only prints
                // the trace and the kill still follows.
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            // Reached only if killProcess returns.
            System.exit(0);
        }
        context.getPackageManager().getInstallerPackageName(decodeString(22, 215, '\uc10f').intern());
        isGenuine();
    }

    /**
     * Returns false when the two decoded strings are equal, after seed is advanced from cursor.
     */
    private static boolean isGenuine() {
        boolean genuine = true;
        seed = (cursor + 65) % 128;
        if (!decodeString(36, 303, '\0').intern().equals(decodeString(95, 34, '\0').intern())) {
            int next = seed + 119;
            cursor = next % 128;
            if (next % 2 != 0) {
                int trap = 52 / 0;
            }
        } else {
            genuine = false;
        }
        return genuine;
    }

    static {
        cursor = 0;
        seed = 1;
        // Must run before any decodeString call, since decoding reads decodeTable and decodeKey.
        initConstants();
        lastCheckMillis = 0L;
        // With seed 1, cursor starts at (1 + 93) % 128 = 94.
        cursor = (seed + 93) % 128;
    }

    static void initConstants() {
        decodeKey = 7981983154268325587L;
        decodeTable = new char[]{};
    }

    // Decodes a string from the character table
    private static String decodeString(int cnt, int offset, char key) {
        // The result always has cnt characters; each counter step also advances seed and cursor.
        char[] cArr = new char[cnt];
        seed = (cursor + 47) % 128;
        int i3 = 0;
        while (i3 < cnt) {
            int step = seed + 15;
            cursor = step % 128;
            if (step % 2 != 0) {
                cArr[i3] = (char) ((decodeTable[offset >> i3] & i3 - decodeKey) % key);
                i3 += 37;
            } else {
                // Combines the table entry at offset + i3 with i3 times decodeKey and with key by
                // XOR, so offset + cnt must stay within decodeTable.
                cArr[i3] = (char) (decodeTable[offset + i3] ^ i3 * decodeKey ^ key);
                i3++;
            }
        }
        return new String(cArr);
    }
}
