/*
 * Event carrying a result string; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class UpdateResultEvent extends BaseEvent {
    public String result;

    public UpdateResultEvent() {
        this.id = "UpdateResultEvent";
    }
}
