/*
 * Settings that FaceAngleFilter reads: the shader source, image names and an optional extra URI
 * resolved against the resource directory, face points bound to location uniforms in list order,
 * and the angle uniform count.
 */
package com.lemon.faceu.openglfilter.gpuimage.effect;

import com.lemon.faceu.openglfilter.gpuimage.base.BaseConfig;

import java.util.List;

public class FilterConfig extends BaseConfig {
    /**
     * faceIndex selects a detected face and pointIndex a landmark within it.
     */
    public static class FacePoint {
        public int faceIndex;
        public int pointIndex;
    }

    public int faceCount;
    public String label;
    public int angleCount;
    public List<FacePoint> points;
    public String[] imageFiles;
    public String fragmentShader;
    public String extraUri;

    public String getLabel(){
        return label;
    }

    public int getAngleCount(){
        return angleCount;
    }
}
