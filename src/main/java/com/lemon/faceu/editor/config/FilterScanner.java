/*
 * Turns an effect folder into a sticker config by making each sub-folder with a numbered frame
 * sequence into a looping face sticker. scan lists effectDir's entries, counts each entry's
 * consecutive frames through frame(), and reads only the bounds of frame 0. It then fills a
 * PointFilter with fixed defaults taken from that size.
 */
package com.lemon.faceu.editor.config;

import android.graphics.BitmapFactory;

import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PointFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Finds the stickers of an effect folder of the sticker editor: each sub-folder holding frames
 * named like it (name_000.png, name_001.png, ...) is a face sticker of those frames, sized like
 * the first one, put on the nose tip and as wide as the face.
 */
public class FilterScanner {
    public static FilterConfig scan(String effectName) throws IOException {
        File[] folders = new File(effectDir(effectName)).listFiles();
        // listFiles returns null when the path is not a readable directory, so a missing effect is
        // reported as an IOException.
        if (folders == null) {
            throw new IOException("no effect folder " + effectName);
        }
        // Sorting by path puts the stickers in name order.
        Arrays.sort(folders);
        FilterConfig config = new FilterConfig();
        for (File folder : folders) {
            int count = 0;
            // Counting stops at the first missing index. Example: name_000, name_001 and name_003
            // give two frames.
            while (new File(folder, frame(folder.getName(), count)).isFile()) {
                count++;
            }
            // Entries without a name_000.png, plain files included, add no sticker.
            if (count == 0) {
                continue;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image size is read, with no pixels decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(folder, frame(folder.getName(), 0)).getPath(), options);
            PointFilter sticker = new PointFilter();
            sticker.name = folder.getName();
            sticker.frameCount = count;
            sticker.frameDuration = 50;
            sticker.triggerType = 2;
            sticker.looping = true;
            // A failed decode leaves the out sizes negative, and the floor of 1 keeps the sticker
            // size positive.
            sticker.width = Math.max(options.outWidth, 1);
            sticker.height = Math.max(options.outHeight, 1);
            sticker.alignIndices = new int[]{43};
            // Integer halves: a width of 101 gives an alignX of 50.
            sticker.alignX = sticker.width / 2;
            sticker.alignY = sticker.height / 2;
            sticker.scaleStartIndex = 0;
            sticker.scaleEndIndex = 32;
            sticker.scaleWidth = sticker.width;
            config.items.add(sticker);
        }
        return config;
    }

    static String effectDir(String effectName) {
        return com.lemon.faceu.editor.config.FilterConfig.baseDir + "/" + effectName;
    }

    static String frame(String name, int index) {
        // Locale.US keeps the digits ASCII. Example: "hat", 7 gives "hat_007.png", while index
        // 1000 gives "hat_1000.png".
        return String.format(Locale.US, "%s_%03d.png", name, index);
    }
}
