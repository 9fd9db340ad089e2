package com.lemon.faceu.openglfilter.common;

import android.content.Context;

import com.lemon.faceu.sdk.f.AppContext;

/**
 * What the filter library needs of the app: its context, for resources.
 */
public class FilterEnvironment {
    /**
     * The filter code reaches the app's context only through here.
     */
    public static Context getContext() {
        return AppContext.getInstance().getContext();
    }
}
