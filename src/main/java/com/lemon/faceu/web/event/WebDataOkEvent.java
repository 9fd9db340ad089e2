/*
 * Published by WebController once the config and icon are ready, carrying the icon bitmap and a
 * file path.
 */
package com.lemon.faceu.web.event;

import android.graphics.Bitmap;

import com.lemon.faceu.sdk.d.BaseEvent;

public class WebDataOkEvent extends BaseEvent {
    public Bitmap mBitmap = null;
    public String filePath = null;

    public WebDataOkEvent(Bitmap bitmap,String filePath) {
        this.id = "WebDataOkEvent";
        this.mBitmap = bitmap;
        this.filePath = filePath;
    }
}
