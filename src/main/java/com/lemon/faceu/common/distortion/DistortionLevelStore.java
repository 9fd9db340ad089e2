package com.lemon.faceu.common.distortion;

import com.lemon.faceu.common.effect.EffectDataManager;

/**
 * The face shape levels kept for a face distortion pack, by the distortion feature they set: the
 * reshape levels EffectDataManager keeps for the pack id, taken in the camera's order (feature 0
 * from type 1, 1 from 2, 2 from 3, 3 from 4, 4 from 5, 5 from 6, 6 from 7).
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
        EffectDataManager.EffectDataItem item = EffectDataManager.getEffectData(id);
        DistortionLevels levels = new DistortionLevels();
        levels.chinLevel = item.getLevel(1);
        levels.bigLevel = item.getLevel(2);
        levels.noseLevel = item.getLevel(3);
        levels.eyeLevel = item.getLevel(4);
        levels.mouthLevel = item.getLevel(5);
        levels.thinFaceLevel = item.getLevel(6);
        levels.thinLevel = item.getLevel(7);
        return levels;
    }
}
