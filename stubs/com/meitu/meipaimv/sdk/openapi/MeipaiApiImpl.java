// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl): the SDK
// handed shares to the Meipai app. This stand-in tells whether Meipai (com.meitu.meipaimv) is
// installed from the package manager, but it cannot reach Meipai: a share is not sent (the error
// callback is told so), no API version is supported, and no intent carries a Meipai answer.
package com.meitu.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

public class MeipaiApiImpl {
    private static final String MEIPAI_PACKAGE = "com.meitu.meipaimv";
    private final Context context;
    private final String appKey;
    private IErrrorCallback errorCallback;

    MeipaiApiImpl(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public boolean isMeipaiAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(MEIPAI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isMeipaiAppSupportAPI() {
        return false;
    }

    public void setIErrorCallbackInterface(IErrrorCallback callback) {
        this.errorCallback = callback;
    }

    /** Meipai cannot be reached here: the request is not sent. */
    public boolean sendRequest(Activity activity, MeipaiSendMessageRequest request) {
        if (errorCallback != null) {
            errorCallback.errorCall(appKey + ": Meipai is not available, request " + request.getTransaction() + " not sent");
        }
        return false;
    }

    /** Only Meipai's own answer intents carry a response, and none reach this stand-in. */
    public boolean handleIntent(Intent intent, IMeipaiAPIEventHandler handler) {
        return false;
    }
}
