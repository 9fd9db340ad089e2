/*
 * Loads Bitmaps from disk-cache entries, plain files, app assets and video thumbnails, and every
 * loader first asks the shared cache from AppContext.getCache() and returns a hit unchanged. The
 * two disk-cache loaders find the entry through FileUtil.hashFileName(url) and
 * ImageOptions.openStream, which also reports the stored length, and put each successful decode
 * back into the shared cache. loadFile and loadAsset can choose an inSampleSize in a bounds-only
 * pass and then stretch a too-small result to the exact target. Most failures are logged and end
 * as a null return.
 */
package com.lemon.faceu.common.loader;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.LoadParams.AssetSize;
import com.lemon.faceu.common.loader.LoadParams.ImageSize;
import com.lemon.faceu.common.loader.LoadParams.VideoTarget;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.image.DiskCache;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.sdk.utils.ValueHolders;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@NBSInstrumented
public class BitmapLoader {

    /**
     * 直接从原始缓存文件加载bitmap
     * @param imgcache 图片缓存
     * @param url 图片url
     * @param binByteBuffer 解码用的buffer
     * @return 成功则返回 bitmap
     */
    public static Bitmap loadFromEncodedFile(DiskCache imgcache, String url, byte[] binByteBuffer){

        Bitmap bitmap = null;
        // The shared cache is keyed here by url plus the disk cache with no size, the same key
        // used by the put after decoding, so a second call for the same url skips the disk.
        bitmap = AppContext.getCache().get(url, imgcache, null);
        if (bitmap != null) {
            Logger.d("LoadUtil", "find bitmap from cache");
            return bitmap;
        }

        Logger.d("LoadUtil", "load Encode Interal file: " + url);

        // openStream writes the entry's stored length into outSize, and that number sizes the read
        // buffer in decodeSizedStream.
        ValueHolders.LongValue outSize = new ValueHolders.LongValue(0L);
        InputStream inputStream = ImageOptions.openStream(imgcache, FileUtil.hashFileName(url), outSize);

        if(null == inputStream){
            Logger.d("LoadUtil", "can't inputStream for url: " + url);
            return bitmap;
        }

        try {
            // The long length is narrowed to int; a value past Integer.MAX_VALUE can wrap to a
            // negative number, whose array allocation throws, and the catch below turns that into
            // a null return.
            int fileSize = (int)outSize.value;
            Logger.i("LoadUtil", "file size: " + fileSize);
            bitmap = decodeSizedStream(inputStream, fileSize, binByteBuffer);

        } catch (Exception e) {
            Logger.e("LoadUtil", "exception on load from file, "+e.getMessage());
        }finally {
            StringUtils.closeQuietly(inputStream);
        }

        // Only a non-null result is cached, so a failed decode is attempted again from disk on the
        // next call.
        if (null != bitmap) {
            AppContext.getCache().put(url, imgcache, null, bitmap);
        }

        return bitmap;
    }

    /**
     * A single read call must deliver all fileSize bytes; a short read, such as 4096 of 10000
     * bytes, logs both counts and returns null without decoding.
     */
    public static Bitmap decodeSizedStream(InputStream inputStream, int fileSize, byte[] binByteBuffer) throws IOException{
        Bitmap bitmap = null;
        byte[] bytes = new byte[fileSize];

        int len = inputStream.read(bytes);
        if (len != bytes.length) {
            Logger.e("LoadUtil", "origin file size: %d, read length: %d", fileSize, len);
        }
        else {
            // decodeBytes receives the very array that is decoded next, so whatever it does to
            // bytes in place, using binByteBuffer, is what reaches the bitmap decoder.
            StringUtils.decodeBytes(bytes, binByteBuffer);
            bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(bytes,0, bytes.length);
        }
        return bitmap;
    }

    /**
     * Same lookup and caching as loadFromEncodedFile, but the stream is decoded directly, with no
     * length check and no decodeBytes step.
     */
    public static Bitmap loadFromStream(DiskCache imgcache, String url) {
        Bitmap bitmap = null;
        bitmap = AppContext.getCache().get(url, imgcache, null);
        if (bitmap != null) {
            Logger.d("LoadUtil", "find bitmap from cache");
            return bitmap;
        }else{
            ValueHolders.LongValue outSize = new ValueHolders.LongValue(0L);
            InputStream inputStream = ImageOptions.openStream(imgcache, FileUtil.hashFileName(url), outSize);

            if(null == inputStream){
                Logger.d("LoadUtil", "can't inputStream for url: " + url);
                return bitmap;
            }else{
                try {
                    try{
                        bitmap = NBSBitmapFactoryInstrumentation.decodeStream(inputStream);
                    }catch(OutOfMemoryError e){
                        bitmap = NBSBitmapFactoryInstrumentation.decodeStream(inputStream);
                    }

                } catch (Error e){
                    // Error is caught as well as Exception, so an OutOfMemoryError from the second
                    // decode is logged and the method returns null.
                    Logger.e("LoadUtil", "load failed!" + e.getMessage());
                } catch (Exception e) {
                    Logger.e("LoadUtil", "load failed!" + e.getMessage());

                } finally {
                    StringUtils.closeQuietly(inputStream);
                }
            }

            if (null != bitmap) {
                AppContext.getCache().put(url, imgcache, null, bitmap);
            }
            return bitmap;
        }
    }

