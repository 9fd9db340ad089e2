/*
 * Loads the ad list over HTTP with HttpGetJsonInfo on a TaskRunner background thread. The JSON
 * arrives in onResult, Gson parses it into an AdvertisementResponse, and the result goes to the
 * callback that request stored. Both a failed request and a JSON syntax error are reported as
 * failure. There is a single callback field, so a second request replaces the callback of the
 * first.
 */
package com.lemon.faceu.spread.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lemon.faceu.spread.model.AdvertisementResponse;
import com.lemon.faceu.common.download.HttpGetJsonInfo;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import org.json.JSONObject;

@NBSInstrumented
public class HttpAdvertisementClient  implements AdvertisementClient,  HttpGetJsonInfo.JsonInfoListener{
    /**
     * Registers this object as the listener, so the results of httpClient.start come back through
     * onResult.
     */
    HttpGetJsonInfo httpClient = new HttpGetJsonInfo(this);
    private ResponseCallback callback;

    @Override
    public void request(ResponseCallback callback) {
        // Stored before the background start so that onResult can find it.
        this.callback = callback;
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.start();
            }
        }, "load-advertisment-thread");
    }

    @Override
    public void onResult(boolean isSuccess, JSONObject jsonObject) {
        if(!isSuccess){
            callback.onFailure();
            return;
        }


        Gson gson = new GsonBuilder().create();
        try {
            // The JSONObject is serialized back to text so Gson can map it onto
            // AdvertisementResponse.
            AdvertisementResponse response = gson.fromJson(jsonObject.toString(), new TypeToken<AdvertisementResponse>(){}.getType());
            callback.onSuccess(response);
        }catch (com.google.gson.JsonSyntaxException ex){
            Logger.e("HttpAdvertisementClient", "parse response failed", ex);
            callback.onFailure();
        }
    }
}
