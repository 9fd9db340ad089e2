package com.lemon.faceu.plugin.camera.misc;

/**
 * One selected filter as the filter bar hands it to the camera and decorate pages: its shaders,
 * the folder its resources were unpacked to, and where it sits in the filter chain.
 */
public class FilterParams {
    /** 1 is a decoration (distortion); other types are shader filters. */
    public int type;
    /** The filter's position in the bar; also its key in the filter storage. */
    public int filterId;
    /** The server id of the filter group (the decoration id). */
    public int id;
    /** Filters are chained in ascending order. */
    public int order;
    public int intensity;
    public int layer;
    public int value;
    public String dirPath;
    public String vertexShader;
    public String fragmentShader;
    /** Resource files the shaders sample, as listed in the folder's params.txt. */
    public String[] uniforms;
}
