/*
 * Event holding an Activity and an int loginMode; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class WeiboAuthStartEvent extends BaseEvent {

    public Activity activity;
    public int loginMode;

    public WeiboAuthStartEvent() {
        this.id = "WeiboAuthStartEvent";
    }
}
