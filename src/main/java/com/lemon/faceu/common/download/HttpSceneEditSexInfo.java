/*
 * Sends a new sex value for the signed-in user to the user-info endpoint. When the server returns
 * "ret" 0, it reports the value to the listener and writes it into the contact storage row for the
 * user's own uid. Nonzero codes and JSON errors go to onFailure, which reports false with -1 as
 * the sex. cancel removes this callback from the HTTP manager.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.sdk.utils.Logger;

public class HttpSceneEditSexInfo implements HttpRequest.HttpCallback {

    int sex;
    EditSexListener listener = null;

    public HttpSceneEditSexInfo(int sex, EditSexListener listener) {
        this.listener = listener;
        this.sex = sex;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // Sent as its decimal string, so 2 becomes "2".
        params.put("sex", String.valueOf(sex));

        HttpRequest httpRequset = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequset, this);
    }

    public void cancel() {
        AppContext.getInstance().getHttpManager().remove(this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            int ret = response.getInt("ret");
            Logger.i("HttpSceneEditSexInfo", "ret:" + ret + "|errmsg:" + response.optString("errmsg"));

            if (0 == ret) {
                // The listener is called before the contact row is updated, so code in onResult
                // that reads the stored contact still sees the old sex.
                if (null != listener) {
                    listener.onResult(true, sex);
                }

                ContactsInfo info = AppContext.getInstance().getAccount().getContactStorage()
                        .getContact(AppContext.getInstance().getAccount().getUid());
                if (null != info) {
                    info.setSex(sex);
                    AppContext.getInstance().getAccount().getContactStorage().updateContact(info);
                }
            } else {
                onFailure(request, null);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneEditSexInfo", "getInt failed, " + e.getMessage());
            onFailure(request, null);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        // Each failure path reports -1 as the sex together with false.
        if (null != listener)
            listener.onResult(false, -1);
    }

    public interface EditSexListener {
        void onResult(boolean bOk, int sex);
    }
}
