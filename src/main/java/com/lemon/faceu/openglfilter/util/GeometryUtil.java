/*
 * Euclidean distance between two landmark points, computed in float and rooted in double.
 */
package com.lemon.faceu.openglfilter.util;

import android.graphics.PointF;

/**
 * Plane geometry of landmarks.
 */
public class GeometryUtil {
    public static double distance(PointF a, PointF b) {
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
