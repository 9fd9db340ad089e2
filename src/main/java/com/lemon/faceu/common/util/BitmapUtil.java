/*
 * Encodes, saves, loads, crops, scales and decorates Android bitmaps. toJpegBytes, saveAsJpeg,
 * saveAsFormat, saveAsFormatWithLimit and saveJpegWithPayload funnel into compressToBytesInRange,
 * which first binary-searches JPEG quality and, if that cannot meet the byte budget,
 * binary-searches the width at a fixed low quality. The save paths end in writeBytesToFile.
 * Cropping cuts a centered region with the target aspect ratio before optional scaling and
 * circular masking, and the loading and fit helpers reuse it through cropAndScaleBitmap. File
 * decoding goes through an instrumented BitmapFactory wrapper, with a bounds-only pass used to
 * pick a sample size.
 */
package com.lemon.faceu.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@NBSInstrumented
public class BitmapUtil {

    /**
     * Default byte budget for toJpegBytes, compressToBytes and saveAsFormat;
     * compressToBytesWithLimit adds its tolerance on top.
     */
    private static final int MAX_FILE_SIZE = 100 * 1024;//100KB

    public static byte[] toJpegBytes(Bitmap bmp) {
        return compressToBytes(bmp, Bitmap.CompressFormat.JPEG);
    }

    public static byte[] compressToBytes(Bitmap bmp, Bitmap.CompressFormat format) {
        return compressToBytesWithLimit(bmp, format, MAX_FILE_SIZE);
    }

    public static byte[] compressToBytesWithLimit(Bitmap bmp, Bitmap.CompressFormat format, int maxSize) {
        // Fixes the tolerance at 5 KB, so the quality phase accepts output up to maxSize + 5120
        // bytes.
        return compressToBytesInRange(bmp, format, maxSize, 5 * 1024);
    }

    public static byte[] compressToBytesInRange(Bitmap bmp, Bitmap.CompressFormat format, int maxSize, int rangeSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options;
        // Bitmaps 100 px wide or narrower skip all size control and are encoded at quality 100,
        // whatever their byte size.
        if (bmp.getWidth() <= 100) {
            bmp.compress(format, 100, baos);
            return baos.toByteArray();

        }

        // PNG skips the quality search because Android's PNG encoder ignores the quality value, so
        // only resizing can shrink it.
        if (Bitmap.CompressFormat.PNG != format) {
            options = 100;
            int minSizeOptions = 30;
            int length = 0;
            // Binary search over quality 30..100; a too-large result lowers the upper bound to the
            // tried value, so an image that never fits is tried at 65, 47, 38, 34, 32 and 31.
            while (options - minSizeOptions > 1) {
                int qualityOptions = (minSizeOptions + options) / 2;
                baos.reset();
                bmp.compress(format, qualityOptions, baos);
                length = baos.toByteArray().length;
                Logger.d("BitmapUtil", "options: %d, length: %d", qualityOptions, length / 1024);
                if (length <= maxSize + rangeSize) {
                    break;
                } else if (length > maxSize) {
                    options = qualityOptions;
                } else {
                    minSizeOptions = qualityOptions;
                }
            }

            // length holds the last attempt, so this holds only if the loop ended by break;
            // otherwise even quality 31 was too big and the code falls through to shrinking.
            if (length <= maxSize + rangeSize) {
                byte[] rst = baos.toByteArray();
                StringUtils.closeQuietly(baos);
                return rst;
            }
        }

        // 下面为缩放
        int resize = 30;
        int minSpan = 100;

        int maxSpan = bmp.getWidth() * 2 - 100;
        int originWidth = bmp.getWidth();
        Bitmap b = bmp;
        while (maxSpan - minSpan > 1) {
            int width = (minSpan + maxSpan) / 2;
            // Height follows the aspect of the current b, which after the first pass is the
            // previous scaled bitmap, so each resize starts from the last result rather than the
            // original.
            int height = b.getHeight() * width / b.getWidth();
            if (width != b.getWidth()) {
                b = Bitmap.createScaledBitmap(b, width, height, true);
            }
            baos.reset();
            b.compress(format, resize, baos);
            int byteCount = baos.toByteArray().length;
            Logger.d("BitmapUtil", "width: %d, height: %d, size: %d", width, height, byteCount);
            // Stops when the size lands above maxSize by less than rangeSize, or when the width is
            // within 5 px of 100; unlike the quality phase, a result under maxSize does not end
            // the search.
            if (byteCount > maxSize && byteCount - maxSize < rangeSize || Math.abs(width - 100) < 5) {
                break;
            } else if (byteCount > maxSize) {
                maxSpan = Math.min(width, originWidth);
            } else {
                // A fitting width raises the lower bound and caps the upper one at the original
                // width, so the search never widens past it; for a 1000 px image where 550 fits,
                // the next try is 775.
                minSpan = width;
                maxSpan = Math.min(maxSpan, originWidth);
            }
        }

        // The bytes of the last attempt are returned, which may be under maxSize or, when the
        // width floor stops the loop, still above maxSize + rangeSize.
        byte[] rst = baos.toByteArray();
        StringUtils.closeQuietly(baos);
        return rst;
    }


