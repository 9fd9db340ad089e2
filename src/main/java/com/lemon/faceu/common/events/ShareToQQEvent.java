/*
 * Event holding an Activity with title, content and url strings; the constructor sets only the
 * inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class ShareToQQEvent extends BaseEvent {

    public Activity activity;
    public String title;
    public String content;
    public String url;

    public ShareToQQEvent() {
        this.id = "ShareToQQEvent";
    }
}
