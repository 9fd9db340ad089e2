/*
 * Event holding a raw byte array with its width and height, plus a scanResult string that starts
 * null.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class ScanBitmapEvent extends BaseEvent {

    public ScanBitmapEvent() {
        id = "ScanBitmapEvent";
    }


    public byte[] data;

    public int width;
    public int height;
    public String scanResult = null;

}
