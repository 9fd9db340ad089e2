/*
 * Routes upload requests to a CdnUploader chosen by CDN type, through a lazily created shared
 * instance. Uploaders are kept in a SparseArray, and the constructor registers only
 * DefaultCdnUploader, under type 0.
 */
package com.lemon.faceu.common.cdn.manager;

import android.util.SparseArray;

import com.lemon.faceu.common.cdn.uploader.CdnCallback;
import com.lemon.faceu.common.cdn.uploader.DefaultCdnUploader;
import com.lemon.faceu.sdk.utils.Logger;

public class UploadManager {

    static UploadManager instance = null;

    /**
     * Uses double-checked locking, so the lock is taken only while the instance is still null.
     */
    public static UploadManager getInstance() {
        if (instance == null) {
            synchronized (UploadManager.class) {
                if (instance == null) {
                    instance = new UploadManager();
                }
            }
        }
        return instance;
    }

    SparseArray<CdnUploader> uploaders = new SparseArray<>(1);

    public UploadManager() {
        uploaders.put(0, new DefaultCdnUploader());
    }

    /**
     * For a type with no registered uploader, only an error is logged: neither the listener nor
     * the callback is called, so the caller gets no result.
     */
    public void upload(int cdnType, String fileKey, String token, String host, String localPath, UploadListener listener, CdnCallback callback) {
        CdnUploader uploader = uploaders.get(cdnType);

        if (null == uploader) {
            Logger.e("CdnManager", "can't find uploader for cdnType: " + cdnType);
        } else {
            uploader.upload(fileKey, token, host, localPath, listener, callback);
        }
    }

}
