/*
 * Event holding an Activity, a picture path, a thumbnail Bitmap, an int type and a toTimeline flag
 * that is false unless set; construction sets only the id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import android.graphics.Bitmap;
import com.lemon.faceu.sdk.d.BaseEvent;

public class SharePicToWeixinEvent extends BaseEvent {

    public Activity activity;
    public String picPath;
    public boolean toTimeline;
    public Bitmap thumbnail;
    public int type;

    public SharePicToWeixinEvent() {
        this.id = "SharePicToWeixinEvent";
    }
}
