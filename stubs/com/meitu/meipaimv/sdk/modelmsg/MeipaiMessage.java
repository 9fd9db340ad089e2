// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage): the message
// shared to Meipai.
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiMessage {
    private MeipaiVideoObject mediaObject;

    public void setMediaObject(MeipaiVideoObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
