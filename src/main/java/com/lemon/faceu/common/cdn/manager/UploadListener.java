/*
 * Callbacks that report the success, failure or progress of an upload, each identified by its file
 * key.
 */
package com.lemon.faceu.common.cdn.manager;

public interface UploadListener {

    void onUploadSuccess(String fileKey);

    void onUploadFailure(String fileKey);

    void onUploadProgress(String fileKey);

}
