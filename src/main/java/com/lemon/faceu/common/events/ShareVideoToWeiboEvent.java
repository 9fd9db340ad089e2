/*
 * Event holding a videoUrl and an Activity; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class ShareVideoToWeiboEvent extends BaseEvent {

    public String videoUrl;
    public Activity activity;

    public ShareVideoToWeiboEvent() {
        this.id = "ShareVideoToWeiboEvent";
    }
}
