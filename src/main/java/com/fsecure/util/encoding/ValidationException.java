package com.fsecure.util.encoding;

/**
 * Thrown by Codec.decode when its input can't be decoded.
 */
public class ValidationException extends Exception {
}
