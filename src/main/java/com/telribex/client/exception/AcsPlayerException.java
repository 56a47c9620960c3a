package com.telribex.client.exception;

/**
 * Player failure carrying the client error code reported to the callbacks.
 */
public class AcsPlayerException extends Exception {

    private final int code;

    public AcsPlayerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
