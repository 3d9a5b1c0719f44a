/*
 * Stand-in for a class of Google Play services, which isn't served here, under the name the app's
 * code uses. Only the member the app calls: a retry budget of a few tries with a short pause
 * between them.
 */
package com.google.android.gms.common.internal.safeparcel;

public final class SafeParcelReader {
    static final int TRIES = 3;
    static final long PAUSE_MILLIS = 200;

    private int tries = 1;

    // Whether one more try is allowed; pauses before answering yes.
    public boolean ॱ() {
        if (tries >= TRIES) {
            return false;
        }
        tries++;
        try {
            Thread.sleep(PAUSE_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
