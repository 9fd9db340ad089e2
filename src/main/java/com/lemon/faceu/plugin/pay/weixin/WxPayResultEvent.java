/*
 * Event carrying a WeChat Pay response's result code and prepay id to listeners registered under
 * its id.
 */
package com.lemon.faceu.plugin.pay.weixin;

import com.lemon.faceu.sdk.d.BaseEvent;

public class WxPayResultEvent extends BaseEvent {

    public int resultCode;
    public String prepayId;

    public WxPayResultEvent() {
        id = "WXinPayRespEvent";
    }
}
