/*
 * Event carrying an action code; left unset it is 0, which equals ACTION_NAME rather than
 * ACTION_STATUS (1).
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class DisplayConvTitleEvent extends BaseEvent {

    public static int ACTION_NAME = 0;
    public static int ACTION_STATUS = 1;

    public int action;

    public DisplayConvTitleEvent() {
        id = "DisplayConvTitleEvent";
    }
}
