package com.lemon.faceu.wxapi;

import android.app.Activity;

/**
 * The screen WeChat answers a sign-in or share through. shareScene tells which kind of share the
 * answer belongs to: 0 a chat, 1 the timeline.
 */
public class WXEntryActivity extends Activity {
    /**
     * Static, so there is one value for the whole process, not one per screen.
     */
    public static int shareScene;
}
