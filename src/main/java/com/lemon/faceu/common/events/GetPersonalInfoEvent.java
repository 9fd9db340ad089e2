/*
 * Event with a needRefresh flag that the constructor sets to true, not the usual false default.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class GetPersonalInfoEvent extends BaseEvent {

    public boolean needRefresh;

    public GetPersonalInfoEvent() {
        id = "GetPersonalInfoEvent";
        needRefresh = true;
    }
}
