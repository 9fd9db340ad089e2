/*
 * Event carrying int count and position, both 0 until set; the constructor only sets the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class StoryUpdateEvent extends BaseEvent {
    public int count;
    public int position;

    public StoryUpdateEvent() {
        this.id = "StoryUpdateEvent";
    }
}
