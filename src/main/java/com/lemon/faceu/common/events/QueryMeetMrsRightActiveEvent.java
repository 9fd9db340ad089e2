/*
 * Event with a hasRight flag, false by default, and four id and name strings that start empty, so
 * reading them unset gives "" rather than null.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class QueryMeetMrsRightActiveEvent extends BaseEvent {
    public boolean hasRight = false;
    public String rightId = "";
    public String userId = "";
    public String activeName = "";
    public String activeId = "";

    public QueryMeetMrsRightActiveEvent() {
        this.id = "QueryMeetMrsRightActiveEvent";
    }
}
