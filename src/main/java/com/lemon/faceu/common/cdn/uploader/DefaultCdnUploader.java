/*
 * Sends one file and maps the outcome onto the listener's three callbacks, each keyed by fileKey.
 * The Call is handed to the CdnCallback before it is enqueued, so a cancel that came earlier stops
 * it from being sent. After that, results arrive on OkHttp's callback threads, not on the caller's
 * thread.
 */
package com.lemon.faceu.common.cdn.uploader;

import com.lemon.faceu.common.cdn.manager.CdnUploader;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Form upload of one local file: token, key and file in a multipart POST to the host, or to the
 * app server's upload url when no host is given. 200 reports success with the key, 401 (token
 * expired) onUploadProgress, anything else or a transport error onUploadFailure.
 */
public class DefaultCdnUploader implements CdnUploader {
    private static final String TAG = "DefaultCdnUploader";

    /**
     * One client is created lazily and shared by every upload; getHttpClient is synchronized so
     * two first uploads at once do not each build one.
     */
    static OkHttpClient httpClient;

    static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    @Override
    public void upload(String localPath, final String fileKey, String token, String host,
                       final UploadListener listener, CdnCallback callback) {
        // A null path, or one that is not a regular file (missing, or a directory), fails at once
        // through onUploadFailure, before any request is built.
        File file = localPath == null ? null : new File(localPath);
        if (file == null || !file.isFile()) {
            Logger.e(TAG, "file not exist: " + localPath);
            if (listener != null) {
                listener.onUploadFailure(fileKey);
            }
            return;
        }

        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A null token or key leaves its part out of the form rather than sending an empty field.
        if (token != null) {
            body.addFormDataPart("token", token);
        }
        if (fileKey != null) {
            body.addFormDataPart("key", fileKey);
        }
        body.addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));

        String url = host == null ? ApiUrls.selfDefUploadUrl : host;
        Request request = new Request.Builder().url(url).post(body.build()).build();
        Call call = getHttpClient().newCall(request);
        // attach returns false when cancel already ran; the call is then dropped without being
        // enqueued, and the listener hears nothing.
        if (callback != null && !callback.attach(call)) {
            Logger.i(TAG, "upload canceled before start, key: " + fileKey);
            return;
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "upload failed, key: " + fileKey + ", " + e.getMessage());
                if (listener != null) {
                    listener.onUploadFailure(fileKey);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                // Only the status is used and the body is never read, so the response is closed
                // right away to free its connection.
                response.close();
                Logger.i(TAG, "upload end, key: " + fileKey + ", http status: " + code);
                if (listener == null) {
                    return;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    listener.onUploadSuccess(fileKey);
                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    listener.onUploadProgress(fileKey);
                } else {
                    listener.onUploadFailure(fileKey);
                }
            }
        });
    }
}
