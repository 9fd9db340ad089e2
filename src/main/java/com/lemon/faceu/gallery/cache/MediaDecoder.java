package com.lemon.faceu.gallery.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.lemon.faceu.common.util.CommonUtils;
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

    /**
     * A picture (type 1) or a video's frame (type 2) at about screen size.
     */
    public static Bitmap decode(long mediaId, int type, String path) {
        return decode(type, path, Math.max(CommonUtils.getScreenWidth(), CommonUtils.getScreenHeight()));
    }

    /**
     * A thumbnail of the picture or video; flags are how the caller wants it decoded.
     */
    public static Bitmap decode(long mediaId, int type, String path, String cacheKey, int flags) {
        return decode(type, path, 256);
    }

    private static Bitmap decode(int type, String path, int maxSide) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        if (type == 2) {
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(path,
                    maxSide > 512 ? MediaStore.Images.Thumbnails.FULL_SCREEN_KIND : MediaStore.Images.Thumbnails.MINI_KIND);
            return frame;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
