/*
 * Builds Glide image requests whose chained calls return FaceuRequestBuilder and whose options end
 * up as FaceuRequestOptions. Each raw-typed Glide override forwards to a typed method, and that
 * method calls the superclass method and casts the result, so either name does the same work. The
 * casts assume the superclass hands back this builder or a copy of it. placeholderResource and
 * fitCenter first turn plain RequestOptions into FaceuRequestOptions, then set their value.
 */
package com.lemon.faceu.common.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class FaceuRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    @Override
    public RequestBuilder apply(RequestOptions requestOptions) {
        return applyRequestOptions(requestOptions);
    }

    @Override
    public RequestBuilder transition(TransitionOptions transitionOptions) {
        return setTransitionOptions(transitionOptions);
    }

    @Override
    public RequestBuilder load(Object objectUrl) {
        return loadObject(objectUrl);
    }

    /**
     * Each typed method calls the superclass directly rather than the overridden name, so an
     * override and its typed counterpart never call each other in a loop.
     */
    @Override
    public RequestBuilder clone() {
        return copyBuilder();
    }

    /**
     * Package-private: code outside this package gets builders through
     * FaceuRequestManager.asResourceType.
     */
    FaceuRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public FaceuRequestBuilder<TranscodeType> loadObject(Object objectUrl) {
        return (FaceuRequestBuilder<TranscodeType>) super.load(objectUrl);
    }

    public FaceuRequestBuilder<TranscodeType> placeholderResource(int resourceId) {
        // When the mutable options are already FaceuRequestOptions they are changed as they are;
        // otherwise the current requestOptions are copied onto a new FaceuRequestOptions first, so
        // settings made earlier survive the change of type.
        if (this.getMutableOptions() instanceof FaceuRequestOptions) {
            requestOptions = ((FaceuRequestOptions) this.getMutableOptions()).setPlaceholderResource(resourceId);
        } else {
            requestOptions = new FaceuRequestOptions().applyOptions(requestOptions).setPlaceholderResource(resourceId);
        }
        return this;
    }

    public FaceuRequestBuilder<TranscodeType> fitCenter() {
        if (this.getMutableOptions() instanceof FaceuRequestOptions) {
            requestOptions = ((FaceuRequestOptions) this.getMutableOptions()).fitCenterOption();
        } else {
            requestOptions = new FaceuRequestOptions().applyOptions(requestOptions).fitCenterOption();
        }
        return this;
    }

    public FaceuRequestBuilder<TranscodeType> applyRequestOptions(RequestOptions requestOptions) {
        return (FaceuRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public FaceuRequestBuilder<TranscodeType> setTransitionOptions(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (FaceuRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    public FaceuRequestBuilder<TranscodeType> copyBuilder() {
        return (FaceuRequestBuilder<TranscodeType>) super.clone();
    }
}
