// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation): one location reading.
// Without a fix latitude and longitude are Double.MIN_VALUE, as the SDK gives them.
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;

    public BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
