/*
 * Sets the signed-in user's remark name for one friend (fuid) on the server and reports a plain
 * success flag. start builds the request from account credentials plus the stored fuid and mark,
 * and asks for replies on the main looper. onSuccess treats only "ret" 0 as success and sends
 * nonzero codes and parse errors to onFailure. cancel asks the HTTP manager to drop this callback.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class HttpSceneEditRemarkName implements HttpRequest.HttpCallback {
    String fuid;
    String mark;
    EditRemarkNameListener listener = null;

    public HttpSceneEditRemarkName(String fuid, String mark, EditRemarkNameListener listener) {
        this.listener = listener;
        this.fuid = fuid;
        this.mark = mark;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("fuid", fuid);
        params.put("mark", mark);
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));

        HttpRequest httpRequset = new HttpRequest(ApiUrls.friendMarkUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequset, this);
    }

    public void cancel() {
        // Hands this callback object, not the request, to the manager's remove.
        AppContext.getInstance().getHttpManager().remove(this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            // getInt throws if "ret" is absent, which is reported as failure through the catch
            // below.
            int ret = response.getInt("ret");
            Logger.i("HttpSceneEditRemarkName", "ret:" + ret + "|errmsg:" + response.optString("errmsg"));

            if (0 == ret) {
                if (null != listener) {
                    listener.onResult(true);
                }
            } else {
                // Passes null, so the error payload is not kept; only the boolean reaches the
                // listener.
                onFailure(request, null);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneEditRemarkName", "failed, " + e.getMessage());
            onFailure(request, null);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        if (null != listener)
            listener.onResult(false);
    }

    public interface EditRemarkNameListener {
        void onResult(boolean bOk);
    }
}
