/*
 * Turns keywords found in an effect id into detector settings and applies them to an
 * IFaceDetector. First it makes sure the FaceData has a SegImage and five HandInfo slots, and
 * resets each of them. The substrings "seg_background", "seg_hair" and "corners" switch on
 * matting, hair and corner detection. Each gesture keyword, and "face_240_detect", ORs its bit
 * into a base flag value. A single setDetectConfig call then passes everything on.
 */
package face.detect;

import android.util.SparseArray;

import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.detector.HandInfo;
import com.lemon.faceu.openglfilter.detector.IFaceDetector;
import com.lemon.faceu.openglfilter.detector.SegImage;
import com.lemon.faceu.sdk.utils.StringUtils;

public class DetectionConfigurator {

    /**
     * If any argument is null or the id is empty, it returns without touching faceData or the
     * detector, so the detector keeps its previous configuration.
     */
    public static void configure(String id, FaceData faceData, IFaceDetector faceDetector) {

        if(faceDetector == null || faceData == null || StringUtils.isEmpty(id)) {
            return;
        }

        if(faceData.segImage == null) {
            faceData.segImage = new SegImage();
        }
        faceData.segImage.reset();

        if(faceData.handInfos == null) {
            faceData.handInfos = new HandInfo[5];
        }

        for(int i = 0; i < 5; i += 1) {
            if(faceData.handInfos[i] == null) {
                faceData.handInfos[i] = new HandInfo();
            }
            faceData.handInfos[i].reset();
        }

        // Base flags kept for every id; the keyword bits below are ORed onto this value.
        int detectFlags = 61;
        boolean useMatting = false;
        boolean bHair = false;
        boolean bCorners = false;
        if(id.contains("seg_background")) {
            useMatting = true;
        } else {
            faceData.segImage.reset();
        }

        if(id.contains("seg_hair")) {
            bHair = true;
        }

        if(id.contains("corners")) {
            bCorners = true;
        }

        // extra detection flags enabled by keywords in the id
        SparseArray<String> checks = new SparseArray<>();
        checks.put(4096, "hand_palm");
        checks.put(2048, "hand_good");
        checks.put(16384, "hand_love");
        checks.put(32768, "hand_holdup");
        checks.put(131072, "hand_congratulate");
        checks.put(262144, "hand_fingerheart");
        checks.put(16777216, "face_240_detect");

        boolean handcheck = false;
        final int size = checks.size();
        // Keywords are matched with contains, so one id can enable several bits; e.g. an id
        // containing both "hand_good" and "hand_palm" gives 61 | 2048 | 4096 = 6205.
        for (int i = 0; i < size; i++) {
            if(id.contains(checks.valueAt(i))) {
                detectFlags |= checks.keyAt(i);
                handcheck = true;
            }
        }

        if(handcheck) {
            for(int i = 0; i < 5; i += 1) {
                faceData.handInfos[i].reset();
            }
        }

        faceDetector.setDetectConfig(detectFlags, useMatting, bHair, bCorners);

    }
}
