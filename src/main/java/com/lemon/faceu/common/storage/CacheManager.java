package com.lemon.faceu.common.storage;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.FileUtil;

import java.io.File;

/**
 * The files the app makes while it is used (temporary pictures, shared pictures, thumbnails).
 * clearFiles empties their folders and keeps the folders themselves, so writers find them.
 */
public class CacheManager {
    static final String[] CACHE_DIRS = {
            PathConfig.volatileCachePath,
            PathConfig.tmpPath,
            PathConfig.thumbPhotoPath,
            PathConfig.SHARE_IMAGE_DIR,
    };

    public void clearFiles() {
        for (String dirPath : CACHE_DIRS) {
            // Null when the folder is missing, is not a folder or cannot be read. That folder is
            // skipped.
            File[] files = new File(dirPath).listFiles();
            if (null == files) {
                continue;
            }
            for (File f : files) {
                // Only the children are deleted; the folder itself stays.
                FileUtil.deleteRecursive(f);
            }
        }
    }
}
