/*
 * Event holding an Activity, a thumbnail as both a path and a Bitmap, and an int type;
 * construction sets only the id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import android.graphics.Bitmap;
import com.lemon.faceu.sdk.d.BaseEvent;

public class ShareVideoToWeixinEvent extends BaseEvent {

    public Activity activity;
    public String thumbPath;
    public Bitmap thumbnail;
    public int type;

    public ShareVideoToWeixinEvent() {
        this.id = "ShareVideoToWeixinEvent";
    }
}
