// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile), a native face library that cannot
// be had: the result of one detection (faces, their actions, hands, extra points, mask).
package com.sensetime.stmobile;

import com.sensetime.stmobile.model.STFaceExtraInfo;
import com.sensetime.stmobile.model.STImage;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STRect;

public class STHumanAction {
    STMobile106[] mobileFaces;
    int faceAction;
    STRect[] hands;
    int handAction;
    public STFaceExtraInfo faceExtraInfo;
    public STImage image;

    public STHumanAction(STMobile106[] faces, int faceAction, STRect[] hands, int handAction, STImage image) {
        this.mobileFaces = faces;
        this.faceAction = faceAction;
        this.hands = hands;
        this.handAction = handAction;
        this.image = image;
    }

    public STMobile106[] getMobileFaces() {
        return mobileFaces;
    }

    public int getFaceAction() {
        return faceAction;
    }

    public STRect[] getHands() {
        return hands;
    }

    public int getHandAction() {
        return handAction;
    }
}
