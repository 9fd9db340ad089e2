package com.lemon.faceu.data;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;

/**
 * Run when the app goes to the background: empties the deprecated volatile cache and the files of
 * the temporary directory older than a day.
 */
public class BackgroundCleaner {
    static final String TAG = "BackgroundCleaner";
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day.
     */
    static final long MAX_TMP_AGE = 24 * 3600 * 1000L;

    public void start() {
        FileUtil.deleteRecursiveByPath(PathConfig.volatileCacheDeprecatedPath);

        File[] files = new File(PathConfig.tmpPath).listFiles();
        // listFiles gives null when the directory is missing or unreadable.
        if (null == files) {
            return;
        }
        long now = System.currentTimeMillis();
        int count = 0;
        for (File f : files) {
            // A file with a modified time in the future has a negative age and is kept. Only
            // deletions that succeed are counted.
            if (now - f.lastModified() > MAX_TMP_AGE && FileUtil.deleteRecursive(f)) {
                ++count;
            }
        }
        Logger.i(TAG, "cleaned %d old tmp files", count);
    }
}
