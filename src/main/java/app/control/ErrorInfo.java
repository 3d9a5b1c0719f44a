/*
 * Carries one error's message, fixed when the object is made.
 */
package app.control;

public final class ErrorInfo {
    public final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }
}
