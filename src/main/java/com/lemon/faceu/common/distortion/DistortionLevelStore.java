package com.lemon.faceu.common.distortion;

import com.lemon.faceu.common.database.FaceModelLevelStorage;
import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * The face shape levels (0 to 100, 50 when none is kept) saved for a face distortion pack, read
 * from the face level storage under the pack id and the feature's name.
 */
public class DistortionLevelStore {

    public static class DistortionLevels {
        public int bigLevel;
        public int eyeLevel;
        public int chinLevel;
        public int noseLevel;
        public int mouthLevel;
        public int thinLevel;
        public int thinFaceLevel;
    }

    public static DistortionLevels getLevels(long id) {
        FaceModelLevelStorage storage = AppContext.getInstance().getFaceLevelStorage();
        String prefix = "distortion_" + id + "_";
        DistortionLevels levels = new DistortionLevels();
        levels.bigLevel = storage.getLevel(prefix + "big", 50);
        levels.eyeLevel = storage.getLevel(prefix + "eye", 50);
        levels.chinLevel = storage.getLevel(prefix + "chin", 50);
        levels.noseLevel = storage.getLevel(prefix + "nose", 50);
        levels.mouthLevel = storage.getLevel(prefix + "mouth", 50);
        levels.thinLevel = storage.getLevel(prefix + "thin", 50);
        levels.thinFaceLevel = storage.getLevel(prefix + "thin_face", 50);
        return levels;
    }
}
