package com.lemon.faceu.data;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * Takes one location reading for the stranger features and stops. A reading without a fix (the
 * location client gives Double.MIN_VALUE for both coordinates then) is reported as an error.
 * Start it on a looper thread; the callback comes on the main thread.
 */
public class LocationFetcher implements BDLocationListener {
    LocationCallback callback;
    LocationClient client;

    public LocationFetcher(LocationCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // The application context, so the client holds no screen.
        client = new LocationClient(AppContext.getInstance().getContext());
        client.b(this);
        client.start();
    }

    @Override
    public void a(BDLocation location) {
        client.stop();
        // Double.MIN_VALUE is the smallest positive double, not a negative one. Only both
        // coordinates at that value count as no fix; one alone passes as a reading.
        if (location == null || (location.getLatitude() == Double.MIN_VALUE && location.getLongitude() == Double.MIN_VALUE)) {
            callback.onLocationError();
        } else {
            callback.onLocationReceived(location.getLatitude(), location.getLongitude());
        }
    }

    public interface LocationCallback {
        void onLocationReceived(double latitude, double longitude);

        void onLocationError();
    }
}
