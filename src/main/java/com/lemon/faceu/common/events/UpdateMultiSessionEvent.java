/*
 * Event carrying a list of session id strings, null until a sender assigns one; the constructor
 * only sets the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;
import java.util.List;

public class UpdateMultiSessionEvent extends BaseEvent {

    public UpdateMultiSessionEvent() {
        this.id = "UpdateMultiSessionEvent";
    }

    public List<String> sessionIds;
}
