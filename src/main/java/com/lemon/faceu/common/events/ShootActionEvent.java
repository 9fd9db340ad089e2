/*
 * Event whose index and timestamp start at -1 and whose enabled flag starts true; the constructor
 * only sets the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class ShootActionEvent extends BaseEvent {
    public int index = -1;
    public boolean enabled = true;
    public long timestamp = -1;

    public ShootActionEvent() {
        this.id = "ShootActionEvent";
    }
}
