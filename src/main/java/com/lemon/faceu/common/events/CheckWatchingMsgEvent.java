/*
 * Event pairing a watchingMsgId, null by default, with a watchedTime that starts at -1 rather than
 * zero.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class CheckWatchingMsgEvent extends BaseEvent {

    public String watchingMsgId = null;
    public long watchedTime = -1;

    public CheckWatchingMsgEvent() {
        this.id = "CheckWatchingMsgEvent";
    }
}
