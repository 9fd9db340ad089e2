/*
 * Event holding a link URL and an Activity; construction sets only the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class ShareLinkToWeiboEvent extends BaseEvent {

    public String linkUrl;
    public Activity activity;

    public ShareLinkToWeiboEvent() {
        this.id = "ShareLinkToWeiboEvent";
    }
}
