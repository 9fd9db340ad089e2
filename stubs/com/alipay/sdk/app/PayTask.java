// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask): the SDK paid an order through
// the Alipay app or web page. This stand-in pays nothing: every order answers resultStatus 4000
// (order payment failed), so the app reports the payment as failed.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Answers the order as unpaid: resultStatus 4000, with an empty result. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // Answers at once; the SDK waits on Alipay.
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "Alipay is not available");
        result.put("result", "");
        return result;
    }
}
