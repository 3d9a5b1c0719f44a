package com.fsecure.billing.v3;

/**
 * A billing call or reply that failed, with its billing result code.
 */
public class IabException extends Exception {
    public final int code;

    public IabException(int code, String message) {
        super(message);
        this.code = code;
    }
}
