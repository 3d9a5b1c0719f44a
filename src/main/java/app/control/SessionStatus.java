/*
 * Declares a status-type enum with no constants, so no value of it can exist.
 */
package app.control;

final class SessionStatus {

    enum StatusType {
    }
}
