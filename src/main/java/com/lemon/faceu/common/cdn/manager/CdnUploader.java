package com.lemon.faceu.common.cdn.manager;

import com.lemon.faceu.common.cdn.uploader.CdnCallback;

/**
 * One kind of CDN upload, registered in UploadManager by cdnType.
 */
public interface CdnUploader {

    /**
     * The uploader hands its call to callback, when given, so the caller can cancel it.
     */
    void upload(String localPath, String fileKey, String token, String host, UploadListener listener, CdnCallback callback);

}
