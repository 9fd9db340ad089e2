/*
 * Launches WeiboShareActivity with an int "type" extra naming the content and a string extra
 * holding it; no state is kept between calls.
 */
package com.lemon.faceu.plugin.externalshare.weibo;

import android.app.Activity;
import android.content.Intent;

public class WeiboShareLauncher {

    public static void shareImageFile(Activity activity, String path) {
        Intent intent = new Intent(activity, WeiboShareActivity.class);
        // Type 1 is an image and type 2 a video, and both pass the path as "filepath".
        intent.putExtra("type", 1);
        intent.putExtra("filepath", path);
        activity.startActivity(intent);
    }

    public static void shareVideoFile(Activity activity , String path){
        Intent intent = new Intent(activity, WeiboShareActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("filepath", path);
        activity.startActivity(intent);
    }

    public static void shareLink(Activity activity , String link){
        Intent intent = new Intent(activity, WeiboShareActivity.class);
        // Links use a different key, "link_key", rather than "filepath".
        intent.putExtra("type", 3);
        intent.putExtra("link_key", link);
        activity.startActivity(intent);
    }
}
