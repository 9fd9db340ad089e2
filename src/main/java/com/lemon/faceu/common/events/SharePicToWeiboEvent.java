/*
 * Event holding an Activity and a picture path; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class SharePicToWeiboEvent extends BaseEvent {

    public Activity activity;
    public String picPath;

    public SharePicToWeiboEvent() {
        this.id = "SharePicToWeiboEvent";
    }
}
