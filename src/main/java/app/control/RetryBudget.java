package app.control;

/**
 * A few tries of one request, with a short pause between them.
 */
final class RetryBudget {
    static final int TRIES = 3;
    static final long PAUSE_MILLIS = 200;

    private int tries = 1;

    // Whether one more try is allowed; pauses before answering yes.
    boolean tryAgain() {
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
