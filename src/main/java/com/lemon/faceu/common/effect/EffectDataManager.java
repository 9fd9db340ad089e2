package com.lemon.faceu.common.effect;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the adjustable values of each effect (filter strength, reshape levels), by effect id.
 */
public class EffectDataManager {

    private static final Map<Long, EffectDataItem> sItems = new HashMap<>();

    public static synchronized EffectDataItem getEffectData(long effectId) {
        EffectDataItem item = sItems.get(effectId);
        if (item == null) {
            item = new EffectDataItem();
            sItems.put(effectId, item);
        }
        return item;
    }

    public static class EffectDataItem {
        public int percentValue;
        public int secondPercent;

        public int eyeLevel;
        public int noseLevel;
        public int faceLevel;
        public int jawLevel;
        public int foreheadLevel;
        public int canthusLevel;
        public int cutFaceLevel;
    }
}
