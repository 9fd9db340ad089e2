/*
 * Handles a log-control push message. When field "m" is "1" it records a log upload job and starts
 * it, when it is "2" it changes the Logger level, and any other value does nothing. The result is
 * marked done and not propagated before any parsing, so a malformed message is still consumed. For
 * uploads, the message fields are packed with MessagePack and stored as a failed-scene record, and
 * the returned row id is what LogUploader starts from.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.upload.LogUploader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

public class UploadLogExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // These are set before parsing so they still hold if a JSONException cuts handling short.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        try {
            String mode = base.getString("m");
            if (mode.equals("1")) { // 上传Log
                uploadLog(base);
            } else if (mode.equals("2")) { // 设置Level
                applyLogLevel(base);
            }

        } catch (JSONException e) {
            Logger.e(TAG, "JSONException on preAdd Log msg, " + e.getMessage());
        }
        return false;
    }

    void applyLogLevel(JSONObject base) throws JSONException {
        // Only these four exact, case-sensitive names change the level; any other string leaves
        // the current level as it is.
        String level = base.getString("l");
        if ("verbose".equals(level)) {
            Logger.setLogLevel(Logger.LEVEL_VERBOSE);
        } else if ("debug".equals(level)) {
            Logger.setLogLevel(Logger.LEVEL_DEBUG);
        } else if ("info".equals(level)) {
            Logger.setLogLevel(Logger.LEVEL_INFO);
        } else if ("error".equals(level)) {
            Logger.setLogLevel(Logger.LEVEL_ERROR);
        }
    }

    void uploadLog(JSONObject base) throws JSONException {
        LogUploader.UploadInfo upInfo = new LogUploader.UploadInfo();

        // 获取preadd时必要的变量
        upInfo.createTime = System.currentTimeMillis();
        // Each getString throws JSONException if its key is missing, so f, q, n, sd and v are all
        // required. The exception reaches the catch in handle, and then nothing is stored or
        // uploaded.
        upInfo.file = base.getString("f");
        upInfo.query = base.getString("q");
        upInfo.name = base.getString("n");
        upInfo.sdPath = base.getString("sd");
        upInfo.version = base.getString("v");

        long upitemID;
        MessagePack upmsg = new MessagePack();
        try {
            byte[] barr = upmsg.write(upInfo);
            // The job is stored with type 1 and the packed bytes before the uploader exists, so
            // LogUploader.start receives the id of an already stored record.
            upitemID = AppContext.getInstance().getAccount().getFailedSceneStorage()
                    .insertScene(1, barr, 0);
        } catch (IOException e) {
            Logger.e(TAG, "convert message to byte array failed, " + e.getMessage());
            // Returning here means no uploader is started when packing or storing fails.
            return;
        }

        LogUploader upRequest = new LogUploader();
        upRequest.start(upitemID);
    }

    static final String TAG = "UploadLogMsgExtension";

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {

    }
}
