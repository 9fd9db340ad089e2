/*
 * Event holding a video path and an Activity; the constructor only sets the inherited id.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import com.lemon.faceu.sdk.d.BaseEvent;

public class ShareVideoToMeiPaiEvent extends BaseEvent {

    public String videoPath;
    public Activity activity;

    public ShareVideoToMeiPaiEvent() {
        this.id = "ShareVideoToMeiPaiEvent";
    }
}
