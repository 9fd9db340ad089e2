/*
 * Event carrying a phone string, null until set; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class ChangePhoneEvent extends BaseEvent {

    public String phone;

    public ChangePhoneEvent() {
        id = "ChangePhoneEvent";
    }
}
