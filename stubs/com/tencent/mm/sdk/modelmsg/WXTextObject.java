// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelmsg.WXTextObject): a text to share.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
