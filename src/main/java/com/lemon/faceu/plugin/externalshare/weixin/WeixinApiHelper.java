/*
 * Lazily creates and registers one shared IWXAPI instance, then uses it to check whether WeChat is
 * installed or to send a login authorization request.
 */
package com.lemon.faceu.plugin.externalshare.weixin;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinApiHelper {

    static IWXAPI api;

    public static void initApi(Context context) {
        // Locks WeixinShareHelper.class, the same monitor WeixinShareHelper.initApi uses, and only
        // the first caller that finds api null creates and registers it.
        synchronized (WeixinShareHelper.class) {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
                api.registerApp("YOUR_WECHAT_APP_ID");
            }
        }
    }

    public static IWXAPI getApi(Context context) {
        initApi(context);
        return api;
    }

    public static boolean isWeixinInstalled(Context context){
        return getApi(context).isWXAppInstalled();

    }

    public static void sendLoginRequest(Context context) {
        initApi(context);

        SendAuth.Req req = new SendAuth.Req();
        // The request asks for the user-info scope and tags itself with the state "login".
        req.scope = "snsapi_userinfo";
        req.state = "login";

        getApi(context).sendReq(req);
    }
}
