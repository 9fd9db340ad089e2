package com.lemon.faceu.hot.event;

import com.lemon.faceu.sdk.d.BaseEvent;

/**
 * The hot banner config of the app config: its flag, picture, page, md5 and url.
 */
public class HotConfigEvent extends BaseEvent {
    public int hotFlag;
    public String hotPic;
    public String hotHtml;
    public String hotMd5;
    public String hotUrl;

    public HotConfigEvent(int hotFlag, String hotPic, String hotHtml, String hotMd5, String hotUrl) {
        // id is the name EventPool listeners register under, as MainActivity does with its event
        // names.
        id = "HotConfigEvent";
        this.hotFlag = hotFlag;
        this.hotPic = hotPic;
        this.hotHtml = hotHtml;
        this.hotMd5 = hotMd5;
        this.hotUrl = hotUrl;
    }
}
