/*
 * Holds a label and a face level of 0..100. The label also serves as the filter key and the
 * params. Face level counts as supported only once a subclass sets the label.
 */
package com.lemon.faceu.openglfilter.gpuimage.base;

/**
 * A filter that carries a label the camera shows for the effect.
 */
public abstract class LabeledFilter extends GPUImageBaseFilter {
    protected String label;

    public LabeledFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public String getLabel() {
        return label;
    }

    // Face level (0-100) of this filter; stored per filter key, which is the label.
    protected int faceLevel;

    public boolean isFaceLevelSupported() {
        return label != null;
    }

    /**
     * Stored as given, without clamping.
     */
    public void setFaceLevel(int level) {
        faceLevel = level;
    }

    public int getFilterValue() {
        return faceLevel;
    }

    public String getFilterKey() {
        return label;
    }

    public String getFilterParams() {
        return label;
    }
}
