/*
 * Event holding an Activity, video and thumbnail paths and an int type; the constructor sets only
 * the id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class ShareVideoToQQEvent extends BaseEvent {

    public Activity activity;
    public String videoPath;
    public String thumbPath;
    public int type;

    public ShareVideoToQQEvent() {
        this.id = "ShareVideoToQQEvent";
    }
}
