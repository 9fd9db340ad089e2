/*
 * Starts MeiPaiShareActivity with the given file path and type 1, the only type for which that
 * activity sends a Meipai video share.
 */
package com.lemon.faceu.plugin.externalshare.meipai;

import android.app.Activity;
import android.content.Intent;

public class MeiPaiShareLauncher {

    public static void launch(Activity activity, String file) {
        Intent intent = new Intent(activity, MeiPaiShareActivity.class);
        intent.putExtra("filepath", file);
        intent.putExtra("type", 1);
        activity.startActivity(intent);
    }
}
