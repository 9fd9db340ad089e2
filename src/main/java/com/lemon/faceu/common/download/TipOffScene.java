/*
 * Files a report about another user for the logged-in account and tells TipOffCallback whether the
 * server answered with a parsable reply. start sends the account's uid, token and msgid, the
 * constructor's uid as fuid, the report type and the report url through AppContext's HttpManager.
 * onSuccess reports true whenever the reply has an integer ret, and onFailure reports false.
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

public class TipOffScene implements HttpRequest.HttpCallback {
    /**
     * Sent under the key fuid; the uid key in the form always carries the account's own uid.
     */
    String mUid;
    int reportType;
    String mUrl;
    TipOffCallback listener;

    public TipOffScene(String uid, int tipType, String url, TipOffCallback listener) {
        this.mUid = uid;
        this.reportType = tipType;
        this.mUrl = url;
        this.listener = listener;
    }

    public void start() {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        params.put("fuid", mUid);
        // reporttype goes into the form as an Integer, and reporturl is passed as given.
        params.put("reporttype", reportType);
        params.put("reporturl", mUrl);

        HttpRequest request = new HttpRequest(ApiUrls.reportUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(request, this);
    }

    @Override
    public void onSuccess(HttpRequest httpRequest, JSONObject jsonObject) {
        try {

            // ret is only logged. The listener gets true for any ret value (ret 3 still reports
            // true), provided ret parses.
            int ret = jsonObject.getInt("ret");
            Logger.i("HttpSceneTipOff", "ret:" + ret + "|errmsg:" + jsonObject.optString("errmsg"));

            if (listener != null) {
                listener.onTipOffResult(true);
            }
        } catch (JSONException e) {
            Logger.e("HttpSceneTipOff", "getInt failed, " + e.getMessage());
            // A reply missing ret reports false.
            onFailure(httpRequest, null);
        }
    }

    @Override
    public void onFailure(HttpRequest httpRequest, JSONObject jsonObject) {
        // Called for a transport failure and for a reply without ret; the body is never read.
        if (listener != null) {
            listener.onTipOffResult(false);
        }
    }

    public interface TipOffCallback {
        void onTipOffResult(boolean result);
    }
}
