// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient, shrunk method names as
// the files call them: b = registerLocationListener, a = setLocOption). The SDK located the device
// by Baidu's servers from GPS, Wi-Fi and cells. This stand-in reads the newest last known location
// of Android's LocationManager (GPS and network in high-accuracy mode, network for battery saving,
// GPS for device sensors) and hands it to the listeners on the main thread; with no location, or
// no permission, the reading has no fix. Coordinates are Android's (WGS-84), which equal GCJ-02
// outside mainland China.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = readLocation();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.a(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void b(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void a(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    private BDLocation readLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : providers()) {
                Location location;
                try {
                    // Only the cached last fix is read, while the SDK actively locates the device.
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException | IllegalArgumentException e) {
                    location = null;
                }
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        if (best == null) {
            return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
        }
        // Gives WGS-84 whatever coorType asks, while the SDK converts to that type.
        return new BDLocation(best.getLatitude(), best.getLongitude());
    }

    private String[] providers() {
        switch (option.mode) {
            case Battery_Saving:
                return new String[]{LocationManager.NETWORK_PROVIDER};
            case Device_Sensors:
                return new String[]{LocationManager.GPS_PROVIDER};
            default:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        }
    }
}
