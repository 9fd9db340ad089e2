/*
 * Event carrying an index, a filter name and a direction; each new instance starts with direction
 * set to NEXT_DIRECTION, which is "next".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class FilterSwitchEvent extends BaseEvent {

    public int index;

    public String direction;

    public String filterName;

    {
        // The static fields below are initialized when the class loads, before any instance
        // initializer runs, so this reads "next" even though they are declared later.
        direction = NEXT_DIRECTION;
    }

    public static String NEXT_DIRECTION = "next";
    public static String PRE_DIRECTION = "pre";

    public FilterSwitchEvent() {
        id = "FilterSwitchEvent";
    }
}
