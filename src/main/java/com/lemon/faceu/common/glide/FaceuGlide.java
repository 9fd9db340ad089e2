package com.lemon.faceu.common.glide;

import android.content.Context;

/**
 * 使用 FaceuGlide 代替 Glide 的调用方式
 * i.e. FaceuGlide.getRequestManager(context)
 */
public final class FaceuGlide {
    public static FaceuRequestManager getRequestManager(Context context) {
        // The cast assumes the library's request-manager factory produces FaceuRequestManager
        // instances.
        return (FaceuRequestManager) com.bumptech.glide.Glide.with(context);
    }

}
