package com.lemon.faceu.gallery.cache;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * Tells what a media file is from its name.
 */
public class MediaDecoder {

    /**
     * The low 16 bits give the type (1 picture, 2 video); bit 0x10000 marks a file Faceu saved and
     * bit 0x20000 a Faceu screenshot. 0 is not a media file of Faceu.
     */
    public static int getMediaFlags(String path) {
        if (StringUtils.isEmpty(path)) {
            return 0;
        }
        String ext = StringUtils.nullToEmpty(FileUtil.getFileExtension(path));
        int type;
        if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif")) {
            type = 1;
        } else if (ext.equals("mp4")) {
            type = 2;
        } else {
            return 0;
        }
        String name = new java.io.File(path).getName();
        if (FileUtil.isFaceuSsFile(name)) {
            return type | 0x20000;
        }
        if (FileUtil.isFaceuFile(name)) {
            return type | 0x10000;
        }
        return 0;
    }
}
