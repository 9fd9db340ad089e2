/*
 * Event carrying one enabled flag; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class SetUpThreeTabEvent extends BaseEvent {

    public boolean enabled;

    public SetUpThreeTabEvent() {
        id = "SetUpThreeTabEvent";
    }
}
