// Stand-in for the QQ connect SDK (com.tencent.connect.UserInfo): the SDK fetched the signed-in
// user's QQ profile from QQ's server. This stand-in cannot reach it: the request answers onError
// (on the main thread), so no profile is had.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String reason = token.isSessionValid() ? "QQ is not available" : "not signed in";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-6, reason, null));
            }
        });
    }
}