    public static boolean saveJpegWithPayload(Bitmap bitmap, File file, byte[] payload) {
        if (null == bitmap || null == file || null == payload) {
            Logger.e("BitmapUtil", "invalid args");
            return false;
        }

        byte[] bitmapBytes = toJpegBytes(bitmap);

        // mergePayload receives the JPEG bytes and the payload, and that same bitmapBytes array is
        // what gets written afterwards.
        StringUtils.mergePayload(bitmapBytes, payload);

        return writeBytesToFile(bitmapBytes, file);
    }

    public static boolean saveAsJpeg(Bitmap bmp, File file) {
        return saveAsFormat(Bitmap.CompressFormat.JPEG, bmp, file);
    }

    public static boolean saveAsFormat(Bitmap.CompressFormat format, Bitmap bmp, File file) {
        if (bmp == null || file == null) {
            Logger.e("BitmapUtil", "bmp or file is null");
            return false;
        }

        // Goes through the 100 KB search, so a PNG is only ever shrunk by resizing.
        byte[] jpegData = compressToBytes(bmp, format);

        return writeBytesToFile(jpegData, file);
    }

    public static boolean saveAsFormatWithLimit(Bitmap.CompressFormat format, Bitmap bmp, File file) {
        if (bmp == null || file == null) {
            Logger.e("BitmapUtil", "bmp or file is null");
            return false;
        }

        final int maxImgSize = 300 * 1024; //限制保存图片的大小
        // Same search with a 300 KB budget, accepting up to 305 KB in the quality phase.
        byte[] jpegData = compressToBytesWithLimit(bmp, format, maxImgSize);
        return writeBytesToFile(jpegData, file);
    }

    /**
     * @param file bitmap 的存储位置
     */
    public static boolean saveAsJpegFile(Bitmap bmp, File file) {
        return saveAsFormatFile(bmp, file, Bitmap.CompressFormat.JPEG);
    }

    /**
     * @param file 保存的存储位置
     */
    public static boolean saveAsFormatFile(Bitmap bmp, File file, final Bitmap.CompressFormat format) {
        if (bmp == null || file == null) {
            Logger.e("BitmapUtil", "bmp or file is null");
            return false;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes once at quality 100 with no size budget, unlike saveAsFormat.
        bmp.compress(format, 100, baos);
        byte[] jpegData = baos.toByteArray();

        return writeBytesToFile(jpegData, file);
    }

    public static boolean writeBytesToFile(byte[] jpegData, File file) {
        // Returns true only if opening, writing, flushing and closing all succeed; an existing
        // file is overwritten, and an IOException is logged and reported as false.
        boolean succ = false;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jpegData);
            fos.flush();
            fos.close();

            succ = true;
        } catch (IOException e) {
            if (file == null) {
                Logger.e("BitmapUtil", "save file error for file is null", e);
            } else {
                Logger.e("BitmapUtil", "save file error:" + file.getAbsolutePath(), e);
            }
            succ = false;
        }

