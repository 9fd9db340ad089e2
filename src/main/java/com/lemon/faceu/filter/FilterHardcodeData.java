/*
 * Lists filter zips shipped in the app's assets, keyed by filter id, with the version each one
 * holds. FilterDownloader calls checkVersion first and copyAssetZip only when it returns true, to
 * put the bundled zip into the image cache under the same key a download would use, so the rest of
 * the install reads it the same way.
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

public class FilterHardcodeData {
    static class HardcodeEntry {
        public HardcodeEntry(long id, int version, String assetFileName) {
            this.id = id;
            this.version = version;
            this.assetFileName = assetFileName;
        }
        long id;
        int version;
        String assetFileName;
    }

    /**
     * Filled once in the static block and only read afterward.
     */
    static Map<Long, HardcodeEntry> hardcodeMap;
    static {
        hardcodeMap = new HashMap<>();

        // Each entry's key must equal its id, since lookups go by the map key and the entry id is
        // not checked.
        hardcodeMap.put(10000L, new HardcodeEntry(10000L, 1, "f10000_3.zip"));
        hardcodeMap.put(10001L, new HardcodeEntry(10001L, 1, "f10001_4.zip"));
        hardcodeMap.put(10002L, new HardcodeEntry(10002L, 1, "f10002_4.zip"));
        hardcodeMap.put(10003L, new HardcodeEntry(10003L, 1, "f10003_4.zip"));
        hardcodeMap.put(10004L, new HardcodeEntry(10004L, 1, "f10004_4.zip"));
        hardcodeMap.put(10005L, new HardcodeEntry(10005L, 1, "f10005_4.zip"));

        hardcodeMap.put(10014L, new HardcodeEntry(10014L, 1, "f10014_2.zip"));
        hardcodeMap.put(10015L, new HardcodeEntry(10015L, 1, "f10015_3.zip"));
        hardcodeMap.put(10016L, new HardcodeEntry(10016L, 1, "f10016_3.zip"));
        hardcodeMap.put(10020L, new HardcodeEntry(10020L, 1, "f10020_2.zip"));
        hardcodeMap.put(10021L, new HardcodeEntry(10021L, 1, "f10021_2.zip"));
        hardcodeMap.put(10022L, new HardcodeEntry(10022L, 1, "f10022_2.zip"));

        hardcodeMap.put(10023L, new HardcodeEntry(10023L, 1, "f10023_4.zip"));
        hardcodeMap.put(10024L, new HardcodeEntry(10024L, 1, "f10024_2.zip"));
        hardcodeMap.put(10026L, new HardcodeEntry(10026L, 1, "f10026_1.zip"));

        hardcodeMap.put(20000L, new HardcodeEntry(20000L, 1, "f20000_1.zip"));
        hardcodeMap.put(20001L, new HardcodeEntry(20001L, 1, "f20001_1.zip"));
        hardcodeMap.put(20002L, new HardcodeEntry(20002L, 1, "f20002_1.zip"));
        hardcodeMap.put(20003L, new HardcodeEntry(20003L, 1, "f20003_1.zip"));
        hardcodeMap.put(20004L, new HardcodeEntry(20004L, 1, "f20004_1.zip"));
        hardcodeMap.put(20005L, new HardcodeEntry(20005L, 1, "f20005_1.zip"));
    }

    /**
     * True only when the id is listed and the version matches exactly; for example id 10000 with
     * version 1 is true, with version 2 it is false, and an unlisted id is false.
     */
    public static boolean checkVersion(long id, int version) {
        HardcodeEntry entry = hardcodeMap.get(id);
        return entry != null && entry.version == version;
    }

    /**
     * Expects an entry for id, as checked through checkVersion; fileName is the cache key the zip
     * is saved under.
     */
    public static boolean copyAssetZip(long id, String fileName) {
        HardcodeEntry entry = hardcodeMap.get(id);
        InputStream in = null;
        boolean ret = false;
        try {
            in = AppContext.getInstance().getContext().getResources().getAssets().open(entry.assetFileName);
            ImageOptions.saveStream(in, ImageOptions.getDefault(), fileName, false);
            ret = true;
        } catch (IOException e) {
            // An IO failure is logged and returns false, and the caller then falls back to
            // downloading.
            Logger.e("FilterHardcodeData", "copy zip from assert failed, errMsg: " + e.getMessage());
        } finally {
            StringUtils.closeQuietly(in);
        }
        return ret;
    }
}
