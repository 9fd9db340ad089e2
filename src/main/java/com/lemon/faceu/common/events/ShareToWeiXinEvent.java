/*
 * Event carrying title, content and url strings; the constructor sets only the inherited id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class ShareToWeiXinEvent extends BaseEvent {

    public String title;
    public String content;
    public String url;

    public ShareToWeiXinEvent() {
        this.id = "ShareToWeiXinEvent";
    }
}
