/*
 * Event carrying one message string, null until a sender sets it; the constructor only sets the
 * inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class BroadCastMsgEvent extends BaseEvent {

    public String message;

    public BroadCastMsgEvent() {
        this.id = "BroadCastMsgEvent";
    }

}
