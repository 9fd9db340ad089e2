/*
 * Hands out FaceuRequestBuilder instances in place of Glide's own builders and keeps the manager's
 * default options as FaceuRequestOptions. Builder creation runs through as, which asResourceType
 * answers, so asBitmap, asDrawable and load yield Faceu builders too; the typed variants cast the
 * superclass results to expose that type.
 */
package com.lemon.faceu.common.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class FaceuRequestManager extends RequestManager {
    public FaceuRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions options) {
        // Plain RequestOptions are copied onto a fresh FaceuRequestOptions by applyOptions, so
        // builders started from this manager see Faceu options with the same settings.
        if (options instanceof FaceuRequestOptions) {
            super.setRequestOptions(options);
        } else { // 处理一下直接使用 RequestOptions 转向 Faceu的 RequestOptions
            super.setRequestOptions(new FaceuRequestOptions().applyOptions(options));
        }
    }

    @Override
    public RequestBuilder as(Class resourceClass) {
        return asResourceType(resourceClass);
    }

    /**
     * glide and context are the fields inherited from RequestManager; passing this ties each
     * builder to this manager.
     */
    public <ResourceType> FaceuRequestBuilder<ResourceType> asResourceType(Class<ResourceType> resourceClass) {
        // use FaceuRequestBuilder def as
        return new FaceuRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public RequestBuilder asBitmap() {
        return asBitmapBuilder();
    }

    public FaceuRequestBuilder<Bitmap> asBitmapBuilder() {
        // The cast holds because the superclass creates builders through as, which is overridden
        // above.
        return (FaceuRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public RequestBuilder asDrawable() {
        return asDrawableBuilder();
    }

    public FaceuRequestBuilder<Drawable> asDrawableBuilder() {
        return (FaceuRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public RequestBuilder load(Object objectomosUrl) {
        return loadObject(objectomosUrl);
    }

    /**
     * As with asBitmapBuilder, the cast depends on the superclass building the request through as.
     */
    public FaceuRequestBuilder<Drawable> loadObject(Object objectomosUrl) {
        return (FaceuRequestBuilder<Drawable>) super.load(objectomosUrl);
    }
}
