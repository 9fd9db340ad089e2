package com.lemon.faceu.spread.manager;

/**
 * Declares LoadCallback, through which a refresh reports its success or failure.
 */
public interface AdvertisementLoader {
    interface LoadCallback {
        void onLoadSuccess();

        void onLoadFailure();
    }

}
