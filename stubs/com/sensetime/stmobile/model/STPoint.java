// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile), a native face library that cannot
// be had: a point of its results.
package com.sensetime.stmobile.model;

public class STPoint {
    public float x;
    public float y;

    public STPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
