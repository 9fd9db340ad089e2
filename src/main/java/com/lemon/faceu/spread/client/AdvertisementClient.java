/*
 * An asynchronous ad source: request starts a load and reports a parsed response or a failure
 * through ResponseCallback.
 */
package com.lemon.faceu.spread.client;

import com.lemon.faceu.spread.model.AdvertisementResponse;

public interface AdvertisementClient {
    interface ResponseCallback{
        void onSuccess(AdvertisementResponse response);
        void onFailure();
    }

    void request(ResponseCallback callback);
}
