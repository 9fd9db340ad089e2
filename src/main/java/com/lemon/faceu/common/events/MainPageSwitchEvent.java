/*
 * Event carrying currentIndex, which starts at -1 rather than 0; the constructor only sets the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class MainPageSwitchEvent extends BaseEvent {
    public int currentIndex = -1;

    public MainPageSwitchEvent() {
        this.id = "MainPgaerSwitchEvent";
    }
}
