/*
 * Event carrying an int state, 0 until set; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class MsgServiceStateEvent extends BaseEvent {

    public int state = 0;

    public MsgServiceStateEvent() {
        id = "MsgServiceStateEvent";
    }
}
