// Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption, shrunk method names
// as the files call them): the mode, coordinate type (ap(String)), the interval between readings
// in ms (dm; under 1000 means one reading), and four switches the app sets (ao, ap(boolean), aq,
// ar), kept but of no use to the stand-in.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan = 0;
    private final boolean[] switches = new boolean[4];

    public void a(LocationMode mode) {
        this.mode = mode;
    }

    public void ap(String coorType) {
        this.coorType = coorType;
    }

    public void dm(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void ao(boolean on) {
        switches[0] = on;
    }

    public void ap(boolean on) {
        switches[1] = on;
    }

    public void aq(boolean on) {
        switches[2] = on;
    }

    public void ar(boolean on) {
        switches[3] = on;
    }
}
