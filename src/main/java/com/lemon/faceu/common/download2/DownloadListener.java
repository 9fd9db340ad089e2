/*
 * Callbacks a downloader uses to report success with a path, failure, or progress.
 */
package com.lemon.faceu.common.download2;

public interface DownloadListener {
    public void onSuccess(String url, String path);

    public void onFailure(String url);

    public void onProgress(float percent);
}
