/*
 * Entry points that fetch a URL into a file path or a DiskCache and report through a
 * DownloadListener, optionally with a timeout.
 */
package com.lemon.faceu.common.download2;

import com.lemon.faceu.sdk.image.DiskCache;

public interface Downloader {
    public void download(String url, String filePath, DownloadListener listner);

    public void download(String url, DiskCache cache, DownloadListener listener);

    public void download(String url, int timeoutTime, DiskCache cache, DownloadListener listener);

    public void download(String url, DownloadListener listener);
}
