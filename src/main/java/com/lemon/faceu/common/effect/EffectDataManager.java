package com.lemon.faceu.common.effect;

import com.lemon.faceu.common.database.FaceModelLevelStorage;
import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the adjustable values of each effect (filter strength, reshape levels), by effect id.
 * The reshape levels are kept by type: 1 eye, 2 face, 3 jaw, 4 nose, 5 forehead, 6 canthus,
 * 7 cut face; saveEffectData writes them to the face level storage under "id_type".
 */
public class EffectDataManager {

    private static final Map<Long, EffectDataItem> sItems = new HashMap<>();

    /** The level each reshape type starts at and goes back to on reset, by type (index 0 unused). */
    private static final int[] DEFAULT_LEVELS = {0, 50, 50, 50, 50, 50, 50, 0};

    public static synchronized EffectDataItem getEffectData(long effectId) {
        // The first read stores a default item, and later reads return that same object. Changes
        // to it are kept in memory but reach storage only through saveEffectData.
        EffectDataItem item = sItems.get(effectId);
        if (item == null) {
            item = new EffectDataItem();
            sItems.put(effectId, item);
        }
        return item;
    }

    /**
     * The level a reshape type starts at; 0 for an unknown type.
     */
    public static int getDefaultLevel(int type) {
        // Type 7 also defaults to 0, so a 0 alone does not show that a type was unknown.
        return type > 0 && type < DEFAULT_LEVELS.length ? DEFAULT_LEVELS[type] : 0;
    }

    /**
     * Keeps item as the values of effectId and writes its reshape levels to the face level storage.
     */
    public static void saveEffectData(long effectId, EffectDataItem item) {
        synchronized (EffectDataManager.class) {
            sItems.put(effectId, item);
        }
        FaceModelLevelStorage storage = AppContext.getInstance().getFaceLevelStorage();
        for (int type = 1; type < DEFAULT_LEVELS.length; type++) {
            // All seven levels are written, defaults too; effect 1001's nose level goes under
            // "1001_4". percentValue, secondPercent and filterDisabled are not stored.
            storage.setLevel(effectId + "_" + type, item.getLevel(type));
        }
    }

    public static class EffectDataItem {
        public int percentValue;
        public int secondPercent;

        public int eyeLevel = DEFAULT_LEVELS[1];
        /**
         * Each field takes the default of its type number, not of its place in this list: nose is
         * type 4.
         */
        public int noseLevel = DEFAULT_LEVELS[4];
        public int faceLevel = DEFAULT_LEVELS[2];
        public int jawLevel = DEFAULT_LEVELS[3];
        public int foreheadLevel = DEFAULT_LEVELS[5];
        public int canthusLevel = DEFAULT_LEVELS[6];
        public int cutFaceLevel = DEFAULT_LEVELS[7];
        /** Set when the effect takes the place of the filters, which then cannot be picked. */
        public boolean filterDisabled;

        public boolean isFilterDisabled() {
            return filterDisabled;
        }

        /** The level of a reshape type; 0 for an unknown type. */
        public int getLevel(int type) {
            // A new type needs a case here and in setLevel and an entry in DEFAULT_LEVELS, whose
            // length bounds every loop over the types.
            switch (type) {
                case 1: return eyeLevel;
                case 2: return faceLevel;
                case 3: return jawLevel;
                case 4: return noseLevel;
                case 5: return foreheadLevel;
                case 6: return canthusLevel;
                case 7: return cutFaceLevel;
                default: return 0;
            }
        }

        /** Sets the level of a reshape type; an unknown type is ignored. */
        public void setLevel(int type, int level) {
            switch (type) {
                case 1: eyeLevel = level; break;
                case 2: faceLevel = level; break;
                case 3: jawLevel = level; break;
                case 4: noseLevel = level; break;
                case 5: foreheadLevel = level; break;
                case 6: canthusLevel = level; break;
                case 7: cutFaceLevel = level; break;
                default: break;
            }
        }

        /** Puts every reshape level back to its default. */
        public void reset() {
            for (int type = 1; type < DEFAULT_LEVELS.length; type++) {
                setLevel(type, DEFAULT_LEVELS[type]);
            }
        }

        /** Whether any reshape level differs from its default. */
        public boolean isModified() {
            // Only reshape levels count. The percent values and filterDisabled are ignored.
            for (int type = 1; type < DEFAULT_LEVELS.length; type++) {
                if (getLevel(type) != DEFAULT_LEVELS[type]) {
                    return true;
                }
            }
            return false;
        }
    }
}
