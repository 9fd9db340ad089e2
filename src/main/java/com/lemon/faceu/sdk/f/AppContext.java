/*
 * Holds one application Context for the SDK in a static instance. initialize must run before
 * getInstance, which otherwise fails its assertion, and each initialize replaces the previous
 * instance.
 */
package com.lemon.faceu.sdk.f;

import android.content.Context;

import junit.framework.Assert;

public class AppContext {

    private static AppContext instance = null;

    public static void initialize(Context context) {
        instance = new AppContext();
        instance.init(context);
    }

    private Context mContext;

    private void init(Context context) {
        mContext = context;
    }

    public static AppContext getInstance() {
        Assert.assertNotNull(instance);
        return instance;
    }

    public Context getContext() {
        return mContext;
    }
}
