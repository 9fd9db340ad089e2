/*
 * Asks the server for a video upload token and reports the parsed result through CdnTokenListener.
 * start builds the form parameters from the account's uid and token plus the values given to the
 * constructor. It sends them to the video upload URL through the app's HTTP manager, with this
 * object as the callback and the main looper attached to the request. onSuccess pulls five fields
 * out of the "data" object and hands them to the listener. A parse error is routed to onFailure,
 * which reports false with null values.
 */
package com.lemon.faceu.videosend;

import android.os.Looper;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CdnTokenFetchTask implements HttpRequest.HttpCallback {

    // ------------- param ----------
    String fileName = null;
    String nonce = null;
    String sysTime = null;
    /**
     * May be null. Both result paths check it before calling.
     */
    CdnTokenListener callback = null;
    int type = 0;

    public CdnTokenFetchTask(String fileName, String nonce, String sysTime, int type, CdnTokenListener callback) {
        this.fileName = fileName;
        this.nonce = nonce;
        this.sysTime = sysTime;
        this.callback = callback;
        this.type = type;
    }

    public void start() {

        Map<String, Object> params = new HashMap<>();

        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // The nullable fields go through nullToEmpty before entering the map. uid and token are
        // put in as returned by the account.
        params.put("filename", StringUtils.nullToEmpty(fileName));
        params.put("nonce", StringUtils.nullToEmpty(nonce));
        params.put("systime", StringUtils.nullToEmpty(sysTime));
        // The type goes out as a decimal string, for example 2 becomes "2".
        params.put("type", String.valueOf(type));

        Logger.d("HttpSceneGetVideoToken", "nonce: " + nonce + " sysTime: " + sysTime);

        HttpRequest request = new HttpRequest(ApiUrls.videoUploadUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(request, this);
        Logger.i("HttpSceneGetVideoToken", "HttpSceneGetVideoToken getcdntoekn start");
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject rsp) {
        try {
            // getJSONObject and getString throw JSONException when a key is missing, which turns
            // the response into a failure. url uses optString, so a missing url gives an empty
            // string and still counts as success.
            JSONObject data = rsp.getJSONObject("data");
            String fileName = data.getString("filename");
            String qiniuToken = data.getString("qiniutoken");
            String nonce = data.getString("nonce");
            String sysTime = data.getString("systime");
            String url = data.optString("url");

            if (callback != null) {
                callback.onTokenResult(true, fileName, url, qiniuToken, nonce, sysTime);
            }

        } catch (JSONException e) {
            Logger.e("HttpSceneGetVideoToken", "parse json failed, " + e.getMessage());
            // rsp is passed as null because onFailure never reads it.
            onFailure(request, null);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject rsp) {
        if (callback != null) {
            // On failure all five strings are null, so listeners must check ret before using them.
            callback.onTokenResult(false, null, null, null, null, null);
        }
    }

    public interface CdnTokenListener {
        /**
         * ret tells success; on success the other arguments carry the server's filename, url,
         * token, nonce and systime.
         */
        void onTokenResult(boolean ret, String fileName, String url, String token, String nonce, String sysTime);
    }
}
