/*
 * Event with no payload; the constructor only sets the inherited id field to the class name.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class DeleteEffectEvent extends BaseEvent {

    public DeleteEffectEvent() {
        id = "DeleteEffectEvent";
    }
}
