/*
 * Requests an upload token for a given file type and passes the file name, token and optional url,
 * read from the reply's "data" text, to the listener. The request carries uid, token and
 * "filetype", and replies are requested on the main looper. "ret" must be 0 and "data" must not be
 * "0" before the data is parsed. JSON errors and the "0" case go to onFailure.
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

public class HttpSceneGetUploadToken implements HttpRequest.HttpCallback {
    /**
     * Log tag taken from the class's simple name.
     */
    static final String TAG = HttpSceneGetUploadToken.class.getSimpleName();
    UploadTokenListener listener = null;
    private String fileType;

    public HttpSceneGetUploadToken(String fType, UploadTokenListener listener) {
        this.fileType = fType;
        this.listener = listener;
    }

    public void start() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("filetype", fileType);

        HttpRequest httpRequest = new HttpRequest(ApiUrls.uploadTokenUrl, params, Looper.getMainLooper());
        AppContext.getInstance().getHttpManager().send(httpRequest, this);
    }

    @Override
    public void onSuccess(HttpRequest request, JSONObject response) {
        try {
            int ret = 0;
            // getInt throws when "ret" is absent, so the initial 0 never survives into the check
            // below.
            ret = response.getInt("ret");
            String _errmsg = response.optString("errmsg");

            Logger.i(TAG, "ret:" + ret + "|errmsg:" + _errmsg);

            if (0 == ret) {
                String dataStr = response.getString("data");
                // A "data" value of "0" is treated as no token and reported as failure.
                if (null == dataStr || dataStr.equals("0")) {
                    onFailure(request, null);

                    return;
                }

                JSONObject dataJson = new JSONObject(dataStr);

                // The camel-case keys "fileName" and "qiniuToken" are required; "url" is optional
                // and yields "" when missing.
                String fileName = dataJson.getString("fileName");
                String qiniuToken = dataJson.getString("qiniuToken");
                String url = dataJson.optString("url");

                if (null != listener) {
                    listener.onResult(true, fileName, qiniuToken, url);
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getInt failed, " + e.getMessage());
            onFailure(request, null);
        }
    }

    @Override
    public void onFailure(HttpRequest request, JSONObject response) {
        if (null != listener) {
            // Each failure path reports false with a null file name, token and url.
            listener.onResult(false, null, null, null);
        }
    }

    public interface UploadTokenListener {
        void onResult(boolean bOk, String fileName, String qiniuToken, String url);
    }
}
