package com.lemon.faceu.common.glide;

import com.a.a.k;
import com.a.a.l;
import com.a.a.m;

/**
 * Builder that keeps its request options as FaceuRequestOptions and returns itself typed as
 * FaceuRequestBuilder so chains stay typed.
 */
public class FaceuRequestBuilder<TranscodeType> extends k<TranscodeType> {

    @Override
    public k a(com.a.a.g.d_2 requestOptions) {
        return applyRequestOptions(requestOptions);
    }

    @Override
    public k a(m transitionOptions) {
        return setTransitionOptions(transitionOptions);
    }

    @Override
    public k af(Object objectUrl) {
        return loadObject(objectUrl);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyBuilder();
    }

    @Override
    public k sa() {
        return copyBuilder();
    }

    FaceuRequestBuilder(com.a.a.e_2 glide, l requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    public FaceuRequestBuilder<TranscodeType> loadObject(Object objectUrl) {
        return (FaceuRequestBuilder<TranscodeType>) super.af(objectUrl);
    }

    public FaceuRequestBuilder<TranscodeType> placeholderResource(int resourceId) {
        // If the current options are already Faceu options they are updated in place through the
        // typed setter. Otherwise they are first copied into a new FaceuRequestOptions so that the
        // typed setters can apply.
        if (this.rZ() instanceof FaceuRequestOptions) {
            aig = ((FaceuRequestOptions) this.rZ()).setPlaceholderResource(resourceId);
        } else {
            aig = new FaceuRequestOptions().applyOptions(aig).setPlaceholderResource(resourceId);
        }
        return this;
    }

    /**
     * The same wrapping rule as placeholderResource applies here, for fit-center scaling.
     */
    public FaceuRequestBuilder<TranscodeType> fitCenter() {
        if (this.rZ() instanceof FaceuRequestOptions) {
            aig = ((FaceuRequestOptions) this.rZ()).fitCenterOption();
        } else {
            aig = new FaceuRequestOptions().applyOptions(aig).fitCenterOption();
        }
        return this;
    }

    public FaceuRequestBuilder<TranscodeType> applyRequestOptions(com.a.a.g.d_2 requestOptions) {
        return (FaceuRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public FaceuRequestBuilder<TranscodeType> setTransitionOptions(m<?, ? super TranscodeType> transitionOptions) {
        return (FaceuRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    public FaceuRequestBuilder<TranscodeType> copyBuilder() {
        // Relies on the superclass copy keeping the runtime class, since the result is cast to
        // FaceuRequestBuilder.
        return (FaceuRequestBuilder<TranscodeType>) super.sa();
    }
}
