/*
 * Event carrying a message string, null until set; construction only sets the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class NewMsgEvent extends BaseEvent {

    public String message = null;

    public NewMsgEvent() {
        this.id = "NewMsgEvent";
    }
}
