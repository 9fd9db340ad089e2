package com.lemon.faceu.sdk.d;

/**
 * Receives events from EventPool; returning true stops later listeners from seeing the event.
 */
public abstract class EventListener {

    /**
     * Return false to let the event reach the listeners after this one.
     */
    public abstract boolean onEvent(BaseEvent event);
}
