/*
 * Reports a room, with a reason, to ApiUrls.strangerReportUrl and passes the server's upload
 * details to a ReportListener. start posts the room id and reason from the constructor along with
 * uid and token. A success that carries a data object yields true with upImg and upToken; a
 * failure yields false with two nulls.
 */
package com.lemon.faceu.strangervoip;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;

public class ReportRequest implements com.lemon.faceu.common.download.HttpRequest.HttpCallback {
    String roomId;
    String reason;

    ReportListener listener;

    public ReportRequest(String roomId, String reason, ReportListener listener) {
        this.roomId = roomId;
        this.reason = reason;
        this.listener = listener;
    }

    public void start() {
        com.lemon.faceu.common.download.HttpRequest httpRequest;

        Map<String, Object> postData = new HashMap<>();

        postData.put("uid", AppContext.getInstance().getAccount().getUid());
        postData.put("token", AppContext.getInstance().getAccount().getToken());
        postData.put("rid", roomId);
        postData.put("reason", reason);

        httpRequest = new com.lemon.faceu.common.download.HttpRequest(ApiUrls.strangerReportUrl, postData, null);


        AppContext.getInstance().getHttpManager().send(httpRequest, ReportRequest.this);
    }

    @Override
    public void onSuccess(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject result) {
        // If the reply has no data object, the listener is not called at all, so a caller waiting
        // on onReportResult hears nothing.
        JSONObject reportData = result.optJSONObject("data");

        if (reportData != null) {
            // optString returns an empty string for a missing key, so these values are never null
            // here.
            String upimg = reportData.optString("upImg");
            String upToken = reportData.optString("upToken");
            if (listener != null) {
                listener.onReportResult(true, upimg, upToken);
            }
        }
    }

    @Override
    public void onFailure(com.lemon.faceu.common.download.HttpRequest httpRequest, JSONObject error) {
        if (listener != null) {
            listener.onReportResult(false, null, null);
        }
    }

    public interface ReportListener {
        void onReportResult(boolean result, String uploadUrl, String uploadToken);
    }
}
