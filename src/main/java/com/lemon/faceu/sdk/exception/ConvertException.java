package com.lemon.faceu.sdk.exception;

/**
 * Thrown when a stored row (a Cursor) cannot be turned into its object.
 */
public class ConvertException extends Exception {

    public ConvertException(String message) {
        super(message);
    }

    /**
     * Keep the cause so the failure inside the row read shows in the stack trace.
     */
    public ConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
