/*
 * Event carrying an int status; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class PushNetStatusChangeEvent extends BaseEvent {
    public int status;

    public PushNetStatusChangeEvent() {
        id = "PushNetStatusChangeEvent";
    }
}
