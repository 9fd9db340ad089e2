/*
 * Starts QQShareActivity with an Intent whose int extra "type" selects the kind of share and whose
 * string extras carry the content. Each public method builds the Intent, fills it and calls
 * startActivity on the given activity, keeping no state between calls.
 */
package com.lemon.faceu.plugin.externalshare.qq;

import android.app.Activity;
import android.content.Intent;

public class QQShareHelper {

    /**
     * Type 1 is a web link, sent as "jumpurl" together with "title" and "subtitle".
     */
    public static void shareWebpage(Activity activity, String jumpurl, String title, String subTitle) {
        Intent intent = new Intent (activity , QQShareActivity.class);
        intent.putExtra("type" , 1);
        intent.putExtra("jumpurl" , jumpurl);
        intent.putExtra("title" , title);
        intent.putExtra("subtitle" , subTitle);
        activity.startActivity(intent);
    }

    /**
     * Files, images and music all travel under the same "filepath" key, so only "type" (2, 3 or 5)
     * tells them apart.
     */
    public static void shareFile(Activity activity, String filePath) {
        Intent intent = new Intent (activity , QQShareActivity.class);
        intent.putExtra("type" , 2);
        intent.putExtra("filepath" , filePath);
        activity.startActivity(intent);
    }

    public static void shareImage(Activity activity, String imagePath) {
        Intent intent = new Intent (activity , QQShareActivity.class);
        intent.putExtra("type" , 3);
        intent.putExtra("filepath" , imagePath);
        activity.startActivity(intent);
    }

    /**
     * Type 4 adds "targeturl" next to the file path.
     */
    public static void shareFileWithUrl(Activity activity, String filepath, String targetUrl) {
        Intent intent = new Intent (activity , QQShareActivity.class);
        intent.putExtra("type" , 4);
        intent.putExtra("filepath" , filepath);
        intent.putExtra("targeturl" , targetUrl);
        activity.startActivity(intent);
    }

    public static void shareMusic(Activity activity, String musicPath) {
        Intent intent = new Intent (activity , QQShareActivity.class);
        intent.putExtra("type" , 5);
        intent.putExtra("filepath" , musicPath);
        activity.startActivity(intent);
    }
}
