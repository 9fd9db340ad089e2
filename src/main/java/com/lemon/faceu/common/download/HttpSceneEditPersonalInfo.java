/*
 * Edits the signed-in user's nickname and/or sex on the server, then copies the accepted values
 * into the in-memory account, the contact storage row for the user's own uid and the saved login
 * info. The constructor puts uid, token and msgid into a params map, and the setters add fields to
 * that same map, so they must be called before start. onSuccess later reads the map back to learn
 * which fields were sent.
 */
package com.lemon.faceu.common.download;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.sdk.utils.Logger;

public class HttpSceneEditPersonalInfo implements HttpRequest.HttpCallback {
    /**
     * Shared between the request and onSuccess: only keys present here are treated as changed.
     */
    Map<String, Object> params = new HashMap<>();
    EditPersonalInfoListener listener = null;

    public HttpSceneEditPersonalInfo(EditPersonalInfoListener listener) {
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        this.listener = listener;
    }

    public void start() {
        // Unlike the other requests here, this passes the calling thread's Looper, and
        // Looper.myLooper() returns null on a thread that has not prepared one.
        HttpRequest httpRequset = new HttpRequest(ApiUrls.setUserInfoUrl, params, Looper.myLooper());
        AppContext.getInstance().getHttpManager().send(httpRequset, this);
    }

    public void setNickname(String nickname) {
        params.put("nickname", nickname);
    }

    public void setSex(int sex) {
        // Stored boxed as an Integer, which onSuccess casts back with (Integer).
        params.put("sex", sex);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        // optInt with default -1 makes a reply with no "ret" a failure, the same as a nonzero
        // code.
        int ret = response.optInt("ret", -1);
        if (ret != 0) {
            Logger.d("HttpSceneEditPersonalInfo", "req error = " + ret);
            onFailure(request, response);
        } else {
            // Start from the current account values so a field that was not set keeps its value;
            // for example, after only setNickname("a") the sex written back is the account's
            // existing one.
            String nickname = AppContext.getInstance().getAccount().getNickname();
            int sex = AppContext.getInstance().getAccount().getSex();

            LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
            ContactsInfo info = AppContext.getInstance().getAccount().getContactStorage()
                    .getContact(AppContext.getInstance().getAccount().getUid());

            if (params.containsKey("nickname")) {
                nickname = (String) params.get("nickname");
            }

            if (params.containsKey("sex")) {
                sex = (Integer) params.get("sex");
            }

            // 更新内存里的数据
            AppContext.getInstance().getAccount().setNickname(nickname);
            AppContext.getInstance().getAccount().setSex(sex);

            // 更新数据库
            if (null != info) {
                info.setNickname(nickname);
                info.setSex(sex);
                AppContext.getInstance().getAccount().getContactStorage().updateContact(info);
            }

            // 将这些值保存到登录信息里面
            if (null != loginInfo) {
                loginInfo.setNickname(nickname);
                loginInfo.setSex(sex);
                LoginHelper.saveLoginInfo(loginInfo);
            }

            // The listener hears of success only after memory, contact storage and login info have
            // all been updated.
            if (null != listener)
                listener.onResult(true);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        if (null != listener)
            listener.onResult(false);
    }

    public interface EditPersonalInfoListener {
        void onResult(boolean bOk);
    }
}
