/*
 * Event holding an Activity with loginMode and type ints; construction sets only the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class LoginByThirdEvent extends BaseEvent {

    public int loginMode;
    public int type;
    public Activity activity;

    public LoginByThirdEvent() {
        this.id = "LoginByThirdEvent";
    }
}
