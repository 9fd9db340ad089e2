/*
 * Event carrying a filter path and a numeric filter id; the constructor sets only the inherited
 * id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class FilterUseEvent extends BaseEvent {

    public FilterUseEvent() {
        id = "FilterUseEvent";
    }

    public String filterPath;
    public int filterId;
}
