/*
 * Event carrying a visible flag and an int progress, read directly or through getVisible and
 * getProgress, which return the fields unchanged.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class ShowAdjustBarEvent extends BaseEvent {

    public boolean visible;

    public int progress;

    public ShowAdjustBarEvent() {
        this.id = "ShowAdjustBarEvent";
    }

    public boolean getVisible() {
        return this.visible;
    }

    public int getProgress() {
        return this.progress;
    }
}