    public static Bitmap loadFile(String path, ImageSize size) {
        Bitmap bitmap = null;
        bitmap = AppContext.getCache().get(path, null, size);
        if (bitmap != null) {
            return bitmap;
        }
        File file = new File(path);

        if (!file.exists()) {
            Logger.d("LoadUtil", "file not exists");
            return bitmap;
        }

        try {
            if (null != size) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                NBSBitmapFactoryInstrumentation.decodeFile(path, opts);
                opts.inSampleSize = 1;
                // Only an image larger than the target in some dimension is downsampled, and the
                // factor comes from the shorter side: a 1080x1920 portrait file with a 540x960
                // target gives round(1080 / 540) = 2.
                if (opts.outHeight > size.height || opts.outWidth > size.width) {
                    if (opts.outWidth > opts.outHeight) {
                        opts.inSampleSize = Math.round((float) opts.outHeight
                                / (float) size.height);
                    } else {
                        opts.inSampleSize = Math.round((float) opts.outWidth
                                / (float) size.width);
                    }
                }
                opts.inJustDecodeBounds = false;
                bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path, opts);
                // outWidth and outHeight now hold the decoded size; if either is below the target,
                // the bitmap is stretched to exactly size.width by size.height, so a 500x1000
                // decode with a 540x960 target changes aspect ratio.
                if (opts.outHeight < size.height || opts.outWidth < size.width) {
                    Bitmap out = Bitmap.createScaledBitmap(bitmap, size.width,
                            size.height, true);
                    // createScaledBitmap can hand back the same object when no resize is needed,
                    // so the source is recycled only when a new bitmap was produced.
                    if (out != bitmap) {
                        bitmap.recycle();
                        bitmap = out;
                    }
                }
            } else {
                bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);
            }
        } catch (Exception e) {
            Logger.e("LoadUtil", "exception on load from file, "+e.getMessage());
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Mirrors loadFile for a file inside the app's assets, getting the AssetManager through the
     * shared cache's context.
     */
    public static Bitmap loadAsset(String path, AssetSize size) {

        Bitmap bitmap = null;
        bitmap = AppContext.getCache().get(path, null, size);
        if(bitmap != null){
            Logger.d("LoadUtil", "find bitmap from cache");
            return bitmap;
        }

        AssetManager assetMgr = AppContext.getCache().getContext().getAssets();
        InputStream inputStream = null;
        try{
            if (null != size) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // The bounds pass consumes this stream, so it is closed right after and the asset
                // is opened a second time for the real decode; finally then closes only the second
                // stream.
                inputStream = assetMgr.open(path);
                NBSBitmapFactoryInstrumentation.decodeStream(inputStream, null, opts);
                StringUtils.closeQuietly(inputStream);
                opts.inSampleSize = 1;
                if (opts.outHeight > size.height || opts.outWidth > size.width) {
                    if (opts.outWidth > opts.outHeight) {
                        opts.inSampleSize = Math.round((float) opts.outHeight
                                / (float) size.height);
                    } else {
                        opts.inSampleSize = Math.round((float) opts.outWidth
                                / (float) size.width);
                    }
                }
                opts.inJustDecodeBounds = false;
                inputStream = assetMgr.open(path);
                bitmap = NBSBitmapFactoryInstrumentation.decodeStream(inputStream, null, opts);
                if (opts.outHeight < size.height || opts.outWidth < size.width) {
                    Bitmap out = Bitmap.createScaledBitmap(bitmap, size.width,
                            size.height, true);
                    bitmap = out;
                }
            }else{
                inputStream = assetMgr.open(path);
                bitmap = NBSBitmapFactoryInstrumentation.decodeStream(inputStream);
            }
        }catch (IOException e) {
            Logger.e("LoadUtil", "load assert failed, "+e.getMessage());
        }finally {
            if (null != inputStream) {
                StringUtils.closeQuietly(inputStream);
            }
        }
        return bitmap;
    }

    /**
     * Builds a thumbnail from the video at path and, when size is given, only enlarges it: a
     * thumbnail smaller than size in either dimension is stretched to size.width by size.height,
     * while a larger one is returned unchanged.
     */
    public static Bitmap loadVideoThumbnail(String path, ImageSize size) {
        Bitmap bitmap = null;
        bitmap = AppContext.getCache().get(path, null, size);
        if (bitmap != null) {
            return bitmap;
        }
        File file = new File(path);

        if(!file.exists()){
            Logger.d("LoadUtil", "file not exists");
            return bitmap;
        }

        try{
            // 2 is used unless size is a VideoTarget carrying its own kind, which goes straight to
            // ThumbnailUtils.createVideoThumbnail.
            int kind = 2;

            if (size instanceof VideoTarget) {
                kind = ((VideoTarget) size).kind;
                // invalid kind, fall back to the default one
                if(kind <= 0) {
                    kind = 2;
                }
            }
            bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);

            if (null != size) {
                if (bitmap.getHeight() < size.height || bitmap.getWidth() < size.width) {
                    Bitmap out = Bitmap.createScaledBitmap(bitmap, size.width,
                            size.height, true);
                    if (out != bitmap) {
                        bitmap.recycle();
                        bitmap = out;
                    }
                }
            }

        }catch (Exception e) {
            Logger.e("LoadUtil", "exception on load from file, "+e.getMessage());
            bitmap = null;
        }
        return bitmap;
    }
}
