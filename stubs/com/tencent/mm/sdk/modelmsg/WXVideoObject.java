// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelmsg.WXVideoObject): a video to share.
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
}
