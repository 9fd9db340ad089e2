/*
 * Holds one flag whose default after reset is true on Android API 25 (N_MR1) and newer.
 * ServerDeviceInfo.parseVoipConfig can override it.
 */
package com.lemon.faceu.common.device;

import android.os.Build;

public class PboReaderOptions {

    public boolean usePboReader;

    public PboReaderOptions() {
        reset();
    }

    public void reset() {
        usePboReader = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public String describe() {
        return "usePboReader: " + usePboReader + "\n";
    }
}
