/*
 * Lazily creates one shared SimpleDownloader behind the Downloader interface, with a class-level
 * lock guarding the first creation.
 */
package com.lemon.faceu.common.download2;

public class DownloadManager {
    static Downloader instance = null;

    public static Downloader getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new SimpleDownloader();
                }
            }
        }

        return instance;
    }
}
