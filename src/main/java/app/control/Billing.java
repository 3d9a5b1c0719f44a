/*
 * Holds the Result type that carries a billing call's numeric code and message.
 */
package app.control;

final class Billing {

    private Billing() {
    }

    /**
     * A billing call's outcome: 0 is success.
     */
    static final class Result {
        final int code;
        final String message;

        Result(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
