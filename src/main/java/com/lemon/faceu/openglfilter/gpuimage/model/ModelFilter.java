package com.lemon.faceu.openglfilter.gpuimage.model;

import org.json.JSONObject;

/**
 * A filter that draws a 3D model over the face. Its folder may ask for the head model
 * ("needHeadModel"), which the app copies in beside the model when the effect is unpacked.
 */
public class ModelFilter {
    public final String dirPath;
    public final boolean needHeadModel;

    public ModelFilter(String dirPath, JSONObject params) {
        this.dirPath = dirPath;
        // A missing key reads as false, so such a folder gets no head model.
        this.needHeadModel = params.optBoolean("needHeadModel", false);
    }
}