        return succ;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double scaleX, double scaleY) {
        // 获取这个图片的宽和高
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale((float) scaleX / width, (float) scaleY / height);
        return createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }

    public static Bitmap createBitmap(Bitmap bitmap,
                                      int x,
                                      int y,
                                      int width,
                                      int height,
                                      Matrix matrix,
                                      boolean filter) {
        Bitmap b = null;
        // On OutOfMemoryError it requests garbage collection and finalization, then retries once;
        // a second OutOfMemoryError reaches the caller.
        try {
            b = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError oom) {
            System.gc();
            System.runFinalization();
            b = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        return b;
    }

    /**
     * @param bmp    要操作的原始图片
     * @param scale  是否需要想找中心缩放
     * @param width  所需要的目标宽度
     * @param height 所需要的目标高度
     */
    public static Bitmap cropAndScaleBitmap(Bitmap bmp, boolean scale, int width, int height) {
        return cropBitmap(bmp, scale, false, width, height);
    }

    public static Bitmap cropBitmap(Bitmap bmp, boolean scale, boolean roundcorner, int width, int height) {
        Bitmap b = bmp;
        // An OutOfMemoryError during cropping is swallowed and the original bmp is returned, so
        // callers may get it back uncropped and unscaled.
        try {
            b = cropBitmapInternal(bmp, scale, roundcorner, width, height);
        } catch (OutOfMemoryError oom) {
        }

        return b;
    }

    private static Bitmap cropBitmapInternal(Bitmap bmp, boolean scale, boolean roundcorner, int width, int height) {
        if (bmp == null) {
            Logger.e("BitmapUtil", "can't crop a null bitmap");
            return null;
        }

        Bitmap bitmap = null;
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        Logger.d("BitmapUtil", "crop bitmap, not need crop? " + (bmpWidth * height == bmpHeight * width));
        // The cross-multiplied aspect test avoids division; equal ratios mean scaling alone is
        // enough.
        if (bmpWidth * height == bmpHeight * width) {
            bitmap = bmp; // 说明只需要缩放即可，无需裁剪
        } else if (bmpWidth >= width && bmpHeight <= height || bmpHeight >= height && bmpWidth >= width && 1.0 * bmpHeight / bmpWidth < 1.0 * height / width || bmpHeight <= height && 1.0 * bmpHeight / height < 1.0 * bmpWidth / width) {
            int sWidth = bmpHeight * width / height; // 反推所需要的宽度
            int start = (bmpWidth - sWidth) / 2;
            bitmap = Bitmap.createBitmap(bmp, start, 0, sWidth, bmpHeight, null, false);
        } else if (bmpWidth <= width && bmpHeight >= height || bmpHeight >= height && bmpWidth >= width && 1.0 * bmpHeight / bmpWidth > 1.0 * height / width || bmpWidth <= width && bmpHeight <= height && 1.0 * bmpHeight / bmpWidth > 1.0 * height / width) {
            int sHeight = height * bmpWidth / width;
            int start = (bmpHeight - sHeight) / 2;
            bitmap = Bitmap.createBitmap(bmp, 0, start, bmpWidth, sHeight, null, false);
        }

        // Scaling comes after the crop has matched the aspect ratio, so the result is exactly
        // width x height without distortion.
        if (scale) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        // Masks a circle centered in the bitmap with radius half its width; SRC_IN keeps bitmap
        // pixels only inside it, and everything else stays transparent in the ARGB_8888 output.
        if (roundcorner && bitmap != null) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            bitmap = output;
        }


        Logger.d("BitmapUtil", "createScaleBitmap targetWidth: " + width + " targetHeight: " + height);

        return bitmap;
    }

    /**
     * A copy of bmp whose corners are rounded with radius px; corners is a bit set: 1 top left,
     * 2 top right, 4 bottom left, 8 bottom right (the others stay square).
     */
    public static Bitmap roundCorners(Bitmap bmp, int radius, int corners) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The mask is a rounded rectangle, and square patches are painted back over each corner
        // whose bit is clear, so corners = 3 rounds only the top two.
        canvas.drawRoundRect(new android.graphics.RectF(0, 0, w, h), radius, radius, paint);
        if ((corners & 1) == 0) {
            canvas.drawRect(0, 0, radius, radius, paint);
        }
        if ((corners & 2) == 0) {
            canvas.drawRect(w - radius, 0, w, radius, paint);
        }
        if ((corners & 4) == 0) {
            canvas.drawRect(0, h - radius, radius, h, paint);
        }
        if ((corners & 8) == 0) {
            canvas.drawRect(w - radius, h - radius, w, h, paint);
        }
        // SRC_IN draws bmp only where the mask is opaque, leaving the rounded-off corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return output;
    }

    public static Bitmap overlayAtCorner(Bitmap background, Bitmap image, int corner) {
        // Draws onto a fresh ARGB_8888 copy, leaving background itself untouched.
        Bitmap mergeBmp = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas vCanvas = new Canvas(mergeBmp);
        vCanvas.drawBitmap(background, 0, 0, null);

        // 将水印缩放
        int orgWidth = image.getWidth();
        int orgHeight = image.getHeight();

        final float kWaterMarkScale = 0.16533333f;
        final float kPaddingScale = 0.04f;

        // The overlay is scaled to a fixed fraction of the background width with its aspect kept;
        // a 1080 px background gives (int)(1080*0.16533333) = 178 px and padding (int)(1080*0.04)
        // = 43 px.
        int newWaterWidth = (int) (background.getWidth() * kWaterMarkScale);
        int newWaterHeight = (newWaterWidth * image.getHeight() / image.getWidth());

        Matrix matrix = new Matrix();
        matrix.setScale((float) newWaterWidth / orgWidth, (float) newWaterHeight / orgHeight); // 矩阵尺寸是因变于源图片的大小，而非目标尺寸

        int paddingVal = (int) (background.getWidth() * kPaddingScale);

        float offsetX = 0f, offsetY = 0f;
        // Corner 0 places it top left rotated -270 degrees, 1 bottom left unrotated, 2 bottom
        // right rotated -90, and 3 top right rotated -180; any other value draws it unrotated at
        // 0,0 with no padding.
        switch (corner) {
            case 0:
                offsetX = paddingVal;
                offsetY = paddingVal;

                matrix.postRotate(-270);
                break;
            case 1:
                offsetX = paddingVal;
                offsetY = background.getHeight() - newWaterHeight - paddingVal;

                matrix.postRotate(0);
                break;
            case 2:
                // Height is subtracted from x and width from y because a quarter turn swaps the
                // overlay's dimensions.
                offsetX = background.getWidth() - newWaterHeight - paddingVal;
                offsetY = background.getHeight() - newWaterWidth - paddingVal;

                matrix.postRotate(-90);
                break;
            case 3:
                offsetX = background.getWidth() - newWaterWidth - paddingVal;
                offsetY = paddingVal;

                matrix.postRotate(-180);
                break;
            default:
                break;
        }

        // createBitmap maps the whole source through the matrix and sizes the result to the
        // transformed bounds, so the rotation needs no extra translation.
        Bitmap newWaterMarkBmp = Bitmap.createBitmap(image, 0, 0, orgWidth, orgHeight, matrix, true); // 将位图以源位图尺寸的矩阵进行变换

        Paint photoPaint = new Paint();
        vCanvas.drawBitmap(newWaterMarkBmp, offsetX, offsetY, photoPaint);

        return mergeBmp;
    }

    public static Bitmap loadScaledBitmap(String path, int maxSize, boolean crop) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        NBSBitmapFactoryInstrumentation.decodeFile(path, options);
        int width = options.outWidth, height = options.outHeight;
        if (width > maxSize || height > maxSize) {
            // Sample size is the longer side divided by maxSize, at least 1, and the decoder
            // rounds it down to a power of two: 3000x2000 with maxSize 1024 gives n = 2 and a
            // 1500x1000 bitmap, still above maxSize.
            int n = width >= height ? width / maxSize : height / maxSize;
            if (n <= 0) {
                n = 1;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = n;
            Bitmap tmp = NBSBitmapFactoryInstrumentation.decodeFile(path, options);
            if (null != tmp) {
                if (crop) {
                    // Crop mode fits the longer side to exactly maxSize and the shorter one
                    // proportionally, so 1500x1000 becomes 1024x682 through cropAndScaleBitmap.
                    int rst_width = tmp.getWidth(), rst_height = tmp.getHeight();
                    int crop_w = maxSize, crop_h = maxSize;
                    if (rst_width >= rst_height) {
                        float ratio = (float) rst_width / (float) maxSize;
                        crop_h = (int) (rst_height / ratio);
                    } else {
                        float ratio = (float) rst_height / (float) maxSize;
                        crop_w = (int) (rst_width / ratio);
                    }

                    bitmap = cropAndScaleBitmap(tmp, true, crop_w, crop_h);
                } else {
                    bitmap = tmp;
                }
            }
        } else {
            // Images within maxSize on both sides are decoded at full size.
            bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);
        }

        return bitmap;
    }

    public static Bitmap scaleToFit(Bitmap srcBmp, int destWidth) {
        int height = srcBmp.getHeight();
        int width = srcBmp.getWidth();

        // Returns the source object itself, not a copy, when both sides already fit.
        if (destWidth >= width && destWidth >= height) {
            return srcBmp;
        }

        // The longer side becomes destWidth and the other scales by the same ratio: 2000x1000 to
        // 500 gives 500x250, whose aspect matches, so cropAndScaleBitmap only scales.
        int crop_w = destWidth, crop_h = destWidth;
        if (width >= height) {
            float ratio = (float) width / (float) destWidth;
            crop_h = (int) (height / ratio);
        } else {
            float ratio = (float) height / (float) destWidth;
            crop_w = (int) (width / ratio);
        }

        return cropAndScaleBitmap(srcBmp, true, crop_w, crop_h);
    }


    public static Bitmap captureView(View v) {
        // Saves the view's caching flag and cache background so they can be restored after caching
        // is forced on with a transparent background.
        boolean enabled = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A cache built with a nonzero background color is discarded so the rebuilt one uses the
        // transparent background.
        if (color != 0) {
            v.destroyDrawingCache();
        }

        v.buildDrawingCache();
        Bitmap cacheBmp = v.getDrawingCache();
        if (null == cacheBmp) {
            return null;
        }

        // The cache bitmap is copied because destroyDrawingCache below releases the view's own
        // one.
        Bitmap bmp = Bitmap.createBitmap(cacheBmp);
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(enabled);
        v.setDrawingCacheBackgroundColor(color);

        return bmp;
    }

    /**
     * 根据最大尺寸，压缩jpg到不超过限定尺寸加5k的范围
     */
    public static byte[] compressToJpegWithSize(Bitmap bmp, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        int minSizeOptions = 30;
        // Same quality binary search with a 5 KB tolerance; if even quality 31 is too large, that
        // last oversized attempt is returned.
        while (options - minSizeOptions > 1) {
            int qualityOptions = (minSizeOptions + options) / 2;
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, qualityOptions, baos);
            int length = baos.toByteArray().length;
            Logger.d("BitmapUtil", "options: %d, length: %d", qualityOptions, length / 1024);
            if (length > maxSize + 5 * 1024) {
                if (length > maxSize) {
                    options = qualityOptions;
                } else {
                    minSizeOptions = qualityOptions;
                }
            } else {
                break;
            }
        }
        byte[] rst = baos.toByteArray();
        StringUtils.closeQuietly(baos);
        return rst;
    }

    public static void resizeAndCompressFile(File file) {
        final int MAX_SIZE = 1024;
        final int MAX_KBYTE = 310;

        BitmapFactory.Options options;

        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(file.getPath());
        if (bitmap == null) {
            Logger.e("BitmapUtil", "decode file failed: " + file.getPath());
            return;
        }

        // Downsamples only when both sides are at least 1024 px, so a 4000x800 image keeps its
        // size.
        if (bitmap.getWidth() >= MAX_SIZE && bitmap.getHeight() >= MAX_SIZE) {
            options = new BitmapFactory.Options();
            options.inSampleSize = 1;

            // Each pass re-decodes the file with the next sample size, which the decoder rounds to
            // a power of two: 4000x3000 gives 2000x1500 at 2 and 3, then stops at 4 with 1000x750.
            while (bitmap.getWidth() >= MAX_SIZE && bitmap.getHeight() >= MAX_SIZE) {
                options.inSampleSize++;
                bitmap = NBSBitmapFactoryInstrumentation.decodeFile(file.getPath(), options);
            }

            Logger.d("BitmapUtil", "Resize: " + options.inSampleSize);
        }

        int compressQuality = 100;

        int streamLength = MAX_KBYTE * 1024;

        ByteArrayOutputStream bmpStream;

        // Lowers quality by one from 99 until the JPEG is under 310 KB; the starting streamLength
        // forces at least one pass.
        while (streamLength >= MAX_KBYTE * 1024) {
            bmpStream = new ByteArrayOutputStream();

            compressQuality--;

            Logger.d("BitmapUtil", "Quality: " + compressQuality);

            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream);

            byte[] bytes = bmpStream.toByteArray();

            streamLength = bytes.length;

            Logger.d("BitmapUtil", "Size: " + streamLength);
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Re-encodes at the chosen quality straight into the same file, replacing the source
            // image; failures are only logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Logger.e("BitmapUtil", "Error on saving file");
        }
    }

    public static BitmapFactory.Options decodeBounds(String path) {
        // Only the dimensions and MIME type are filled in; no pixel memory is allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        NBSBitmapFactoryInstrumentation.decodeFile(path, options);

        return options;
    }

    public static boolean saveAsPng(Bitmap bitmap, String path) {
        if (bitmap == null || StringUtils.isEmpty(path)) {
            return false;
        }

        File f = new File(path);
        // Any existing file is deleted first; the PNG encoder ignores the quality 90 argument
        // because PNG is lossless.
        if (f.exists()) {
            f.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Logger.i("BitmapUtil", "已经保存");

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
