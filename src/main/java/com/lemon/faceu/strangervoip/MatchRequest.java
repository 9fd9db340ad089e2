/*
 * Asks the server to match the current user with a stranger and turns the reply into a
 * MatchListener call. start posts uid, token and the constructor's sex to
 * ApiUrls.strangerMatchUrl, passing the given Looper to the request. onSuccess parses the data
 * object into a room id, an optional payment sequence, tips and at most one MatchedUser. Parse
 * errors and request failures both end in onMatchFailed.
 */
package com.lemon.faceu.strangervoip;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class MatchRequest implements com.lemon.faceu.common.download.HttpRequest.HttpCallback {
    /**
     * Called in every path without a null check, so it must be non-null.
     */
    MatchListener listener;
    int sex = 0;
    android.os.Looper looper;

    public MatchRequest(Looper looper, MatchListener listener, int sex) {
        this.listener = listener;
        this.looper = looper;
        this.sex = sex;
    }

    public void start() {
        com.lemon.faceu.common.download.HttpRequest httpRequest;

        Map<String, Object> postData = new HashMap<>();

        postData.put("uid", AppContext.getInstance().getAccount().getUid());
        postData.put("token", AppContext.getInstance().getAccount().getToken());
        postData.put("sex", sex);

        httpRequest = new com.lemon.faceu.common.download.HttpRequest(ApiUrls.strangerMatchUrl, postData, looper);


        AppContext.getInstance().getHttpManager().send(httpRequest, MatchRequest.this);
    }

    @Override
    public void onSuccess(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject result) {
        String rid;
        StrangerMatchLogic.MatchedUser user = null;

        try {
            JSONObject matchData = result.getJSONObject("data");
            // roomId is required: if it is missing, JSONException is thrown and the request ends
            // in onMatchFailed(-1, null). seq is required only when needPay is true.
            rid = matchData.getString("roomId");
            String tips = matchData.optString("tips");

            JSONArray userArray = matchData.optJSONArray("user");
            String seq = null;
            if (matchData.optBoolean("needPay")) {
                seq = matchData.getString("seq");
            }

            // Only the first entry of user is read. If the array is missing or empty, onMatched
            // still runs with user set to null.
            if (userArray != null && userArray.length() > 0) {
                JSONObject userObj = userArray.getJSONObject(0);

                String nickname = userObj.optString("nickName");
                String faceid = userObj.optString("faceid");

                user = new StrangerMatchLogic.MatchedUser();
                user.avatarUrl = userObj.optString("avatar");
                // Falls back to faceid when StringUtils.isEmpty reports nickName as empty. For
                // example, nickName "" with faceid "abc" gives the name "abc".
                user.name = StringUtils.isEmpty(nickname) ? faceid : nickname;
                user.mUid = userObj.optString("uid");
                user.sex = userObj.optInt("sex", 0);

                Logger.d("HttpScenceVoipMatch", "match user %s sex:%d", user.name, user.sex);
            }

            int rejectFlag = matchData.optInt("rejectFlag", 0);

            // A rejectFlag of 1 stores rejectMsg under settings key 138 and passes reject as true.
            // Any other value, including a missing flag (default 0), passes false.
            if (rejectFlag == 1) {
                AppContext.getInstance().getAccount().getSettings().setString(138, matchData.optString("rejectMsg"));
            }

            listener.onMatched(user, rid, seq, tips, rejectFlag == 1);
        } catch (JSONException ex) {
            Logger.e("HttpScenceVoipMatch", "parser error %s", ex.getMessage());
            listener.onMatchFailed(-1, null);
        }
    }

    @Override
    public void onFailure(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject error) {
        // A null error body is reported as ret -1 with no message. Otherwise ret defaults to -1,
        // and errmsg is optString's empty string when absent.
        if (error != null) {
            listener.onMatchFailed(error.optInt("ret", -1), error.optString("errmsg"));
        } else {
            listener.onMatchFailed(-1, null);
        }
    }

    public interface MatchListener {
        void onMatched(StrangerMatchLogic.MatchedUser user, String rid, String pay_seq, String tips, boolean reject);

        void onMatchFailed(int ret, String errmsg);
    }
}
