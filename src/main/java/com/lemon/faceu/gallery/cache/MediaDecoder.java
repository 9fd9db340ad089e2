package com.lemon.faceu.gallery.cache;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.gallery.GalleryPaths;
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
        // Only jpg, png, gif and mp4 count; any other extension gives 0.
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
        // The screenshot check comes first, so a name matching both gets only 0x20000. Example: a
        // Faceu screenshot png gives 0x20001, and a saved Faceu mp4 gives 0x10002.
        if (FileUtil.isFaceuSsFile(name)) {
            return type | 0x20000;
        }
        if (FileUtil.isFaceuFile(name)) {
            return type | 0x10000;
        }
        // A picture or video that is not from Faceu also gives 0.
        return 0;
    }

    /**
     * A picture (type 1) or a video's frame (type 2) at about screen size.
     */
    public static Bitmap decode(long mediaId, int type, String path) {
        // The longer screen side is the size limit, so the picture fits the screen whatever the
        // orientation.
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
        // Doubles the sample only while the halved image still keeps its longer side at or above
        // maxSide, so the result stays at or above maxSide. Example: 4000x3000 with 256 gives
        // sample 8 (500x375). An unreadable file has a negative size, so it keeps sample 1 and the
        // decode gives null.
        while (maxSide > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The name a thumbnail of the file at path is kept under in the thumbnail folder.
     */
    public static String toCacheKey(String path) {
        // A null path hashes the same as "".
        return CommonUtils.md5(StringUtils.nullToEmpty(path));
    }

    public static boolean isCached(String cacheKey) {
        return !StringUtils.isEmpty(cacheKey) && new java.io.File(thumbDir(), cacheKey).isFile();
    }

    /**
     * Where the thumbnail of the file at path is kept, whether it is there yet or not.
     */
    public static String getCachedPath(String path) {
        return new java.io.File(thumbDir(), toCacheKey(path)).getAbsolutePath();
    }

    /**
     * The folder of CacheService's thumbnail cache, whose files are named by the md5 of their key.
     */
    static String thumbDir() {
        return GalleryPaths.filesDirPath + "gallery-thumb";
    }

    /**
     * The thumbnail the media store keeps of the video with this id; "" when it keeps none.
     */
    public static String getMediaPath(Context context, Long mediaId) {
        if (mediaId == null) {
            return "";
        }
        Cursor cursor = null;
        try {
            // Looks up the media store's thumbnail row by video id and takes the first row's path.
            cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                    new String[]{String.valueOf(mediaId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return StringUtils.nullToEmpty(cursor.getString(0));
            }
        } catch (Exception e) {
            // A failed query is logged, and "" is returned.
            com.lemon.faceu.sdk.utils.Logger.e("MediaDecoder", "query thumbnail failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * The picture to show for the video at path: its kept thumbnail, else the media store's.
     */
    public static String resolvePath(Context context, String path) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        // A kept thumbnail saves both media store queries.
        if (isCached(toCacheKey(path))) {
            return getCachedPath(path);
        }
        Cursor cursor = null;
        long id = -1;
        try {
            // Finds the video's id by its exact path. If none is found, id stays -1 and "" is
            // returned.
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            com.lemon.faceu.sdk.utils.Logger.e("MediaDecoder", "query video failed: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id < 0 ? "" : getMediaPath(context, id);
    }
}
