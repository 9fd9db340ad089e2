/*
 * Scans the device image store and runs face detection over images not yet recorded in photo
 * storage. The constructor starts the scan on a background task, and loadPhotos then builds the
 * list of images to check, newest first. It also marks stored ids that are missing from a
 * completed scan as deleted, and finally wakes every thread blocked in waitForLoad. detectFaces
 * works through that list in batches from detectIndex. Each face becomes a masked crop with an
 * icon, saved through addFacePhoto, while images with no usable face are saved together through
 * addPhotos at the end of the batch. A batch stops after 30 face records, or on a force stop when
 * the type is 1, and listeners hear start, progress and finish.
 */
package com.lemon.faceu.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.provider.MediaStore;

import face.detect.FaceDetector;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STRect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhotoManager {
    /**
     * Monitor for the loaded flag: loadPhotos sets the flag and notifies under it, and waitForLoad
     * checks and waits under it.
     */
    final Object loadLock = new Object();
    volatile boolean loaded = false;
    /**
     * Changed only inside synchronized(this) blocks in detectFaces, so at most one batch runs at a
     * time; isDetecting reads it without the lock.
     */
    boolean detecting = false;
    /**
     * Checked after each image, and only when detectType is 1; detectFaces resets it to false when
     * a batch starts and again when one ends.
     */
    boolean forceStop = false;
    FaceDetector faceDetector;
    int detectType;
    /**
     * allPhotos holds every scanned image that passed the path filter; photosToDetect holds those
     * whose id is not in existingIds, sorted by dateAdded descending.
     */
    List<PhotoInfo> allPhotos, photosToDetect;
    HashSet<Integer> existingIds;
    /**
     * Ids seen in the current scan, compared against existingIds to find stored photos that no
     * longer exist.
     */
    HashSet<Integer> foundIds;
    ContentResolver contentResolver;
    /**
     * Position in photosToDetect where the next batch starts; it only grows, by the number of
     * images each batch visits.
     */
    int detectIndex;
    List<DetectListener> listeners;
    static PhotoManager instance;

    public PhotoManager() {
        allPhotos = new ArrayList<PhotoInfo>();
        photosToDetect = new ArrayList<PhotoInfo>();
        existingIds = new HashSet<Integer>();
        foundIds = new HashSet<Integer>();
        listeners = new CopyOnWriteArrayList<>();
        // Stored ids are loaded before the scan task starts, so loadPhotos can compare every
        // scanned id against them.
        existingIds = AppContext.getInstance().getPhotoStorage().getPhotoIds();
        detectIndex = 0;

        // The scan runs on a background task, so the constructor returns before the lists are
        // filled; any code that reads them first calls waitForLoad.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                PhotoManager.this.loadPhotos(AppContext.getInstance().getContext());
            }
        }, "query all image");
    }

    /**
     * Creates the single instance lazily, re-checking inside the class lock so two first callers
     * build only one manager.
     */
    public static PhotoManager getInstance() {
        if (instance == null) {
            synchronized (PhotoManager.class) {
                if (null == instance) {
                    instance = new PhotoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Blocks until loadPhotos has finished. Because the flag is tested under loadLock, a notifyAll
     * that happens before this thread waits is not missed. An interrupt is logged and the method
     * returns, even if loading has not finished.
     */
    void waitForLoad() {
        synchronized (loadLock) {
            if (!loaded) {

                try {
                    loadLock.wait();

                } catch (InterruptedException e) {
                    Logger.e("PhotoManager", "interrupt when wait finish");
                }
            }
        }
    }

    /**
     * The contains check keeps a listener from being added twice. The copy-on-write list lets
     * notification loops keep going while listeners are added or removed.
     */
    public void addListener(DetectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DetectListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * With a null context nothing is scanned and loaded stays false.
     */
    public void loadPhotos(Context context) {

        if (context != null) {

            contentResolver = context.getContentResolver();

            Cursor cursor = null;
            boolean scanFailed = false;

            try {
                /**
                 * 查询相机相册
                 */
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        null,
                        null,
                        null);

                if (cursor != null) {

                    while (cursor.moveToNext()) {

                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        // The orientation column is read as a string and parsed, with 0 passed to
                        // StringUtils.parseInt as the second argument.
                        int orientation = StringUtils.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)), 0);

                        // Images under the app's data path are skipped unless they are also under
                        // the saved-photo directory. For example, a path inside appDataPath but
                        // outside SAVED_PHOTO_DIR is skipped.
                        if (path != null && (!path.contains(PathConfig.appDataPath) || path.contains(PathConfig.SAVED_PHOTO_DIR))) {

                            PhotoInfo photoInfo = new PhotoInfo();
                            photoInfo.setId(id);
                            photoInfo.setDateAdded(dateAdded);
                            photoInfo.setFilePath(path);
                            photoInfo.setOrientation(orientation);

                            allPhotos.add(photoInfo);
                            foundIds.add(id);
                        }
                    }

                }


            } catch (Exception e) {

                e.printStackTrace();
                // Marks the scan as partial, so ids missing from it are not treated as deleted
                // below.
                scanFailed = true;

            } finally {

                // 如果cursor没有关闭，释放资源
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Only images whose id is not already stored are queued for detection.
            for (PhotoInfo photoInfo: allPhotos) {
                if (!existingIds.contains(photoInfo.getId())) {
                    photosToDetect.add(photoInfo);
                }
            }
            Logger.i("PhotoManager", "need detect count:" + photosToDetect.size());

            // Sorts newest first. For example, dates 100, 300 and 200 become 300, 200, 100, so the
            // entry at detectIndex is always the newest image not yet processed.
            Collections.sort(photosToDetect, new Comparator<PhotoInfo>() {
                public int compareNewestFirst(PhotoInfo a, PhotoInfo b) {
                    return b.getDateAdded() > a.getDateAdded() ? 1 : (b.getDateAdded() == a.getDateAdded() ? 0 : -1);
                }

                @Override
                public int compare(PhotoInfo lhs, PhotoInfo rhs) {
                    return compareNewestFirst(lhs, rhs);
                }
            });

            // 删除不存在的图片
            List<Integer> needDeleteIds = new ArrayList<>();
            for (Integer id: existingIds) {
                if (!foundIds.contains(id)) {
                    needDeleteIds.add(id);
                }
            }
            if (needDeleteIds.size() > 0 && !scanFailed) {

                Logger.i("PhotoManager", "need delete photo count:" + needDeleteIds.size());
                // Any id that was stored but not found in a scan that completed is deleted, so an
                // empty query also removes every stored photo.
                AppContext.getInstance().getPhotoStorage().markPhotosDeleted(needDeleteIds);
            }

            // Runs whether or not the query failed, so waiting threads are always released once a
            // non-null context has been handled.
            synchronized (loadLock) {
                loaded = true;
                loadLock.notifyAll();
            }
        }

    }

    /**
     * Runs on a background task after the scan finishes. If nothing is queued, listeners get
     * finish at once. Otherwise a type 0 batch starts only when the next queued image is newer
     * than the newest stored date. For example, a stored latest date of 1000 and a queued image at
     * 1200 starts a batch.
     */
    public void init() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                PhotoManager.this.waitForLoad();

                if (!PhotoManager.this.detecting) {

                    if (photosToDetect == null || photosToDetect.size() == 0) {
                        Logger.i("PhotoManager", "nothing need to detect");
                        for (DetectListener listener: listeners) {
                            if (listener != null) {
                                listener.finish();
                            }
                        }

                    } else {

                        if (detectIndex < photosToDetect.size()) {

                            long latestDate = AppContext.getInstance().getPhotoStorage().getLatestDateAdded();
                            if (photosToDetect.get(detectIndex).getDateAdded() > latestDate) {
                                Logger.i("PhotoManager", "new photo add in album, try detect");
                                PhotoManager.this.detectFaces(0);
                            }
                        }
                    }
                }
            }
        }, "init photo");
    }

    public void detectFaces(int detectType) {
        // The lists are read only after the scan finishes. The early returns that follow notify no
        // listener.
        waitForLoad();

        if (photosToDetect == null || photosToDetect.size() == 0) {

            Logger.i("PhotoManager", "nothing need to detect");
            return;
        }

        if (detectIndex >= photosToDetect.size()) {
            Logger.i("PhotoManager", "all photo is detect");
            return;
        }

        // The detecting flag is checked and set under a lock, so only one thread runs a batch at
        // a time.
        synchronized (this) {
            if (detecting) {
                return;
            }
            forceStop = false;
            detecting = true;
        }
        // Type 1 is the only type whose batches setForceStop can end early.
        this.detectType = detectType;
        for (DetectListener listener: listeners) {
            if (listener != null) {
                listener.onDetectStart();
            }
        }

        Logger.i("PhotoManager", "try update index:%d,detect type:%s", detectIndex, this.detectType);
        // A fresh detector is created for each batch and released after the loop.
        if (faceDetector == null) {
            faceDetector = new FaceDetector();
            faceDetector.initialize(65600);
        }
        List<EffectInfo> notFacePhotos = new ArrayList<>();

        // Counts every image visited, including the one after which the loop breaks, so
        // detectIndex moves past it.
        int curProcessIndex = 0;
        int facePhotoCount = 0;
        for (int i = detectIndex; i < photosToDetect.size(); i += 1) {
            curProcessIndex += 1;
            PhotoInfo photoInfo = photosToDetect.get(i);

            // The 640 bitmap is used for detection and for the face coordinates. A null bitmap,
            // one with no config, or one that is not ARGB_8888 is recorded as having no face.
            Bitmap bmp = BitmapUtil.loadScaledBitmap(photoInfo.getFilePath(), 640, true);

            if (bmp == null || bmp.getConfig() == null || !bmp.getConfig().equals(Bitmap.Config.ARGB_8888)) {

                EffectInfo effectInfo = new EffectInfo();
                effectInfo.setId(photoInfo.getId());
                effectInfo.setHaveFace(0);
                effectInfo.setIsDelete(0);
                notFacePhotos.add(effectInfo);
                Logger.i("PhotoManager", "bitmap is illegal");
                continue;
            }

            // Rotating by the media-store orientation makes the detector see the image upright.
            bmp = rotateBitmap(bmp, photoInfo.getOrientation());

            STMobile106[] result = faceDetector.detect(bmp);

            if (result == null) {

                EffectInfo effectInfo = new EffectInfo();
                effectInfo.setId(photoInfo.getId());
                effectInfo.setHaveFace(0);
                effectInfo.setIsDelete(0);
                notFacePhotos.add(effectInfo);
                Logger.i("PhotoManager", "detect face error");
                continue;

            } else {

                if (result.length > 0) {

                    /**
                     * 加载 720 分辨率的原始图， 作为标签icon的来源
                     */
                    Bitmap originBitmap = BitmapUtil.loadScaledBitmap(photoInfo.getFilePath(), 720, true);
                    if (originBitmap == null) {
                        EffectInfo effectInfo = new EffectInfo();
                        effectInfo.setId(photoInfo.getId());
                        effectInfo.setHaveFace(0);
                        effectInfo.setIsDelete(0);
                        notFacePhotos.add(effectInfo);
                        Logger.i("PhotoManager", "bitmap is illegal");
                        continue;
                    }
                    originBitmap = rotateBitmap(originBitmap, photoInfo.getOrientation());
                    // Each face gives its own record. One image can yield both face records and
                    // no-face records, for example when one of its faces is too small.
                    for (int j = 0; j < result.length; j += 1) {
                        EffectInfo effectInfo = buildFaceResult(photoInfo.getId(), photoInfo.getDateAdded(), bmp, originBitmap, result[j]);

                        if (effectInfo != null) {
                            facePhotoCount += 1;
                            AppContext.getInstance().getPhotoStorage().addFacePhoto(effectInfo);
                        } else {

                            EffectInfo info = new EffectInfo();
                            info.setId(photoInfo.getId());
                            info.setHaveFace(0);
                            info.setIsDelete(0);
                            notFacePhotos.add(info);
                        }
                    }

                } else {

                    EffectInfo effectInfo = new EffectInfo();
                    effectInfo.setId(photoInfo.getId());
                    effectInfo.setHaveFace(0);
                    effectInfo.setIsDelete(0);
                    notFacePhotos.add(effectInfo);
                }
            }

            // The check comes after the whole image is processed, so a stop never leaves an image
            // half done.
            if (this.detectType == 1 && forceStop) {

                Logger.i("PhotoManager", "force stop detect");
                break;
            }
            // Counts face records, not images. For example, 29 records followed by an image with
            // three faces gives 32, and then the loop stops.
            if (facePhotoCount >= 30) {

                Logger.i("PhotoManager", "detect photo finish when facePhotoCount large than %d", facePhotoCount);
                break;
            }
        }

        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }

        detectIndex += curProcessIndex;
        // Images without a usable face are written in one call after the loop.
        AppContext.getInstance().getPhotoStorage().addPhotos(notFacePhotos);
        if (forceStop) {
            forceStop = false;
        }
        // detecting is cleared before listeners are told of progress, so a listener can start the
        // next batch from onDetectProgress.
        synchronized (this) {
            detecting = false;
        }

        for (DetectListener listener: listeners) {
            if (listener != null) {
                listener.onDetectProgress();
            }
        }

        // finish is sent only once the whole queue has been visited, not after a batch stopped
        // early.
        if (detectIndex >= photosToDetect.size()) {
            for (DetectListener listener: listeners) {
                if (listener != null) {
                    listener.finish();
                }
            }
        }

    }

    public boolean isDetecting() {
        return detecting;
    }

    /**
     * Has effect only during a type 1 batch; a value set before a batch starts is reset to false
     * by detectFaces.
     */
    public void setForceStop(boolean force) {
        forceStop = force;
    }

    public int getDetectType() {
        return detectType;
    }

    /**
     * Crops the face with a 30% margin, using coordinates from the 640 bitmap. It maps the crop
     * onto the 720 bitmap by ratios and makes the landmarks relative to the crop. It then saves a
     * JPEG icon and an alpha-masked PNG. It returns null for a tiny face, an out-of-range crop or
     * a failed save.
     */
    EffectInfo buildFaceResult(int photoId, long saveTime, Bitmap orgBitmap, Bitmap color720Bitmap, STMobile106 stMobile106) {

        EffectInfo effectInfo = new EffectInfo();
        effectInfo.setId(photoId);
        effectInfo.setSaveTime(saveTime);
        effectInfo.setHaveFace(1);
        effectInfo.setIsDelete(0);

        // Each path calls currentTimeMillis on its own, so the two timestamps can differ.
        String resultImagePath = PathConfig.thumbPhotoPath + "/" + System.currentTimeMillis() + "_" + photoId;
        String iconPath = PathConfig.thumbPhotoPath + "/" + "icon_" + System.currentTimeMillis() + "_" + photoId;

        int width = orgBitmap.getWidth();
        int height = orgBitmap.getHeight();

        STRect faceRect = stMobile106.getRect();
        int faceWidth = Math.abs(faceRect.right - faceRect.left);
        int faceHeight = Math.abs(faceRect.top - faceRect.bottom);
        // A face is rejected only when both sides are under 40. For example, 30 by 50 passes.
        if (faceWidth < 40 && faceHeight < 40) {
            Logger.i("PhotoManager", "detect face region is too small");
            return null;
        }

        PointF leftTop = new PointF(faceRect.left, faceRect.top);
        // Example on a 640x480 bitmap: a face at left 100, top 80, size 200x100 gives margins 60
        // and 30. The corner becomes (40,50) and the crop 320x160, since 40+200+120 is within 640
        // and 50+100+60 is within 480.
        int horDiff = (int) (faceWidth * 0.3f);
        int verDiff = (int) (faceHeight * 0.3f);
        float x = leftTop.x - horDiff;
        float y = leftTop.y - verDiff;
        // Clamping keeps the corner inside the bitmap. The crop size still adds both margins
        // unless it would pass the right or bottom edge.
        x = x < 0 ? 0 : x;
        y = y < 0 ? 0 : y;
        leftTop.set(x, y);

        float newBitmapWidth;
        float newBitmapHeight;
        // A crop that would pass the right edge is cut off there. For example, a corner x of 500
        // in a 640-wide bitmap gives a width of 140.
        if (leftTop.x + faceWidth + horDiff * 2 > width) {
            newBitmapWidth = width - leftTop.x;
        } else {
            newBitmapWidth = faceWidth + horDiff * 2;
        }
        if (leftTop.y + faceHeight + verDiff * 2 > height) {
            newBitmapHeight = height - leftTop.y;
        } else {
            newBitmapHeight = faceHeight + verDiff * 2;
        }

        // These checks keep the crop inside the source, which Bitmap.createBitmap requires or it
        // throws.
        if (leftTop.x < 0 || leftTop.x > width) {
            Logger.e("PhotoManager", "scale bitmap error: point_x is out of bitmap");
            return null;
        }

        if (leftTop.y < 0 || leftTop.y > height) {
            Logger.e("PhotoManager", "scale bitmap error: point_y is out of bitmap");
            return null;
        }

        if (newBitmapWidth <= 0 || newBitmapWidth > width) {
            Logger.e("PhotoManager", "scale bitmap error: new bitmap width is out of range");
            return null;
        }

        if (newBitmapHeight <= 0 || newBitmapHeight > height) {
            Logger.e("PhotoManager", "scale bitmap error: new bitmap height is out of range");
            return null;
        }

        if (leftTop.x + newBitmapWidth < 0 || leftTop.x + newBitmapWidth > width) {
            Logger.e("PhotoManager", "scale bitmap error: bitmap width is out of origin bitmap range");
            return null;
        }

        if (leftTop.y + newBitmapHeight < 0 || leftTop.y + newBitmapHeight > height) {
            Logger.e("PhotoManager", "scale bitmap error: bitmap height is out of origin bitmap range");
            return null;
        }

        // 方便后面取color720Bitmap的部分区域
        PointF scale = new PointF(leftTop.x / width, leftTop.y / height);

        int height720 = color720Bitmap.getHeight();
        int width720 = color720Bitmap.getWidth();

        Bitmap newBitmap = Bitmap.createBitmap(color720Bitmap,
                (int) (scale.x * width720),
                (int) (scale.y * height720),
                (int) (newBitmapWidth / width * width720),
                (int) (newBitmapHeight / height * height720));

        // Landmarks are rescaled to 0–1 within the crop. For example, point (200,130) with corner
        // (40,50) and crop 320x160 becomes (0.5,0.5). Points outside the crop give values outside
        // 0–1.
        PointF[] newPoints = new PointF[stMobile106.getPoints_array().length];
        for (int i = 0; i < stMobile106.getPoints_array().length; i += 1) {
            newPoints[i] = new PointF((stMobile106.getPoints_array()[i].x - leftTop.x) / newBitmapWidth,
                    (stMobile106.getPoints_array()[i].y - leftTop.y) / newBitmapHeight);
        }

        // The icon comes from the unmasked crop; only the result image gets the alpha mask.
        Bitmap icon = BitmapUtil.scaleToFit(newBitmap, 150);
        Bitmap newResultBitmap = maskBitmap(newBitmap, newPoints);

        boolean byOk = BitmapUtil.saveAsFormat(Bitmap.CompressFormat.JPEG, icon, new File(iconPath));
        // PNG keeps the mask's alpha channel. The result is saved only if the icon saved first.
        boolean bResult = byOk && BitmapUtil.saveAsFormat(Bitmap.CompressFormat.PNG, newResultBitmap, new File(resultImagePath));

        if (byOk && bResult) {
            effectInfo.setFilePath(resultImagePath);
            effectInfo.setFileIconPath(iconPath);
            effectInfo.setPoints(newPoints);
            return effectInfo;
        } else {
            return null;
        }
    }

    /**
     * Uses 255 minus each feather-mask value as the pixel's alpha, keeping the RGB values. A mask
     * value of 255 makes the pixel fully transparent, and 0 makes it opaque.
     */
    Bitmap maskBitmap(Bitmap bitmap, PointF[] point_array) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        AlphaMask alphaMask = new AlphaMask(width, height, point_array);

        int[][] pixelAlpha = alphaMask.buildFeatherMask();

        // Pixels are stored row by row, so row i, column j sits at i*width+j, matching
        // pixelAlpha[i][j].
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int alpha;
        int red;
        int green;
        int blue;

        Bitmap newBitmap;
        for (int i = 0; i < height; i += 1) {
            for (int j = 0; j < width; j += 1) {
                alpha = pixelAlpha[i][j];
                alpha = 0xFF - alpha;
                red = pixels[i * width + j];
                red = Color.red(red);
                green = Color.green(pixels[i * width + j]);
                blue = Color.blue(pixels[i * width + j]);

                pixels[i * width + j] = Color.argb(alpha, red, green, blue);
            }
        }

        // Builds a new bitmap from the edited array; the input bitmap's pixels are not changed.
        newBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

        return newBitmap;
    }

    /**
     * Called on the thread that runs init or detectFaces. onDetectStart fires when a batch begins
     * and onDetectProgress after each batch. finish fires when the queue is used up, or when init
     * finds nothing to detect.
     */
    public interface DetectListener {
        public void onDetectStart();
        public void onDetectProgress();
        public void finish();
    }

    /**
     * Returns the same object for 0. Otherwise it returns a filtered rotated copy, so a 640x480
     * bitmap turned 90 becomes 480x640. If creating the copy throws, the original is returned
     * unrotated.
     */
    public Bitmap rotateBitmap(Bitmap origin, int rotate) {

        if (rotate == 0) {
            return origin;
        }

        Matrix matrix = new Matrix();
        int width = origin.getWidth();
        int height = origin.getHeight();
        matrix.setRotate(rotate);

        Bitmap newBM = origin;

        try {
            newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        } catch (Exception ignore) {
        }

        return newBM;
    }

}
