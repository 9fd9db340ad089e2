// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): the SDK handed
// requests to the WeChat app. This stand-in tells whether WeChat (com.tencent.mm) is installed from
// the package manager, but it cannot reach WeChat: every request answers not sent, so nobody is
// signed in, nothing is shared and nothing is paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored here; the WeChat SDK uses it to verify the installed WeChat's
     * signing certificate.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    private static class StandInApi implements IWXAPI {
        private final Context context;
        private String appId;

        StandInApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** WeChat cannot be reached here: the request is not sent. */
        @Override
        public boolean sendReq(BaseReq req) {
            Log.i("WXAPI", appId + ": " + req.getClass().getName() + " " + req.transaction + " not sent");
            return false;
        }
    }
}
