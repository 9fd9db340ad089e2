/*
 * Event carrying an authCode string; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class WeiboAuthResultEvent extends BaseEvent {

    public String authCode;

    public WeiboAuthResultEvent() {
        this.id = "WeiboAuthResultEvent";
    }
}
