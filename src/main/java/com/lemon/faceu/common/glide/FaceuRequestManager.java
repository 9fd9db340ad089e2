package com.lemon.faceu.common.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.h_2;
import com.a.a.d.m;
import com.a.a.k;
import com.a.a.l;

/**
 * Request manager that hands out FaceuRequestBuilder and always stores FaceuRequestOptions.
 */
public class FaceuRequestManager extends l {
    public FaceuRequestManager(com.a.a.e_2 glide, h_2 lifecycle, m treeNode) {
        super(glide, lifecycle, treeNode);
    }

    @Override
    protected void b(com.a.a.g.d_2 options) {
        // Plain options are wrapped into a FaceuRequestOptions so that the builders' typed casts
        // never see the base options type.
        if (options instanceof FaceuRequestOptions) {
            super.b(options);
        } else { // 处理一下直接使用 com.a.a.g.d_2 转向 Faceu的 RequestOptions
            super.b(new FaceuRequestOptions().applyOptions(options));
        }
    }

    @Override
    public k e(Class resourceClass) {
        return asResourceType(resourceClass);
    }

    public <ResourceType> FaceuRequestBuilder<ResourceType> asResourceType(Class<ResourceType> resourceClass) {
        // use FaceuRequestBuilder def as
        return new FaceuRequestBuilder<>(ahk, this, resourceClass);
    }

    @Override
    public k sd() {
        return asBitmapBuilder();
    }

    public FaceuRequestBuilder<Bitmap> asBitmapBuilder() {
        // The cast holds because the superclass creates builders through e, which is overridden
        // above.
        return (FaceuRequestBuilder<Bitmap>) super.sd();
    }

    @Override
    public k se() {
        return asDrawableBuilder();
    }

    public FaceuRequestBuilder<Drawable> asDrawableBuilder() {
        return (FaceuRequestBuilder<Drawable>) super.se();
    }

    @Override
    public k af(Object objectomosUrl) {
        return loadObject(objectomosUrl);
    }

    public FaceuRequestBuilder<Drawable> loadObject(Object objectomosUrl) {
        return (FaceuRequestBuilder<Drawable>) super.af(objectomosUrl);
    }
}
