/*
 * Event whose currentIndex starts at -1 rather than 0; the constructor only sets the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class QueryMainActivityCurIndexEvent extends BaseEvent {
    public int currentIndex = -1;

    public QueryMainActivityCurIndexEvent() {
        this.id = "QueryMainActivityCurIndexEvent";
    }
}
