/*
 * Tip overlay on TipFilterBase that loads two asset images, reports two tips, requires two faces
 * and supplies the index table {1, 0}.
 */
package com.lemon.faceu.openglfilter.gpuimage.effect;

public class TwoPeopleSwitchTips extends TipFilterBase {
    static final int[] defaultIndices = new int[]{1, 0};
    public TwoPeopleSwitchTips(){
        this.addAssetImage("two_people_switch_tips1.png");
        this.addAssetImage("two_people_switch_tips2.png");
    }

    @Override
    protected int getTipCount() {
        return 2;
    }

    @Override
    protected int getRequiredFaceCount() {
        return 2;
    }

    @Override
    protected int[] getTipIndices() {
        return defaultIndices;
    }
}
