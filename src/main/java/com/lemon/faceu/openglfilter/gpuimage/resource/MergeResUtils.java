package com.lemon.faceu.openglfilter.gpuimage.resource;

import android.util.Pair;

import java.io.File;

/**
 * Finds the merged frames of a sticker folder: an index NAME.idx beside its data NAME.dat (the
 * format is told in MergeResReader).
 */
public class MergeResUtils {
    public static final String INDEX_SUFFIX = ".idx";
    public static final String DATA_SUFFIX = ".dat";

    /**
     * The names of the index and data file in dir, or null when it holds no complete pair.
     */
    public static Pair<String, String> findMergeResFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(INDEX_SUFFIX)) {
                String data = name.substring(0, name.length() - INDEX_SUFFIX.length()) + DATA_SUFFIX;
                if (new File(dir, data).isFile()) {
                    return new Pair<>(name, data);
                }
            }
        }
        return null;
    }
}
