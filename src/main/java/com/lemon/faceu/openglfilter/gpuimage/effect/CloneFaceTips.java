/*
 * Tip overlay on TipFilterBase that loads two asset images and reports two tips with the all-zero
 * index table. It asks for exactly as many faces as are currently detected.
 */
package com.lemon.faceu.openglfilter.gpuimage.effect;

public class CloneFaceTips extends TipFilterBase {
    static final int[] defaultIndices = new int[]{0, 0, 0, 0, 0};
    public CloneFaceTips(){
        this.addAssetImage("clone_face_tips1.png");
        this.addAssetImage("clone_face_tips2.png");
    }

    @Override
    protected int getTipCount() {
        return 2;
    }

    @Override
    protected int getRequiredFaceCount() {
        return faceData.faceCount;
    }

    @Override
    protected int[] getTipIndices() {
        return defaultIndices;
    }
}
