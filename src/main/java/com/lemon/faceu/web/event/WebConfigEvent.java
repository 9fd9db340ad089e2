/*
 * Carries the web-entry configuration that WebController consumes; its id string is the key that
 * EventPool listeners register under.
 */
package com.lemon.faceu.web.event;

import com.lemon.faceu.sdk.d.BaseEvent;

public class WebConfigEvent extends BaseEvent {
    public int enabled;
    public String label;
    public String source;

    public String iconUrl;
    public String targetUrl;


    public WebConfigEvent(){
        // The defaults leave enabled at 0, so WebController treats this event as disabled.
        this(0,null,null,null,null);
    }
    public WebConfigEvent(int enabled,String iconUrl,String label,String source,String targetUrl){
        this.id = "WebConfigEvent";
        this.enabled = enabled;
        this.label = label;
        this.source = source;
        this.iconUrl = iconUrl;
        this.targetUrl = targetUrl;
    }
}
