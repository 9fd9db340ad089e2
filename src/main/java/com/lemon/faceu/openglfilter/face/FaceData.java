package com.lemon.faceu.openglfilter.face;

import android.graphics.PointF;

import com.lemon.faceu.fupi.CornerInfo;
import com.lemon.faceu.openglfilter.detector.HandInfo;
import com.lemon.faceu.openglfilter.detector.SegImage;

import java.nio.ByteBuffer;

/**
 * One frame's detection result as the detector fills it and the filters read it: faces, hands,
 * the actions seen, the segmentation and hair masks and the scaled frame detection ran on.
 */
public class FaceData {
    public static final int MAX_FACE_COUNT = 5;

    public FaceModel[] faces;
    public int faceCount;
    /**
     * Action bits of the faces. Trigger 0 is a face in view and 17 no face; any other trigger N
     * is bit N of faceAction or handAction (3 smile, 10 and 14 left and right blink, 11 mouth
     * open, 12 both eyes open, 13 and 15 head turned left and right).
     */
    public int faceAction;

    public HandInfo[] handInfos;
    public int handCount;
    public int handAction;

    public SegImage segImage;
    public int segMode;

    public ByteBuffer hairMask;
    public int hairMaskWidth;
    public int hairMaskHeight;

    public ByteBuffer rawBuffer;
    public int bufferWidth;
    public int bufferHeight;

    public boolean hasExtraInfo;
    public CornerInfo cornerInfo;

    public FaceData() {
        faces = new FaceModel[MAX_FACE_COUNT];
        for (int i = 0; i < MAX_FACE_COUNT; i++) {
            faces[i] = new FaceModel();
        }
    }

    /**
     * Forgets the faces, hands, actions and segmentation of the last frame.
     */
    public void reset() {
        faceCount = 0;
        faceAction = 0;
        handCount = 0;
        handAction = 0;
        if (segImage != null) {
            segImage.reset();
        }
        hasExtraInfo = false;
    }

    public PointF[] getLandmarks(int faceIndex) {
        return faces[faceIndex].getLandmarks();
    }

    boolean hasTrigger(int trigger) {
        return ((faceAction | handAction) & (1 << trigger)) != 0;
    }

    public boolean hasTrigger0() {
        return faceCount > 0;
    }

    public boolean hasTrigger1() {
        return hasTrigger(1);
    }

    public boolean hasTrigger3() {
        return hasTrigger(3);
    }

    public boolean hasTrigger5() {
        return hasTrigger(5);
    }

    public boolean hasTrigger10() {
        return hasTrigger(10);
    }

    public boolean hasTrigger11() {
        return hasTrigger(11);
    }

    public boolean hasTrigger12() {
        return hasTrigger(12);
    }

    public boolean hasTrigger13() {
        return hasTrigger(13);
    }

    public boolean hasTrigger14() {
        return hasTrigger(14);
    }

    public boolean hasTrigger15() {
        return hasTrigger(15);
    }

    public boolean hasTrigger16() {
        return hasTrigger(16);
    }

    public boolean hasTrigger17() {
        return faceCount == 0;
    }
}
