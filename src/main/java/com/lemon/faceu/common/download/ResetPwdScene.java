/*
 * Changes the logged-in account's password and reports success and a result code through
 * ResetPwdCallback. start hashes both the old and the new password with CommonUtils.saltedMd5,
 * then sends them with the account's uid and token through AppContext's HttpManager. A reply with
 * ret 0 reports (true, 0). Any other reply goes through onFailure, which reads ret from the body
 * when it can and reports (false, ret), or (false, -1) without one.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;

public class ResetPwdScene implements HttpRequest.HttpCallback {
    String oldPwd;
    String newPwd;
    ResetPwdCallback listener;

    public ResetPwdScene(String oldPwd, String newPwd, ResetPwdCallback listener) {
        this.listener = listener;
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
    }

    public void start() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // Only the salted hashes are put in the form; the plain passwords remain in the fields.
        params.put("oldpwd", CommonUtils.saltedMd5(oldPwd));
        params.put("newpwd", CommonUtils.saltedMd5(newPwd));

        HttpRequest request = new HttpRequest(ApiUrls.changePasswordUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        int ret = -1;

        try {
            ret = jsonObject.getInt("ret");
            Logger.i("HttpSceneResetPwd", "ret:" + ret + "|errmsg:" +
                    jsonObject.optString("errmsg"));

            if (ret == 0) {
                if (listener != null) {
                    listener.onResetResult(true, ret);
                }
            } else {
                // The whole body is passed on so the server's code reaches the caller, e.g. ret 3
                // becomes onResetResult(false, 3).
                onFailure(httpRequest, jsonObject);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneResetPwd", "failed, " + e.getMessage());
            // The body is passed on so onFailure reads ret itself; without an integer ret it
            // reports -1.
            onFailure(httpRequest, jsonObject);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        // -1 is reported when the body is null, as after a transport failure, or has no integer
        // ret.
        int ret = -1;

        if (jsonObject != null) {
            try {
                ret = jsonObject.getInt("ret");
            } catch (JSONException e) {
                Logger.e("HttpSceneResetPwd", "failed, " + e.getMessage());
            }
        }

        if (listener != null) {
            listener.onResetResult(false, ret);
        }
    }

    public interface ResetPwdCallback {
        void onResetResult(boolean result, int code);
    }
}
