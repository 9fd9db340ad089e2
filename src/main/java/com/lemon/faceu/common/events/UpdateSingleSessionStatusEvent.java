/*
 * Event carrying a sessionId string; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class UpdateSingleSessionStatusEvent extends BaseEvent {

    public String sessionId;

    public UpdateSingleSessionStatusEvent() {
        this.id = "UpdateSingleSessionStatusEvent";
    }
}
