package com.fsecure.applicationcontrol;

/**
 * A day, quota or time out of its range.
 */
public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
