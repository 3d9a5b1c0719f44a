package com.fsecure.ufo;

/**
 * A setting that can't be read, written or removed.
 */
public class SettingException extends RuntimeException {
    public SettingException(String message) {
        super(message);
    }
}
