// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.modelmsg.WXEmojiObject): an emoji (GIF)
// to share, by its file path.
package com.tencent.mm.sdk.modelmsg;

public class WXEmojiObject implements WXMediaMessage.IMediaObject {
    public String emojiPath;

    public void setEmojiPath(String path) {
        this.emojiPath = path;
    }
}
