/*
 * Sends a friend application for a caller that supplies its own uid and token, and reports the
 * outcome through AddFriendNoLoginCallback. start builds the form from the fields set in the
 * constructor and hands the request to TaskRunner, with this object as its listener. The reply
 * then arrives in onSuccess, onFailure or onSslError. A reply with ret 0 reports true, while a
 * transport failure or a reply without an integer ret reports false. A parsed non-zero ret is only
 * logged and reaches no callback.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * Friend application for a caller without a logged-in account. The uid and token come from the
 * constructor, not AppContext, and the request is a HttpRequest run through TaskRunner under
 * the name "req_add_friend".
 */
public class AddFriendNoLoginScene implements HttpRequest.Listener {
    String mUid;
    String token;
    String friendUid;
    int srcType;
    String message;
    AddFriendNoLoginCallback listener;

    public AddFriendNoLoginScene(String uid, String token, String friendUid, int srcType, String message, AddFriendNoLoginCallback listener) {
        this.listener = listener;
        this.mUid = uid;
        this.token = token;
        this.friendUid = friendUid;
        this.srcType = srcType;
        this.message = message;
    }

    public void start() {

        // msgid and mark go out empty and level is fixed to "0"; srctype is sent as a decimal
        // string, so 3 becomes "3".
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", mUid);
        params.put("token", token);
        params.put("msgid", "");
        params.put("fuid", friendUid);
        params.put("srctype", String.valueOf(srcType));
        params.put("msg", message);
        params.put("level", "0");
        params.put("mark", "");

        // The request is built with the main looper, and this object becomes its listener before
        // the request is handed to TaskRunner, so the result has somewhere to go.
        HttpRequest request = new HttpRequest(ApiUrls.applyFriendNoEnUrl, params, Looper.getMainLooper());
        request.setListener(this);
        TaskRunner.execute(request, "req_add_friend");
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        int ret = -1;
        try {
            ret = jsonObject.getInt("ret");
            Logger.i("HttpSceneRequestAddFriendWithoutLogin", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));
            // Only ret 0 reaches the listener; any other parsed value is logged and nothing else
            // happens.
            if (ret == 0) {
                listener.onFriendAdded(friendUid, true);
            }

        } catch (JSONException e) {
            Logger.e("HttpSceneRequestAddFriendWithoutLogin", "getInt failed, " + e.getMessage());
            // A reply missing ret is treated as a failure.
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        // Failure reports false with the friend uid given to the constructor, not one read from
        // the reply.
        if (listener != null) {
            listener.onFriendAdded(friendUid, false);
        }
    }

    @Override
    public void onSslError(HttpRequest request) {
        if (listener != null) {
            listener.onSceneStart();
        }
    }

    public interface AddFriendNoLoginCallback {
        void onSceneStart();

        void onFriendAdded(String uid, boolean result);
    }
}
