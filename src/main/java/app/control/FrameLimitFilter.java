package app.control;

import java.util.Arrays;

/**
 * Keeps the first frames of a stack trace, up to a limit.
 */
final class FrameLimitFilter implements StackTraceFilter {
    private final int maxFrames;

    FrameLimitFilter(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    @Override
    public StackTraceElement[] filter(StackTraceElement[] stackTrace) {
        return stackTrace.length <= maxFrames ? stackTrace : Arrays.copyOf(stackTrace, maxFrames);
    }
}
