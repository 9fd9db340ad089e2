/*
 * Event holding an Activity, a picture path, a title and an int type; the constructor sets only
 * the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class SharePicToQQEvent extends BaseEvent {

    public Activity activity;
    public String picPath;
    public int type;
    public String title;

    public SharePicToQQEvent() {
        this.id = "SharePicToQQEvent";
    }
}
