// Stand-in for the QQ connect SDK (com.tencent.tauth.Tencent): the SDK signed the user in
// through the QQ app or web page. This stand-in keeps the token it is given, but it cannot reach
// QQ: a sign-in answers not signed in (onError, on the main thread), so nobody is signed in, and a
// share answers the same error, so nothing is shared.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    /** The error code the stand-in answers with: QQ cannot be reached. */
    static final int ERROR_UNAVAILABLE = -6;
    private static final Map<String, Tencent> instances = new HashMap<>();
    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    /** One instance for each app id, as the SDK keeps. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = instances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            instances.put(appId, tencent);
        }
        return tencent;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    /** Answers not signed in; returns 0 as the SDK does when the request was started. */
    public int login(Activity activity, String scope, IUiListener listener) {
        notSignedIn(listener);
        return 0;
    }

    /** QQ cannot be reached to take the share: answers onError on the main thread. */
    public void shareToQQ(Activity activity, android.os.Bundle params, IUiListener listener) {
        notSignedIn(listener);
    }

    public int reAuth(Activity activity, String scope, IUiListener listener) {
        notSignedIn(listener);
        return 0;
    }

    /** No QQ screen was opened by this stand-in, so any result it is handed is not a sign-in. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        notSignedIn(listener);
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public QQToken getQQToken() {
        return token;
    }

    static void notSignedIn(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_UNAVAILABLE, "QQ is not available", null));
            }
        });
    }
}
