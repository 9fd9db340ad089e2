/*
 * Event holding QR content text, a width, a height and a Bitmap field; only id is set, so the rest
 * start null or 0.
 */
package com.lemon.faceu.common.events;

import android.graphics.Bitmap;
import com.lemon.faceu.sdk.d.BaseEvent;

public class GenerateQrCodeEvent extends BaseEvent {

    public GenerateQrCodeEvent() {
        id = "GenerateQrCodeEvent";
    }

    public String qrContent;

    public Bitmap qrBitmap;
    public int width;
    public int height;
}
