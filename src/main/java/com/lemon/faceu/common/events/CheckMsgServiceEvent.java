/*
 * Event with a running flag that starts false; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class CheckMsgServiceEvent extends BaseEvent {

    public boolean running = false;

    public CheckMsgServiceEvent() {
        this.id = "CheckMsgServiceEvent";
    }
}
