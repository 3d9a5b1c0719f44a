/*
 * Offers one helper that always throws a NullPointerException with no message.
 */
package app.control;

final class Preconditions {

    private Preconditions() {
    }

    static void failNull() {
        throw new NullPointerException();
    }
}
