/*
 * Event carrying one fullScreen flag, false unless the sender sets it; the constructor only sets
 * the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class CameraRatioChangeEvent extends BaseEvent {

    public boolean fullScreen;

    public CameraRatioChangeEvent() {
        this.id = "CameraRatioChangeEvent";
    }
}
