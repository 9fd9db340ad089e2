/*
 * Sends a friend-apply request for one user. When the server accepts it, or answers with code
 * 3304, the friend is recorded locally and that user's profile is refreshed. start builds the form
 * from the current account and gives the HTTP manager an HttpRequest bound to the main looper,
 * with this object as its callback. Both success paths call the caller's callback first, then
 * saveFriendAndFetchInfo. That method writes a ModContactInfo row and a ContactsInfo row, then
 * starts a HttpSceneGetPersonalInfo whose listener stores the fetched contact.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.storage.PayloadHolder;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendRequest implements HttpRequest.HttpCallback {

    String friendUid;
    String nickname;
    String remark;
    int agree;
    AddFriendCallback callback;

    /**
     * Runs after the follow-up profile fetch. On success the returned item replaces the minimal
     * contact row written by saveFriendAndFetchInfo; on failure only a log line is written.
     */
    HttpSceneGetPersonalInfo.PersonalInfoListener personInfoCallback = new HttpSceneGetPersonalInfo.PersonalInfoListener() {

        @Override
        public void onResult(HttpSceneGetPersonalInfo scene, boolean result,
                             PayloadHolder response) {
            if (result) {
                AppContext.getInstance().getAccount().getContactStorage().updateContact(response.getItem());
            } else {
                Logger.i("HttpSceneAddFriend", "get person info failed");
            }
        }
    };

    public interface AddFriendCallback {
        void onFriendAddResult(String fuid, boolean result);
    }

    /**
     * targetAgreeState is sent unchanged as the agree field, turned into a string by start.
     */
    public AddFriendRequest(String fuid, String nickname, String remark, int targetAgreeState,
                            AddFriendCallback callback) {
        this.callback = callback;
        friendUid = fuid;
        this.nickname = nickname;
        this.remark = remark;
        this.agree = targetAgreeState;
    }

    /**
     * Reads uid, token and msgid from the account when start runs, not at construction, so the
     * account must be present by then.
     */
    public void start() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        params.put("fuid", friendUid);
        params.put("agree", String.valueOf(agree));
        params.put("level", "0");
        params.put("mark", "");
        HttpRequest httpScene = new HttpRequest(ApiUrls.repApplyFriendUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager()
                .send(httpScene, this);
    }

    @Override
    public void onSuccess(HttpRequest scene, JSONObject jsonResponse) {

        try {
            // getInt throws when ret is missing, which sends the call into onFailure with a null
            // response, so the callback reports false.
            int subRet = jsonResponse.getInt("ret");
            String errMsg = jsonResponse.optString("errmsg");
            Logger.i("HttpSceneAddFriend", "ret:" + subRet + "|errmsg:" + errMsg);
            if (subRet == 0) {
                if (callback != null) {
                    callback.onFriendAddResult(friendUid, true);
                }
                saveFriendAndFetchInfo();
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneAddFriend", "getInt failed, " + e.getMessage());
            onFailure(scene, null);
        }

    }

    @Override
    public void onFailure(HttpRequest scene, JSONObject jsonResponse) {
        try {
            // -1 stands for no server JSON, as when onSuccess hits a parse error, and leads to
            // false. Example: the server answers ret 3304, HttpRequest keeps that JSON and passes
            // it here, subRet becomes 3304, and the add is reported as true with the friend saved.
            int subRet = -1;
            if (jsonResponse != null) {
                subRet = jsonResponse.getInt("ret");
            }
            // already friends counts as a successful add
            if (subRet == 3304) {
                if (callback != null) {
                    callback.onFriendAddResult(friendUid, true);
                }
                saveFriendAndFetchInfo();
            } else {
                if (callback != null) {
                    callback.onFriendAddResult(friendUid, false);
                }
            }
        } catch (JSONException e) {
            // A non-null response without ret lands here, and neither callback branch runs.
            e.printStackTrace();
        }
    }

    /**
     * Saves first, then fetches, so the local rows exist before the profile request starts;
     * personInfoCallback later overwrites the contact with full data.
     */
    void saveFriendAndFetchInfo() {
        ModContactInfo info = new ModContactInfo();
        info.setUid(friendUid);
        info.setAcceptType(1);
        AppContext.getInstance().getAccount().getModContactStorage().save(info);

        ContactsInfo contactsInfo = new ContactsInfo();
        contactsInfo.setUid(friendUid);
        contactsInfo.setFaceId(nickname);
        contactsInfo.setNickname(remark);
        AppContext.getInstance().getAccount().getContactStorage().updateContact(contactsInfo);

        HttpSceneGetPersonalInfo httpSceneGetPersonalInfo = new HttpSceneGetPersonalInfo(friendUid,
                personInfoCallback);
        httpSceneGetPersonalInfo.start();
    }

}
