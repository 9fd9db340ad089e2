package com.lemon.faceu.sdk.d;

/**
 * An event routed by EventPool; subclasses set id to the name listeners register under.
 */
public class BaseEvent {

    protected String id;

    public String getId() {
        // Null until a subclass sets it.
        return id;
    }
}
