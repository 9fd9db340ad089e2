/*
 * Unchecked exception with constructors taking nothing, a message, or a wrapped cause.
 */
package com.lemon.faceu.audio;

public class PlayerException extends RuntimeException {

    public PlayerException() {
        super();
    }

    public PlayerException(String msg) {
        super(msg);
    }

    public PlayerException(Throwable throwable) {
        super(throwable);
    }
}
