/*
 * Loads the watermark list either from a JSON file in the current account's user directory or from
 * the server. refresh prefers the file and fetches only when the file text is empty or does not
 * parse. A successful fetch replaces data, writes the raw array back to the file and reports
 * success. Every load path ends in notifyLoaded, which calls the listener directly or posts to the
 * handler. data is swapped whole rather than changed in place, so getData returns the last list
 * that parsed fully.
 */
package com.lemon.faceu.decorate;

import android.os.Handler;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The watermarks the user can put on saved pictures: the list the server gives at its watermark
 * address, kept in a file of the account so it is at hand without the network. The listener
 * hears of every load, on the handler when one is given.
 */
public class WaterMarkManager implements HttpRequest.HttpCallback {
    static final String TAG = "WaterMarkManager";

    public interface LoadListener {
        void onLoaded(boolean bSuccess);
    }

    public static class WaterMarkItem {
        public int id;
        public String url;
    }

    public static class WaterMarkData {
        /**
         * Starts as an empty array, so items is never null before the first load.
         */
        public WaterMarkItem[] items = new WaterMarkItem[0];
    }

    Handler handler;
    LoadListener listener;
    /**
     * Replaced only after a complete parse, so a failed load keeps the previous list.
     */
    WaterMarkData data = new WaterMarkData();

    public WaterMarkManager(Handler handler, LoadListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public WaterMarkData getData() {
        return data;
    }

    /**
     * Reads the kept list; the server is asked when none is kept.
     */
    public void refresh() {
        if (!read()) {
            fetchWaterMark();
        } else {
            notifyLoaded(true);
        }
    }

    /**
     * Reads the kept list and tells the listener whether there was one.
     */
    public void loadFromFile() {
        notifyLoaded(read());
    }

    /**
     * Asks the server for the list; on an answer it is kept and the listener hears of it.
     */
    public void fetchWaterMark() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        AppContext.getInstance().getHttpManager().send(new HttpRequest(ApiUrls.watermarkUrl, params, null), this);
    }

    @Override
    public void onSuccess(HttpRequest scene, JSONObject response) {
        try {
            // Expects {"data": {"watermarks": [...]}}. A missing key or wrong type throws and
            // lands in the catch.
            JSONArray list = response.getJSONObject("data").getJSONArray("watermarks");
            data = parse(list);
            // Only the array is written, which is the form read parses back. If this write throws,
            // data already holds the new list but the listener hears false.
            FileUtil.writeBytesToFile(list.toString().getBytes("UTF-8"), new File(filePath()));
            notifyLoaded(true);
        } catch (Exception e) {
            Logger.e(TAG, "parse water marks failed: " + e.getMessage());
            notifyLoaded(false);
        }
    }

    @Override
    public void onFailure(HttpRequest scene, JSONObject response) {
        Logger.e(TAG, "fetch water marks failed");
        notifyLoaded(false);
    }

    boolean read() {
        String text = FileUtil.readStringFromFile(filePath());
        // Empty or absent text means nothing is kept, and refresh falls back to the server.
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        try {
            data = parse(new JSONArray(text));
            return true;
        } catch (JSONException e) {
            Logger.e(TAG, "read water marks failed: " + e.getMessage());
            return false;
        }
    }

    static WaterMarkData parse(JSONArray list) throws JSONException {
        WaterMarkData result = new WaterMarkData();
        // Every entry needs an int "id" and a string "url". One bad entry throws and discards the
        // whole result, so no partial list is produced.
        result.items = new WaterMarkItem[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            WaterMarkItem item = new WaterMarkItem();
            item.id = obj.getInt("id");
            item.url = obj.getString("url");
            result.items[i] = item;
        }
        return result;
    }

    String filePath() {
        // The path is built from the uid at call time, so each account reads and writes its own
        // file.
        return FileUtil.getUserDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid()) + "/watermark.json";
    }

    void notifyLoaded(final boolean success) {
        if (listener == null) {
            return;
        }
        // Without a handler, the listener runs on whatever thread reached notifyLoaded.
        if (handler == null) {
            listener.onLoaded(success);
            return;
        }
        // The Runnable captures the final success value and runs it on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(success);
            }
        });
    }
}
