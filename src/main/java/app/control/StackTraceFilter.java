/*
 * Declares a single hook that turns a stack trace into a filtered one.
 */
package app.control;

public interface StackTraceFilter {

    StackTraceElement[] filter(StackTraceElement[] stackTrace);
}
