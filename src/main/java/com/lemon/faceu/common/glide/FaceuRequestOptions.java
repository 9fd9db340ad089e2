/*
 * Exposes Glide's RequestOptions setters under names that return FaceuRequestOptions, so chained
 * calls keep the Faceu type. Each Glide setter is overridden to forward to its typed counterpart,
 * which calls the superclass setter and casts the result, so calling either name sets the same
 * option. The typed methods call only super, never the overridden names, which keeps an override
 * and its counterpart from calling each other endlessly.
 */
package com.lemon.faceu.common.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class FaceuRequestOptions extends RequestOptions {

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        return setDownsampleStrategy(strategy);
    }

    /**
     * The raw Transformation reaches setBitmapTransformation unchecked and is treated as a
     * Transformation<Bitmap> whatever its actual resource type.
     */
    @Override
    public RequestOptions transform(Transformation transformation) {
        return setBitmapTransformation(transformation);
    }

    /**
     * Ties a transformation to one resource class; the raw arguments go to the generic
     * setTransformation, whose type parameter links class and transformation.
     */
    @Override
    public RequestOptions transform(Class resourceClass, Transformation transformation) {
        return setTransformation(resourceClass, transformation);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean skip) {
        return setSkipMemoryCache(skip);
    }

    @Override
    public RequestOptions override(int w, int h) {
        return setOverrideSize(w, h);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return setDiskCacheStrategy(strategy);
    }

    /**
     * Raw option and value go to the generic setOption unchecked, so no match between the option's
     * type and the value is enforced on this path.
     */
    @Override
    public RequestOptions set(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public RequestOptions optionalTransform(Transformation transformation) {
        return setOptionalTransformation(transformation);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public RequestOptions apply(RequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestOptions placeholder(int resourceId) {
        return setPlaceholderResource(resourceId);
    }

    @Override
    public RequestOptions error(int resourceId) {
        return setErrorResource(resourceId);
    }

    @Override
    public RequestOptions format(DecodeFormat format) {
        return setDecodeFormat(format);
    }

    @Override
    public RequestOptions decode(Class clazz) {
        return setResourceClass(clazz);
    }

    /**
     * Because clone is overridden, any clone() on this object, including one made inside
     * RequestOptions, goes through copyOptions.
     */
    @Override
    public RequestOptions clone() {
        return copyOptions();
    }

    @Override
    public RequestOptions centerCrop() {
        return centerCropOption();
    }

    @Override
    public RequestOptions fitCenter() {
        return fitCenterOption();
    }

    @Override
    public RequestOptions centerInside() {
        return centerInsideOption();
    }

    @Override
    public RequestOptions circleCrop() {
        return circleCropOption();
    }

    @Override
    public RequestOptions optionalCenterCrop() {
        return optionalCenterCropOption();
    }

    @Override
    public RequestOptions dontTransform() {
        return dontTransformOption();
    }

    @Override
    public RequestOptions sizeMultiplier(float sizeMultiplier) {
        return setSizeMultiplier(sizeMultiplier);
    }

    public FaceuRequestOptions setSizeMultiplier(float sizeMultiplier) {
        // Every typed method below casts the superclass result; the cast holds while the
        // superclass returns this instance or a copy of it.
        return (FaceuRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public FaceuRequestOptions setDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (FaceuRequestOptions) super.diskCacheStrategy(strategy);
    }

    public FaceuRequestOptions setPriority(Priority priority) {
        return (FaceuRequestOptions) super.priority(priority);
    }

    public FaceuRequestOptions setPlaceholderResource(int resourceId) {
        return (FaceuRequestOptions) super.placeholder(resourceId);
    }

    public FaceuRequestOptions setErrorResource(int resourceId) {
        return (FaceuRequestOptions) super.error(resourceId);
    }

    public FaceuRequestOptions setSkipMemoryCache(boolean skip) {
        return (FaceuRequestOptions) super.skipMemoryCache(skip);
    }

    public FaceuRequestOptions setOverrideSize(int w, int h) {
        return (FaceuRequestOptions) super.override(w, h);
    }

    public FaceuRequestOptions setDecodeFormat(DecodeFormat format) {
        return (FaceuRequestOptions) super.format(format);
    }

    public FaceuRequestOptions copyOptions() {
        // The cast assumes the superclass copy keeps this object's runtime class, as Object.clone
        // does.
        return (FaceuRequestOptions) super.clone();
    }

    public <T> FaceuRequestOptions setOption(Option<T> option, T value) {
        // T ties value to option at compile time for callers who use this name directly.
        return (FaceuRequestOptions) super.set(option, value);
    }

    public FaceuRequestOptions setResourceClass(Class<?> clazz) {
        return (FaceuRequestOptions) super.decode(clazz);
    }


    public FaceuRequestOptions setDownsampleStrategy(DownsampleStrategy strategy) {
        return (FaceuRequestOptions) super.downsample(strategy);
    }

    public FaceuRequestOptions centerCropOption() {
        return (FaceuRequestOptions) super.centerCrop();
    }

    public FaceuRequestOptions fitCenterOption() {
        // FaceuRequestBuilder.fitCenter calls this after making sure its options are
        // FaceuRequestOptions.
        return (FaceuRequestOptions) super.fitCenter();
    }

    public FaceuRequestOptions centerInsideOption() {
        return (FaceuRequestOptions) super.centerInside();
    }

    public FaceuRequestOptions circleCropOption() {
        return (FaceuRequestOptions) super.circleCrop();
    }

    public FaceuRequestOptions setBitmapTransformation(Transformation<Bitmap> transformation) {
        // Typing the argument as Transformation<Bitmap> gives callers of this name the
        // compile-time check that the raw transform override lacks.
        return (FaceuRequestOptions) super.transform(transformation);
    }

    public FaceuRequestOptions setOptionalTransformation(Transformation<Bitmap> transformation) {
        return (FaceuRequestOptions) super.optionalTransform(transformation);
    }

    public <T> FaceuRequestOptions setTransformation(Class<T> resourceClass, Transformation<T> transformation) {
        return (FaceuRequestOptions) super.transform(resourceClass, transformation);
    }

    public FaceuRequestOptions applyOptions(RequestOptions options) {
        // FaceuRequestBuilder and FaceuRequestManager call this on a fresh instance to convert
        // plain RequestOptions: the settings of options are applied onto this object, which keeps
        // the Faceu type.
        return (FaceuRequestOptions) super.apply(options);
    }

    public FaceuRequestOptions optionalCenterCropOption() {
        return (FaceuRequestOptions) super.optionalCenterCrop();
    }

    public FaceuRequestOptions dontTransformOption() {
        return (FaceuRequestOptions) super.dontTransform();
    }
}
