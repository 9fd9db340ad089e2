package com.lemon.faceu.openglfilter.gpuimage.base;

/**
 * Base of the parsed configurations of effect filters.
 */
public abstract class BaseConfig {
}
