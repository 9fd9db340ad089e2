package com.lemon.faceu.openglfilter.gpuimage.gl;

/**
 * Clockwise rotation of a frame in steps of 90 degrees.
 */
public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }

    /**
     * Any multiple of 90, negative ones too; other values throw.
     */
    public static Rotation fromDegrees(int degrees) {
        // Java's % keeps the sign of the dividend, so adding 360 before the second % maps -90 to
        // 270 and 450 to 90.
        int d = ((degrees % 360) + 360) % 360;
        for (Rotation r : values()) {
            if (r.degrees == d) {
                return r;
            }
        }
        throw new IllegalArgumentException("unsupported rotation " + degrees);
    }
}
