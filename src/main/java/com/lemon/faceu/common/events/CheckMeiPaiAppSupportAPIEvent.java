/*
 * Event holding an Activity and two flags, supported and checked; the constructor resets both
 * flags to false and sets the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class CheckMeiPaiAppSupportAPIEvent extends BaseEvent {

    public boolean supported;
    public boolean checked;
    public Activity activity;

    public CheckMeiPaiAppSupportAPIEvent() {
        supported = false;
        checked = false;
        this.id = "CheckMeiPaiAppSupportAPIEvent";
    }
}
