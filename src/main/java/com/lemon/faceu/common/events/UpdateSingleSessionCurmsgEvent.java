/*
 * Event carrying a msgContent string; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class UpdateSingleSessionCurmsgEvent extends BaseEvent {

    public String msgContent;

    public UpdateSingleSessionCurmsgEvent() {
        this.id = "UpdateSingleSessionCurmsgEvent";
    }
}
