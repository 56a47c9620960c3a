/*
 * Carries one player event to bus subscribers: the type code is fixed at construction, while the
 * message text can be replaced later.
 */
package com.telribex.client.eventbus;

/**
 * Player event: a type code and its message text.
 */
public class EventMessage {

    private final int type;

    private String message;

    public EventMessage(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
