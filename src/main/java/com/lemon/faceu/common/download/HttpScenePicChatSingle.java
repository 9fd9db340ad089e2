/*
 * Sends one picture message to a list of friends and turns the server reply into one MsgInfo per
 * friend for a BatchSendListener. start posts the request on the app scene queue with this object
 * as callback. parseResponse builds a record per friend from the template msgInfo at status 3. It
 * then sets status 2 for friends the server lists as delivered and status 10 for failures with
 * code 1008. onFailure treats a reply with ret 4010 as a partial result through parseResponse;
 * otherwise it reports every friend at status 3.
 */
package com.lemon.faceu.common.download;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.messaging.BatchSender;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

@NBSInstrumented
public class HttpScenePicChatSingle implements HttpRequest.HttpCallback {
    String fileName;
    String key;
    List<String> frdList;
    int burnTime;
    BatchSender.BatchSendListener callback;
    /**
     * Template for the per-friend records; its times, burn time, ext info id and local id are
     * copied into each one.
     */
    MsgInfo msgInfo;

    public HttpScenePicChatSingle(String fileName, String key, MsgInfo msgInfo, List<String> frdList, int burnTime, BatchSender.BatchSendListener callback) {
       this.fileName = fileName;
       this.key = key;
       this.burnTime = burnTime;
       this.msgInfo = msgInfo;
       this.frdList = frdList;
       this.callback = callback;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().nextMsgId()));

        JSONArray frdArray = new JSONArray();
        // frdList must be non-null; its order sets the order of the records passed to the
        // listener.
        for (int i = 0; i < frdList.size(); ++i) {
            frdArray.put(frdList.get(i));
        }

        params.put("frdlist", frdArray);

        params.put("burntime", String.valueOf(burnTime));
        params.put("filename", fileName);
        params.put("key", key);

        HttpRequest httpRequest = new HttpRequest(ApiUrls.chatPicSingleUrl, params, null);
        AppContext.getInstance().getSceneQueue().enqueue(httpRequest, "pic_chat_single", this, null);

        Logger.i("HttpScenePicChatSingle", "SinglePicSendProcessor, PicChatSingle start");
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject jsonObject) {
        try {
            parseResponse(jsonObject);
        } catch (JSONException e) {
            Logger.e("HttpScenePicChatSingle", "parse data failed, " + e.getMessage());
            // Passing null makes onFailure skip the ret check and report every friend as failed.
            onFailure(request, null);
        }
    }

    void parseResponse(JSONObject jsonResponse) throws JSONException {
        /**
         *  "data":{"chattime":, "chatid":[], "failuser":[]}
         *
         */

        String dataStr = jsonResponse.getString("data");
        Logger.i("HttpScenePicChatSingle", "datastr: " + dataStr);
        JSONObject jsonData = NBSJSONObjectInstrumentation.init(dataStr);

        List<MsgInfo> msgInfos = new ArrayList<>();
        // Keyed by talker id; if frdList repeats an id, the list holds both records but only the
        // last is reachable here, so only it gets updated.
        Map<String, MsgInfo> msgInfoMaps = new HashMap<>();

        for (int i = 0; i < frdList.size(); ++i) {
            // 初始化msginfo
            MsgInfo msgInfo = new MsgInfo();
            msgInfo.setTalkerId(frdList.get(i));
            msgInfo.setSrvId(0);
            msgInfo.setStatus(3);
            msgInfo.setStatusTime(this.msgInfo.getStatusTime());
            msgInfo.setCreateTime(this.msgInfo.getCreateTime());
            msgInfo.setScreenShot(0);
            msgInfo.setMsgType(1);
            msgInfo.setIsSend(0);
            msgInfo.setStartReadTime(0);
            msgInfo.setBurnTime(this.msgInfo.getBurnTime());
            msgInfo.setExtInfoId(this.msgInfo.getExtInfoId());
            msgInfo.setAnotherSrvId(0);
            msgInfo.setLocalId(this.msgInfo.getLocalId());

            msgInfos.add(msgInfo);
            msgInfoMaps.put(msgInfo.getTalkerId(), msgInfo);
        }

        // optLong gives 0 when chattime is absent, and that 0 then becomes the status time of each
        // delivered record.
        long chattime = jsonData.optLong("chattime");

        JSONArray succUserArray = jsonData.optJSONArray("chatid");
        for (int i = 0; i < succUserArray.length(); ++i) {
            JSONObject userObject = succUserArray.getJSONObject(i);
            String uid = userObject.getString("uid");
            long chatid = userObject.getLong("chatid");
            int chatvr = StringUtils.parseInt(userObject.optString("chatvr"));

            // Ids the server returns that were not in frdList are logged and skipped.
            MsgInfo msgInfo = msgInfoMaps.get(uid);
            if (null == msgInfo) {
                Logger.e("HttpScenePicChatSingle", "can't found msginfo for userId: " + uid);
                continue;
            }

            msgInfo.setStatus(2);
            msgInfo.setStatusTime(chattime);
            msgInfo.setAnotherSrvId(chatid);

            Logger.i("HttpScenePicChatSingle", "picchat succ, talkerid:%s, marksucc, another srvid:%d", uid, chatid);

            // Only a chat version of 4 is written to contact storage; other values are ignored.
            if (chatvr == 4) {
                AppContext.getInstance().getAccount().getContactStorage().updateChatVersion(uid, chatvr);
            }
        }

        // 发送失败的用户
        JSONArray failUserArray = jsonData.optJSONArray("failuser");
        for (int i = 0; i < failUserArray.length(); ++i) {
            JSONObject userObject = failUserArray.getJSONObject(i);
            String uid = userObject.getString("uid");
            int reasonCode = userObject.getInt("code");

            Logger.i("HttpScenePicChatSingle", "picchat succ, talkerid:%s, markfail", uid);

            // Any other failure code leaves the record at its initial status 3.
            if (1008 == reasonCode) {
                MsgInfo msgInfo = msgInfoMaps.get(uid);
                if (null != msgInfo) {
                    msgInfo.setStatus(10);
                }
            }
        }

        if (null != callback) {
            // Reached from onSuccess and from the ret-4010 path of onFailure, so true here also
            // covers partial delivery.
            callback.onSendResult(true, this.msgInfo, msgInfos);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject jsonObject) {
        try {
            // getInt throws when "ret" is missing; the catch then falls through to the failure
            // report.
            if (null != jsonObject && jsonObject.getInt("ret") == 4010) {
                // If parseResponse throws here, the listener has not been called yet, so the
                // failure report below still runs.
                parseResponse(jsonObject);
                return;
            }
        } catch (JSONException exp) {
            Logger.e("HttpScenePicChatSingle", "parse data failed");
        }

        Logger.i("HttpScenePicChatSingle", "picchat fail, talkerid:%s", this.msgInfo.getTalkerId());

        List<MsgInfo> msgInfos = new ArrayList<>();
        // Same records as parseResponse builds, but none are updated, so all of them stay at
        // status 3.
        for (int i = 0; i < frdList.size(); ++i) {
            // 初始化msginfo
            MsgInfo msgInfo = new MsgInfo();
            msgInfo.setTalkerId(frdList.get(i));
            msgInfo.setSrvId(0);
            msgInfo.setStatus(3);
            msgInfo.setStatusTime(this.msgInfo.getStatusTime());
            msgInfo.setCreateTime(this.msgInfo.getCreateTime());
            msgInfo.setScreenShot(0);
            msgInfo.setMsgType(1);
            msgInfo.setIsSend(0);
            msgInfo.setStartReadTime(0);
            msgInfo.setBurnTime(this.msgInfo.getBurnTime());
            msgInfo.setExtInfoId(this.msgInfo.getExtInfoId());
            msgInfo.setAnotherSrvId(0);
            msgInfo.setLocalId(this.msgInfo.getLocalId());

            msgInfos.add(msgInfo);
        }

        if (null != callback) {
            callback.onSendResult(false, this.msgInfo, msgInfos);
        }

    }
}
