/*
 * Carries no fields: reset does nothing and describe returns an empty string.
 */
package com.lemon.faceu.common.device;

public class DefaultDeviceInfo {
    public DefaultDeviceInfo() {
        reset();
    }

    public void reset() {
    }

    public String describe() {
        return "";
    }
}
