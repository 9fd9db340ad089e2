// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject): a video
// to share, by its file path.
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiVideoObject {
    public String videoPath;
}
