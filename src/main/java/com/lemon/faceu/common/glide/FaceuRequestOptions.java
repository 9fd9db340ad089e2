package com.lemon.faceu.common.glide;

import android.graphics.Bitmap;

import com.a.a.c.b.h_2;
import com.a.a.c.d.a.k;
import com.a.a.c.i_2;
import com.a.a.c.m;

/**
 * Adapter that exposes readable names for the short-named options methods of the superclass. Each
 * override forwards to a named method, which calls super and casts the result back to
 * FaceuRequestOptions, so chained calls keep this type.
 */
public final class FaceuRequestOptions extends com.a.a.g.d_2 {

    @Override
    public com.a.a.g.d_2 a(k strategy) {
        return setDownsampleStrategy(strategy);
    }

    @Override
    public com.a.a.g.d_2 a(m transformation) {
        return setBitmapTransformation(transformation);
    }

    @Override
    public com.a.a.g.d_2 a(Class resourceClass, m transformation) {
        return setTransformation(resourceClass, transformation);
    }

    @Override
    public com.a.a.g.d_2 aF(boolean b) {
        return setSkipMemoryCache(b);
    }

    @Override
    public com.a.a.g.d_2 aP(int w, int h) {
        return setOverrideSize(w, h);
    }

    @Override
    public com.a.a.g.d_2 b(h_2 strategy) {
        return setDiskCacheStrategy(strategy);
    }

    @Override
    public com.a.a.g.d_2 b(i_2 option, Object value) {
        return setOption(option, value);
    }

    @Override
    public com.a.a.g.d_2 b(m transformation) {
        return setOptionalTransformation(transformation);
    }

    @Override
    public com.a.a.g.d_2 b(com.a.a.i_2 priority) {
        return setPriority(priority);
    }

    @Override
    public com.a.a.g.d_2 c(com.a.a.g.d_2 options) {
        return applyOptions(options);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone goes through copyOptions, so a copy stays a FaceuRequestOptions as long as the
        // superclass copy keeps the runtime class.
        return copyOptions();
    }

    @Override
    public com.a.a.g.d_2 dX(int i) {
        return setPlaceholderResource(i);
    }

    @Override
    public com.a.a.g.d_2 dY(int i) {
        return setErrorResource(i);
    }

    @Override
    public com.a.a.g.d_2 j(com.a.a.c.h_2 format) {
        return setDecodeFormat(format);
    }

    @Override
    public com.a.a.g.d_2 s(Class clazz) {
        return setResourceClass(clazz);
    }

    @Override
    public com.a.a.g.d_2 vm() {
        return copyOptions();
    }

    @Override
    public com.a.a.g.d_2 vp() {
        return centerCropOption();
    }

    @Override
    public com.a.a.g.d_2 vq() {
        return fitCenterOption();
    }

    @Override
    public com.a.a.g.d_2 vr() {
        return centerInsideOption();
    }

    @Override
    public com.a.a.g.d_2 vs() {
        return circleCropOption();
    }

    @Override
    public com.a.a.g.d_2 vt() {
        return optionalCenterCropOption();
    }

    @Override
    public com.a.a.g.d_2 vu() {
        return dontTransformOption();
    }

    @Override
    public com.a.a.g.d_2 w(float sizeMultiplier) {
        return setSizeMultiplier(sizeMultiplier);
    }

    public FaceuRequestOptions setSizeMultiplier(float sizeMultiplier) {
        // The cast only holds if the superclass returns this object or a copy of the same class.
        // The pattern is the same for every setter below.
        return (FaceuRequestOptions) super.w(sizeMultiplier);
    }

    public FaceuRequestOptions setDiskCacheStrategy(h_2 strategy) {
        return (FaceuRequestOptions) super.b(strategy);
    }

    public FaceuRequestOptions setPriority(com.a.a.i_2 priority) {
        return (FaceuRequestOptions) super.b(priority);
    }

    public FaceuRequestOptions setPlaceholderResource(int i) {
        return (FaceuRequestOptions) super.dX(i);
    }

    public FaceuRequestOptions setErrorResource(int i) {
        return (FaceuRequestOptions) super.dY(i);
    }

    public FaceuRequestOptions setSkipMemoryCache(boolean b) {
        return (FaceuRequestOptions) super.aF(b);
    }

    public FaceuRequestOptions setOverrideSize(int w, int h) {
        return (FaceuRequestOptions) super.aP(w, h);
    }

    public FaceuRequestOptions setDecodeFormat(com.a.a.c.h_2 format) {
        return (FaceuRequestOptions) super.j(format);
    }

    public FaceuRequestOptions copyOptions() {
        return (FaceuRequestOptions) super.vm();
    }

    public <T> FaceuRequestOptions setOption(i_2<T> option, T value) {
        return (FaceuRequestOptions) super.b(option, value);
    }

    public FaceuRequestOptions setResourceClass(Class<?> clazz) {
        return (FaceuRequestOptions) super.s(clazz);
    }


    public FaceuRequestOptions setDownsampleStrategy(k strategy) {
        return (FaceuRequestOptions) super.a(strategy);
    }

    public FaceuRequestOptions centerCropOption() {
        return (FaceuRequestOptions) super.vp();
    }

    public FaceuRequestOptions fitCenterOption() {
        return (FaceuRequestOptions) super.vq();
    }

    public FaceuRequestOptions centerInsideOption() {
        return (FaceuRequestOptions) super.vr();
    }

    public FaceuRequestOptions circleCropOption() {
        return (FaceuRequestOptions) super.vs();
    }

    /**
     * Takes a Bitmap transformation. setTransformation is the variant for other resource classes.
     */
    public FaceuRequestOptions setBitmapTransformation(m<Bitmap> transformation) {
        return (FaceuRequestOptions) super.a(transformation);
    }

    public FaceuRequestOptions setOptionalTransformation(m<Bitmap> transformation) {
        return (FaceuRequestOptions) super.b(transformation);
    }

    public <T> FaceuRequestOptions setTransformation(Class<T> resourceClass, m<T> transformation) {
        return (FaceuRequestOptions) super.a(resourceClass, transformation);
    }

    public FaceuRequestOptions applyOptions(com.a.a.g.d_2 options) {
        return (FaceuRequestOptions) super.c(options);
    }

    public FaceuRequestOptions optionalCenterCropOption() {
        return (FaceuRequestOptions) super.vt();
    }

    public FaceuRequestOptions dontTransformOption() {
        return (FaceuRequestOptions) super.vu();
    }
}
