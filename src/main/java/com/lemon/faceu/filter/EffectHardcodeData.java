/*
 * Holds a fixed table of effect zips shipped in the app's assets, keyed by effect id with the
 * version each one contains. hasBundledVersion reports an exact id and version match.
 * copyBundledZip streams the matching asset into the default image cache under a given key, so it
 * can be read as if it had been downloaded.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class EffectHardcodeData {

    public static boolean hasBundledVersion(long effectId, int version) {
        HardcodeEntry entry = bundledEntries.get(effectId);
        // The version must match exactly: 900224 with version 1 counts as bundled, and with
        // version 2 it does not.
        if (entry != null && entry.version == version) {
            return true;
        }

        return false;
    }

    /**
     * Expects an entry for effectId, as after a true hasBundledVersion; returns false when opening
     * or saving throws an IOException.
     */
    public static boolean copyBundledZip(long effectId, String destPath) {
        InputStream input = null;

        HardcodeEntry entry = bundledEntries.get(effectId);
        try {
            input = AppContext.getInstance().getContext().getResources().getAssets().open(entry.zipName);
            // destPath serves as the cache key for the saved stream.
            ImageOptions.saveStream(input, ImageOptions.getDefault(), destPath, false);
            return true;
        } catch (IOException ex) {
            Logger.e("EffectHardcodeData", "copy zip from assert failed, errMsg: " + ex.getMessage());
        } finally {
            StringUtils.closeQuietly(input);
        }

        return false;
    }

    static class HardcodeEntry {
        public HardcodeEntry(long effectId, int version, String zipName) {
            this.effectId = effectId;
            this.version = version;
            this.zipName = zipName;
        }

        long effectId;
        int version;
        String zipName;
    }

    /**
     * Filled once, when the class loads.
     */
    static Map<Long, HardcodeEntry> bundledEntries = new HashMap<>();
    static {
        bundledEntries.put(900224L , new HardcodeEntry(900224L, 1, "900224.zip"));
    }
}
