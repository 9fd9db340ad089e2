package com.lemon.faceu.data;

import com.lemon.faceu.common.events.CheckIMStatusEvent;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;

/**
 * When the network comes back, the message connection is asked to check itself
 * (CheckIMStatusEvent), so messages flow again without waiting for its own timer.
 */
public class MessageEventSubscriber extends EventListener {
    @Override
    public boolean onEvent(BaseEvent event) {
        // Any state but 0 counts as connected. Only NetworkStateChangeEvent may be routed here:
        // the cast fails on any other event.
        if (((NetworkStateChangeEvent) event).state != 0) {
            EventPool.getInstance().publish(new CheckIMStatusEvent());
        }
        return false;
    }
}
