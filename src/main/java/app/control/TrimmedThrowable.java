package app.control;

/**
 * A throwable as a crash report holds it: its class name, message, kept frames and cause.
 */
final class TrimmedThrowable {
    final String name;
    final String detail;
    final StackTraceElement[] frames;
    final TrimmedThrowable cause;

    TrimmedThrowable(Throwable throwable, StackTraceFilter filter) {
        name = throwable.getClass().getName();
        detail = throwable.getMessage();
        frames = filter.filter(throwable.getStackTrace());
        cause = throwable.getCause() == null ? null : new TrimmedThrowable(throwable.getCause(), filter);
    }
}
