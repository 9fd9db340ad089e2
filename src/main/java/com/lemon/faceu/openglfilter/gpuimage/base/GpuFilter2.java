package com.lemon.faceu.openglfilter.gpuimage.base;

/**
 * A filter that carries a label the camera shows for the effect.
 */
public abstract class GpuFilter2 extends GPUImageBaseFilter {
    protected String label;

    public GpuFilter2(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public String getLabel() {
        return label;
    }
}
