/*
 * Contract for turning an effect on or off through setEnabled.
 */
package com.lemon.faceu.openglfilter.gpuimage.multisection;

public interface Switchable {
    void setEnabled(boolean enabled);
}
