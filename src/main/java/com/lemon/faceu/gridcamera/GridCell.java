/*
 * One cell of a grid template: a shape code, a regular flag, and a list of points. BitmapComposer
 * uses the flag to choose between scaling and cropping, and for overlays it reads the x of the
 * second point.
 */
package com.lemon.faceu.gridcamera;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class GridCell {
    List<PointF> points;
    boolean isRegular; //是否是标准的格
    int shape;

    public GridCell(int shape, boolean isRegular) {
        points = new ArrayList<>();
        this.shape = shape;
        this.isRegular = isRegular;
    }

    /**
     * Keeps the given list itself in place of the empty default.
     */
    public void setPoints(List<PointF> points) {
        this.points = points;
    }

    public List<PointF> getPoints() {
        return points;
    }

    public boolean isRegularCell() {
        return isRegular;
    }

    public int getShape() {
        return shape;
    }
}
