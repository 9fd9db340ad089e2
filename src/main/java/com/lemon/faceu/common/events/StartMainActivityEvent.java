/*
 * Event holding a Context and a tabName that starts empty rather than null; construction sets only
 * the id.
 */
package com.lemon.faceu.common.events;

import android.content.Context;
import com.lemon.faceu.sdk.d.BaseEvent;

public class StartMainActivityEvent extends BaseEvent {

    public String tabName = "";
    public Context context;

    public StartMainActivityEvent() {
        this.id = "StartMainActivityEvent";
    }
}
