/*
 * Turns a video JSON into a received chat message backed by a separate video row. It parses the
 * message, inserts the video info, and inserts the message pointing at that row through extInfoId.
 * It then updates the chat session and hands the message's local id to VideoRecvProcessor. If
 * either insert fails, the state becomes STATE_RETRY and handle returns false.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VideoMsgInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.videosend.VideoRecvProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video from a friend (type 700): "s" the sender, "d" the send time in seconds, "u" the video's
 * url, "c" its cover's url, "l" its length. The message is kept waiting (status 4) and its
 * download starts at once.
 */
public class VideoMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        VideoMsgInfo videoInfo = new VideoMsgInfo();
        try {
            now_msg.setTalkerId(base.getString("s"));
            now_msg.setCreateTime(base.getLong("d"));
            videoInfo.setVideoUrl(base.getString("u"));
            // Only "s", "d" and "u" are required; a missing cover url or length becomes "" or 0.
            videoInfo.setCoverUrl(base.optString("c", ""));
            videoInfo.setVideoLength(base.optLong("l", 0));
        } catch (JSONException e) {
            Logger.e(TAG, "parse video msg failed, " + e.getMessage());
            return false;
        }

        // Inserted first because its id is what the message stores as extInfoId below.
        long videoId = AppContext.getInstance().getAccount().getVideoInfoStorage().insert(videoInfo);
        if (-1 == videoId) {
            result.state = ExtensionRegistry.ExtensionResult.STATE_RETRY;
            return false;
        }
        now_msg.setMsgType(700);
        now_msg.setIsSend(1);
        now_msg.setStatus(4);
        now_msg.setStatusTime(now_msg.getCreateTime());
        now_msg.setExtInfoId(videoId);
        long localId = AppContext.getInstance().getAccount().getMsgStorage().insert(now_msg);
        // -1 means the message insert failed; the session update and the download are then
        // skipped.
        if (-1 == localId) {
            Logger.e(TAG, "insert video msg failed, talker: " + now_msg.getTalkerId());
            result.state = ExtensionRegistry.ExtensionResult.STATE_RETRY;
            return false;
        }
        now_msg.setLocalId(localId);
        ChatMsgHelper.onChatMsgUpdated(now_msg.getTalkerId(), localId, now_msg.getCreateTime(), true);
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;

        // The download starts last, once the message row has a local id and the session is
        // updated.
        new VideoRecvProcessor().startProcessing(localId);
        return true;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "VideoMsgExtension";
}
