package com.lemon.faceu.openglfilter.face;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One detected face in surface coordinates: the 106 landmarks, the optional extra points of eyes,
 * brows and lips, the face rect, its id and its euler angles.
 */
public class FaceModel {
    public static final int LANDMARK_COUNT = 106;

    final PointF[] landmarks = newPoints(LANDMARK_COUNT);

    public final PointF[] eyebrowLeft = newPoints(13);
    public final PointF[] eyebrowRight = newPoints(13);
    public final PointF[] eyeLeft = newPoints(22);
    public final PointF[] eyeRight = newPoints(22);
    public final PointF[] lips = newPoints(64);

    // Views of the 106-point layout: 0-32 contour, 33-42 and 64-71 brows, 43-51 and 78-83 nose,
    // 52-63, 72-77 and 104-105 eyes, 84-103 mouth. refreshPoints() copies the landmarks in.
    public final PointF[] contourPoints = newPoints(33);
    public final PointF[] browPoints = newPoints(18);
    public final PointF[] eyePoints = newPoints(20);
    public final PointF[] nosePoints = newPoints(15);
    public final PointF[] mouthPoints = newPoints(20);

    final Rect rect = new Rect();
    int id;
    float yaw;
    float pitch;
    float roll;
    float eyeDist;
    float score;

    static PointF[] newPoints(int count) {
        PointF[] points = new PointF[count];
        for (int i = 0; i < count; i++) {
            points[i] = new PointF();
        }
        return points;
    }

    /**
     * The landmarks themselves, written in place by the detector.
     */
    public PointF[] getLandmarks() {
        return landmarks;
    }

    /**
     * Copies the landmarks into the contour, brow, eye, nose and mouth views after the detector
     * wrote them.
     */
    public void refreshPoints() {
        copy(0, 33, contourPoints, 0);
        copy(33, 10, browPoints, 0);
        copy(64, 8, browPoints, 10);
        copy(43, 9, nosePoints, 0);
        copy(78, 6, nosePoints, 9);
        copy(52, 12, eyePoints, 0);
        copy(72, 6, eyePoints, 12);
        copy(104, 2, eyePoints, 18);
        copy(84, 20, mouthPoints, 0);
    }

    private void copy(int from, int count, PointF[] to, int offset) {
        for (int i = 0; i < count; i++) {
            to[offset + i].set(landmarks[from + i]);
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFaceId() {
        return id;
    }

    public void setEulerAngles(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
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

    public void setEyeDist(float eyeDist) {
        this.eyeDist = eyeDist;
    }

    public float getScore() {
        return score;
    }

    public void setRect(int left, int top, int right, int bottom) {
        rect.set(left, top, right, bottom);
    }

    public Rect getRect() {
        return rect;
    }
}
