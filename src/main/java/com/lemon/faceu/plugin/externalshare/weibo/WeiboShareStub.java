/*
 * prepareShare takes an activity and a media type and does nothing.
 */
package com.lemon.faceu.plugin.externalshare.weibo;

import android.app.Activity;

public class WeiboShareStub {

    public static void prepareShare(Activity activity, int shareMediaType) {
    }
}
