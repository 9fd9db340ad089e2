/*
 * A payload-free event, told apart from others only by its id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class IMLoginSuccessEvent extends BaseEvent {
    public IMLoginSuccessEvent() {
        this.id = "IMLoginSuccessEvent";
    }
}
