// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile), a native face library that cannot
// be had: one face of its results, with 106 landmarks.
package com.sensetime.stmobile.model;

public class STMobile106 {
    STRect rect;
    STPoint[] points_array;
    int ID;
    float yaw;
    float pitch;
    float roll;
    float eye_dist;

    public STMobile106(STRect rect, STPoint[] points, int id, float yaw, float pitch, float roll, float eyeDist) {
        this.rect = rect;
        this.points_array = points;
        this.ID = id;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.eye_dist = eyeDist;
    }

    public STRect getRect() {
        return rect;
    }

    public STPoint[] getPoints_array() {
        return points_array;
    }

    public int getID() {
        return ID;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getEye_dist() {
        return eye_dist;
    }
}
