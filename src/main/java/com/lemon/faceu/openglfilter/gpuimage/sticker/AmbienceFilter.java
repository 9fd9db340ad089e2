package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * An ambience sticker: a frame sequence that fills the whole frame around the people in it
 * (falling snow, lights...), drawn while its trigger holds.
 */
public class AmbienceFilter extends FilterItem {
}
