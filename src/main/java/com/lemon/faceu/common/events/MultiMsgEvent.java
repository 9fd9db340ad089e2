/*
 * Event carrying one message string; the constructor sets only the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class MultiMsgEvent extends BaseEvent {

    public MultiMsgEvent() {
        id = "MultiMsgEvent";
    }

    public String message;
}
