/*
 * Forwards events through the a_2 and b_2 classes. onCreate calls b_2.a with the application
 * context and an anonymous com.f.a.a.a_2 implementation, then buildHeaders, which passes the
 * header map to b_2.q, then b_2.fF(false). Every report method ends in a_2.o with the event id and
 * a JSONObject: string and object maps are copied into a fresh JSONObject, and JSON is passed as
 * given. Report methods do not touch the headers; they stay as the last buildHeaders call left
 * them.
 */
package com.lemon.faceu.statistics2;

import com.f.a.a.b.b_2;
import com.f.a.a.c.a_2;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.device.GpuInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ToutiaoChannel extends ReportChannel {
    private static final String TAG = ToutiaoChannel.class.getSimpleName();
    /**
     * Reused by every buildHeaders call, which overwrites each of its keys, so no written key
     * keeps an old value.
     */
    private Map<String, Object> headers = new HashMap();

    @Override
    protected void reportEvent(String eventId, Map<String, String> argument) {
        Logger.d(TAG, TAG + " report eventId:" + eventId + ",argument:" + argument);
        // Delegates with du 0, so both entry points send the same JSON.
        reportWithDuration(eventId, argument, 0);
    }

    @Override
    protected void reportWithDuration(String eventId, Map<String, String> argument, int du) {
        JSONObject json = new JSONObject();
        // A null or empty map still sends the event, with an empty JSONObject, {}.
        if (!(argument == null || argument.isEmpty())) {
            // The try wraps the whole loop, so a JSONException stops copying the remaining
            // entries, yet the event is still sent with those already copied.
            try {
                for (String key : argument.keySet()) {
                    // Null values become empty strings so the key is still sent; org.json would
                    // drop a key put with null.
                    String value = argument.get(key) == null ? "" : argument.get(key);
                    json.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // du appears only in this log line; the JSON passed on carries the argument pairs alone.
        // json is never null here, so the log text comes from
        // NBSJSONObjectInstrumentation.toString.
        Logger.d(TAG, "report---> eventId:" + eventId + "\nargument:" + (!(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString(json)) + "\n,du:" + du);
        Logger.d(TAG, "-------------------------------------------------------------------------------------------------");
        a_2.o(eventId, json);
    }

    @Override
    protected void reportJson(String eventId, JSONObject json) {
        Logger.d(TAG, "report---> eventId:" + eventId + "\nargument:" + (!(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString(json)) + "\n");
        Logger.d(TAG, "-------------------------------------------------------------------------------------------------");
        // The caller's object is passed on as is, without a copy or header rebuild.
        a_2.o(eventId, json);
    }

    /**
     * Unlike FaceuChannel, this re-reads the GPU info too; calling it again refreshes a changed
     * user id or locale.
     */
    public Map<String, Object> buildHeaders() {
        Logger.d(TAG, "start set Header");
        this.headers.put("gender", DeviceInfo.getGender());
        this.headers.put("user_id", DeviceInfo.getUserId());
        this.headers.put("auth_type", DeviceInfo.getAuthType());
        this.headers.put("is_mobile_binded", DeviceInfo.isMobileBinded());
        this.headers.put("contacts_uploaded", DeviceInfo.getContactsUploaded());
        this.headers.put("is_old", DeviceInfo.isOldUser());
        this.headers.put("abtest", DeviceInfo.getAbTest());
        this.headers.put("faceu_openudid", DeviceInfo.getOpenUdid());
        this.headers.put("language", DeviceInfo.getLanguage());
        this.headers.put("region", DeviceInfo.getLocale());
        GpuInfo gpuInfo = DeviceInfo.getGpuInfo(AppContext.getInstance().getContext());
        this.headers.put("GPU_renderer", gpuInfo == null ? "null" : gpuInfo.renderer);
        this.headers.put("GPU_alus", gpuInfo == null ? "null" : Double.valueOf(gpuInfo.alusOrThroughput));
        // Only the b_2.q call is timed, and the elapsed time goes to the debug log.
        long start = CommonUtils.currentTimeMillis();
        b_2.q(this.headers);
        long timeConsuming = CommonUtils.currentTimeMillis() - start;
        Logger.d(TAG, "*********************set toutiao report header time consuming = %d *************************************", Long.valueOf(timeConsuming));
        // Returns the field itself rather than a copy, so keys a caller adds stay in it for later
        // calls.
        return this.headers;
    }

    @Override
    protected void reportObjectMap(String eventId, HashMap<String, Object> argument) {
        JSONObject json = new JSONObject();
        if (!(argument == null || argument.isEmpty())) {
            try {
                for (String key : argument.keySet()) {
                    // Null values are sent as empty strings; other values keep their type, so
                    // numbers and booleans are not turned into strings as in reportWithDuration.
                    Object value = argument.get(key) == null ? "" : argument.get(key);
                    json.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.d(TAG, "report---> eventId:" + eventId + "\nargument:" + (!(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString(json)));
        Logger.d(TAG, "-------------------------------------------------------------------------------------------------");
        a_2.o(eventId, json);
    }

    public void onCreate() {
        b_2.a(AppContext.getInstance().getContext(), new com.f.a.a.a_2() {
            @Override
            public String WE() {
                return PathConfig.CHANNEL;
            }

            @Override
            public int agt() {
                return 10003;
            }
        });
        buildHeaders();
        b_2.fF(false);
    }

    public void onDestroy() {
    }
}
