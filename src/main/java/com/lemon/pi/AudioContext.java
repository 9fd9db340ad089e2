/*
 * Holds the Context that both audio players use to open asset files.
 */
package com.lemon.pi;

import android.content.Context;

public class AudioContext {
    static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }
}
