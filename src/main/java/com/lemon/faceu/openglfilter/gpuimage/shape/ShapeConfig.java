package com.lemon.faceu.openglfilter.gpuimage.shape;

/**
 * A shape effect: its fragment shader, images of the effect folder, the landmarks it reads and
 * how it draws (mode). With loadMode 2 it is prepared as soon as it is built.
 */
public class ShapeConfig {
    /** Draws through the shader, reading the input. */
    public static class Mode {
    }

    /** Also gets the landmarks of the faces as uniforms. */
    public static class ExtendedMode extends Mode {
    }

    /** Draws the shape alone, blended over the output, without reading the input. */
    public static class StandaloneMode extends Mode {
    }

    /**
     * The plain Mode unless the config sets another.
     */
    public Mode mode = new Mode();
    public int loadMode;
    public String fragmentShader;
    /**
     * May be null for a shape with no images; DefaultShapeFilter then adds none.
     */
    public String[] imageFiles;
    /** Landmarks passed as uniforms location0, location1, ... in ExtendedMode. */
    public int[] points;
}
