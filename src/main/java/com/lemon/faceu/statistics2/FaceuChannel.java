/*
 * Adapts ReportChannel calls to the FaceuStatistics singleton. onCreate initialises it, pushes a
 * first header map and starts its timer, and each report method then refreshes the shared headers
 * map before recording. String maps go through sendReport, object maps are copied into a
 * JSONObject, and JSON passes through unchanged.
 */
package com.lemon.faceu.statistics2;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.DeviceInfo;
import com.lemon.faceu.common.device.GpuInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics.FaceuStatistics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends events to FaceuStatistics, pushing the user and device header before every event.
 */
public class FaceuChannel extends ReportChannel {
    private static final String TAG = FaceuChannel.class.getSimpleName();
    /**
     * Kept for the channel's life and never cleared; the presence of the GPU_renderer key marks
     * that GPU values were already read.
     */
    private Map<String, Object> headers = new HashMap();

    public void onCreate() {
        FaceuStatistics.getInstance().init(AppContext.getInstance().getContext());
        refreshHeaders();
        FaceuStatistics.getInstance().startTimer(120L);
    }

    public void onDestroy() {
        FaceuStatistics.getInstance().onDestroy();
    }

    @Override
    protected void reportEvent(String eventId, Map<String, String> argument) {
        Logger.d(TAG, TAG + "  report eventId:" + eventId + ",argument:" + argument);
        // sendReport receives du, but neither of the recording calls it makes is given it.
        sendReport(eventId, argument, 0);
    }

    @Override
    protected void reportWithDuration(String eventId, Map<String, String> argument, int du) {
        Logger.d(TAG, TAG + "  report eventId:" + eventId + ",argument:" + argument + ",du:" + du);
        sendReport(eventId, argument, du);
    }

    private void sendReport(String eventId, Map<String, String> argument, int du) {
        refreshHeaders();
        // Example: a null map or a new HashMap() records only eventId, while a map with one entry
        // or more records eventId together with the map.
        if (argument == null || argument.size() <= 0) {
            FaceuStatistics.getInstance().recordSimpleEvent(eventId);
        } else {
            FaceuStatistics.getInstance().recordEvent(eventId, argument);
        }
    }

    @Override
    protected void reportJson(String eventId, JSONObject json) {
        refreshHeaders();
        FaceuStatistics.getInstance().recordJsonEvent(eventId, json);
    }

    @Override
    protected void reportObjectMap(String eventId, HashMap<String, Object> argument) {
        refreshHeaders();
        if (argument == null || argument.size() <= 0) {
            FaceuStatistics.getInstance().recordSimpleEvent(eventId);
            return;
        }
        // Entries are copied one by one, so a put that throws JSONException, such as for a NaN
        // Double, drops only that key; a null value leaves its key out.
        JSONObject jsonObject = new JSONObject();
        for (String key : argument.keySet()) {
            try {
                jsonObject.put(key, argument.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FaceuStatistics.getInstance().recordJsonEvent(eventId, jsonObject);
    }

    // The header values are collected and then pushed before every report.
    private void refreshHeaders() {
        // User, device and locale values are read again on every call; GPU info is read once.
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
        // getGpuInfo runs only while the key is absent, so the first call pays for it and later
        // calls reuse the stored pair; a null result stores "null" in both keys and is never
        // retried.
        if (!this.headers.containsKey("GPU_renderer")) {
            GpuInfo gpuInfo = DeviceInfo.getGpuInfo(AppContext.getInstance().getContext());
            this.headers.put("GPU_renderer", gpuInfo == null ? "null" : gpuInfo.renderer);
            this.headers.put("GPU_alus", gpuInfo == null ? "null" : Double.valueOf(gpuInfo.alusOrThroughput));
        }
        // The whole map is handed over on every call, including GPU values stored by earlier
        // calls.
        FaceuStatistics.getInstance().setCustomParams(this.headers);
        Logger.d(TAG, "faceu sta header:" + this.headers.toString());
    }
}
