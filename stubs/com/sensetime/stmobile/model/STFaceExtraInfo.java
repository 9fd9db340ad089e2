// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile), a native face library that cannot
// be had: the extra points of its results, the faces one after the other in each array (13 brow,
// 22 eye and 64 lips points a face).
package com.sensetime.stmobile.model;

import java.util.Arrays;

public class STFaceExtraInfo {
    public int eyebrowCount;
    public int eyeCount;
    public int lipsCount;
    public STPoint[] eyebrowLeft;
    public STPoint[] eyebrowRight;
    public STPoint[] eyeLeft;
    public STPoint[] eyeRight;
    public STPoint[] lips;

    static STPoint[] face(STPoint[] all, int faceIndex, int perFace) {
        return Arrays.copyOfRange(all, faceIndex * perFace, (faceIndex + 1) * perFace);
    }

    public STPoint[] getEyebrowLeftPoints(int faceIndex) {
        return face(eyebrowLeft, faceIndex, 13);
    }

    public STPoint[] getEyebrowRightPoints(int faceIndex) {
        return face(eyebrowRight, faceIndex, 13);
    }

    public STPoint[] getEyeLeftPoints(int faceIndex) {
        return face(eyeLeft, faceIndex, 22);
    }

    public STPoint[] getEyeRightPoints(int faceIndex) {
        return face(eyeRight, faceIndex, 22);
    }

    public STPoint[] getLipsPoints(int faceIndex) {
        return face(lips, faceIndex, 64);
    }
}
