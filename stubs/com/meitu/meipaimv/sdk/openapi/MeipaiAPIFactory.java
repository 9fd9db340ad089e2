// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory).
package com.meitu.meipaimv.sdk.openapi;

import android.content.Context;

public class MeipaiAPIFactory {
    public static MeipaiApiImpl createMeipaiApi(Context context, String appKey, boolean checkSignature) {
        return new MeipaiApiImpl(context, appKey);
    }
}
