package com.lemon.faceu.overseas.login;

import com.lemon.faceu.common.download.HttpSceneGetQiniuToken;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * Asks the server for a fresh Qiniu upload token of the signed-in account and keeps the latest one
 * that came back, with its file name and url.
 */
class QiniuTokenTask {

    static volatile String fileName;
    static volatile String token;
    static volatile String url;

    static void refresh() {
        new HttpSceneGetQiniuToken(new HttpSceneGetQiniuToken.QiniuTokenListener() {
            @Override
            public void onResult(boolean ok, String newFileName, String newToken, String newUrl) {
                // A failed refresh leaves the last good file name, token and url in place, so
                // readers may still get an older token. The result is logged either way.
                if (ok) {
                    fileName = newFileName;
                    token = newToken;
                    url = newUrl;
                }
                Logger.i("QiniuTokenTask", "token refreshed: " + ok);
            }
        }).start();
    }
}
