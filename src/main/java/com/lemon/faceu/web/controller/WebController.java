/*
 * Waits for one web-entry configuration event, fixes up its icon and target URLs, gets the icon
 * bitmap, and publishes a WebDataOkEvent once both the configuration and the bitmap are ready.
 * init() must run first to register the listener, and the listener removes itself on the first
 * WebConfigEvent it sees. The bitmap, the target URL and the ready flag are static, so they
 * outlive the instance and are read through the static getters. The two per-instance flags gate
 * publishing in notifyIfReady.
 */
package com.lemon.faceu.web.controller;

import android.graphics.Bitmap;

import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.web.event.WebConfigEvent;
import com.lemon.faceu.web.event.WebDataOkEvent;

public class WebController extends EventListener implements ImageLoader.BitmapListener{
    private static Bitmap bitmap = null;
    private static String resultUrl = null;
    private static boolean optionReady = false;

    private static String cachePath = null;

    private boolean bitmapReady = false;
    private boolean configReady = false;
    private String expectedMd5 = null;

    public void init(){
        EventPool.getInstance().addListener("WebConfigEvent",this);
    }

    @Override
    public boolean onEvent(BaseEvent baseEvent) {
        if (!(baseEvent instanceof WebConfigEvent)){
            return false;
        }

        // Unregistered before any check, so even a disabled or incomplete config ends listening
        // for this instance.
        unregisterEvent();

        WebConfigEvent webConfigEvent = (WebConfigEvent)baseEvent;
        Logger.d("WebController",webConfigEvent.enabled + "," + webConfigEvent.iconUrl + "," + webConfigEvent.label + "," +
        webConfigEvent.source + "," + webConfigEvent.targetUrl);

        // If enabled is 0 or either URL is missing, the event counts as handled, but nothing is
        // loaded and nothing is published.
        if (webConfigEvent.enabled == 0 || StringUtils.isEmpty(webConfigEvent.iconUrl) ||
                StringUtils.isEmpty(webConfigEvent.targetUrl)){
            return true;
        }

        if (!webConfigEvent.iconUrl.startsWith("http")){
            webConfigEvent.iconUrl = "http://" + webConfigEvent.iconUrl;
        }

        if (!webConfigEvent.targetUrl.startsWith("http")){
            webConfigEvent.targetUrl = "http://" + webConfigEvent.targetUrl;
        }

        resultUrl = webConfigEvent.targetUrl;

        // A live static bitmap from an earlier load is reused; otherwise onBitmapLoaded sets
        // bitmapReady. Whichever of the two notifyIfReady calls runs last, with both flags set,
        // does the publishing.
        if (bitmap == null || bitmap.isRecycled()){
            ImageDownloader.getInstance().loadBitmap(webConfigEvent.iconUrl, ImageOptions.getDefault(),this);
        } else {
            bitmapReady = true;
        }
        configReady = true;
        notifyIfReady();
        return true;
    }

    private void unregisterEvent(){
        EventPool.getInstance().removeListener("WebConfigEvent",this);
    }


    @Override
    public void onBitmapLoaded(String id, Bitmap bitmap) {
        // A null bitmap is ignored, which leaves bitmapReady false, so nothing is published.
        if (bitmap != null){
            WebController.bitmap = bitmap;
            bitmapReady = true;
            notifyIfReady();
        }
    }

    private void notifyIfReady(){
        if (bitmapReady && configReady){
            optionReady = true;
            Logger.d("WebController","all is ok");
            reportEvent("show_h5_option");

            WebDataOkEvent webDataOkEvent = new WebDataOkEvent(bitmap,cachePath);
            EventPool.getInstance().publish(webDataOkEvent);
        }
    }

    public static boolean isOptionReady(){
        return optionReady;
    }

    public static String getResultUrl(){
        return resultUrl;
    }

    private void reportEvent(String id) {
        StatisticsManager.peekInstance().reportTo(id, ReportType.FACEU, ReportType.TOUTIAO);
    }

    /**
     * Checks a downloaded file against expectedMd5. An empty or different hash deletes the file
     * and clears configReady; a match sets configReady and tries to publish.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onSuccess(String url, String path) {
            String md5 = FileUtil.getFileMd5(cachePath);
            if (StringUtils.isEmpty(md5) || !md5.equals(expectedMd5)) {
                configReady = false;
                FileUtil.deleteByPath(cachePath);
            }
            else {
                configReady = true;
                notifyIfReady();
            }
        }

        @Override
        public void onProgress(float percent) {

        }

        @Override
        public void onFailure(String url) {
            configReady = false;
        }
    };


}
