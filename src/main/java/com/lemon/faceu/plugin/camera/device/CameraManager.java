/*
 * Wraps the legacy android.hardware.Camera API in a process-wide singleton that opens, configures
 * and releases one camera at a time. open and toggle run on the caller's thread. They record the
 * request (facing, view size, frame-rate cap, screen rotation) in fields, set state to OPENING and
 * post a message to a private "init-camera" HandlerThread. There MessageHandler calls initCamera,
 * which opens the device and chooses orientation, frame rate, preview size, picture size, zoom
 * range and focus mode, then installs the camera and reports an OpenResult on the main looper. The
 * camera field is accessed under cameraLock, while state is volatile so that release() from
 * another thread can make an in-flight open discard its camera.
 */
package com.lemon.faceu.plugin.camera.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.CameraSettings;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.openglfilter.common.FilterManager;
import com.lemon.faceu.plugin.camera.misc.PreviewParams;
import com.lemon.faceu.plugin.camera.util.CameraUtils;
import com.lemon.faceu.sdk.g.BuildInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.Reporter;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * 0 after flash is switched off, 1 when the device's FLASH_MODE_AUTO was applied, 2 when auto
     * flash was requested but is carried out by lighting the torch for each touch autofocus and
     * switching it off again in autoFocusCallback.
     */
    int flashMode;
    boolean frontFace;
    /**
     * autoFocusAt and setMeteringArea return early while this is false; open, the focus callback
     * and a failed focus attempt all set it to true.
     */
    boolean focusReady;
    /**
     * Surface.ROTATION_* constant captured in open or toggle on the caller's thread and turned
     * into degrees by computeDisplayRotation on the handler thread.
     */
    private int displayRotation;
    /**
     * Degrees between sensor output and screen; 90 or 270 makes configurePreviewSize swap width
     * and height, and calculateFocusArea mirror one axis.
     */
    int displayOrientation;
    Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Preview size in screen orientation (width and height swapped for 90 or 270), set only when
     * configurePreviewSize reaches setPreviewSize; the getters and calculateFocusArea read it.
     */
    Point previewSize;
    int viewWidth, viewHeight;
    Camera camera;
    int maxFrameRate;
    /**
     * Zoom ratios in hundredths as the Camera API reports them (100 is 1x), sorted ascending, or
     * null when the opened camera has no zoom support.
     */
    List<Integer> zoomRatios;
    /**
     * Accumulated zoom in the same hundredths units, multiplied by each setZoom factor and clamped
     * to the first and last entries of zoomRatios.
     */
    float zoomValue;
    /**
     * True only when configurePictureSize found a picture size matching the preview's aspect ratio
     * and set JPEG quality 95.
     */
    boolean highQualityPicture;
    private Handler handler;

    /**
     * UNOPEN goes to OPENING in open or toggle, OPENING goes to OPENED when the handler thread
     * installs a camera, and any state returns to UNOPEN on release or a failed open.
     */
    enum CameraState {
        UNOPEN,
        OPENING,
        OPENED
    }

    /**
     * Holder idiom: the JVM initializes this class, and so creates the single instance, on the
     * first getInstance call, and class initialization makes that creation thread-safe.
     */
    static class InstanceHolder {
        final static CameraManager instance = new CameraManager();
    }

    public static CameraManager getInstance() {
        return InstanceHolder.instance;
    }

    private CameraManager() {
        zoomRatios = null;
        zoomValue = 100f;
        flashMode = 0;
        // Runs when a focus started by autoFocusAt completes, successful or not; it re-enables
        // focus requests and, in flashMode 2, turns off the torch that autoFocusAt lit.
        autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                focusReady = true;
                if (2 == flashMode) {
                    switchLight(false);
                }
            }
        };
        highQualityPicture = false;
        // One long-lived thread serves every open, switch and focus message, so these camera
        // operations run in the order they were posted and never overlap each other.
        HandlerThread mHandlerThread = new HandlerThread("init-camera");
        mHandlerThread.start();
        handler = new MessageHandler(mHandlerThread.getLooper());
    }

    /**
     * Volatile because open, toggle and release write it on the caller's thread while
     * handleMessage reads and writes it on the handler thread.
     */
    private volatile CameraState state = CameraState.UNOPEN;

    /**
     * Starts an open only from UNOPEN; a null or finishing activity, or any other state, just logs
     * and returns without ever invoking the callback. The result arrives later on the main thread.
     */
    public void open(final Activity context, final boolean frontFace, PreviewParams params, final OpenCallback callback) {
        if (null == context || context.isFinishing()) {
            Logger.i(TAG, "can not do open: activity=%s", null == context ? "null" : context.isFinishing() ? "finish": "ok");
            return;
        }

        if (state != CameraState.UNOPEN) {
            Logger.i(TAG, "can not do open : state = %d", state.ordinal());
            return;
        }

        // Setting OPENING before posting makes a second open return early, and lets handleMessage
        // detect a release() that arrives before the camera is ready.
        state = CameraState.OPENING;
        focusReady = true;
        this.frontFace = frontFace;
        viewWidth = params.getWidth();
        viewHeight = params.getHeight();
        maxFrameRate = params.getMaxFrameRate();

        // Rotation is read here because it needs the activity's window manager, and the activity
        // is not passed on to the handler thread.
        displayRotation = context.getWindowManager().getDefaultDisplay().getRotation();
        Logger.i(TAG, "send msg to do open");
        handler.obtainMessage(MessageHandler.MSG_OPEN_CAMERA, callback).sendToTarget();
    }

    /**
     * Works only from OPENED: releases the current camera synchronously, flips frontFace and posts
     * MSG_SWITCH_CAMERA to reopen with the other facing, reusing the view size and frame-rate cap
     * from the last open.
     */
    public void toggle(Activity context, OpenCallback callback) {

        if (null == context || context.isFinishing()) {
            Logger.i(TAG, "can not do toggle: activity=%s", null == context ? "null" : context.isFinishing() ? "finish": "ok");
            return;
        }

        if (state != CameraState.OPENED) {
            Logger.i(TAG, "can not do toggle : state = %d", state.ordinal());
            return;
        }
        releaseCamera();

        state = CameraState.OPENING;

        frontFace = !frontFace;

        displayRotation = context.getWindowManager().getDefaultDisplay().getRotation();
        Logger.i(TAG, "send msg to do toggle");
        handler.obtainMessage(MessageHandler.MSG_SWITCH_CAMERA, callback).sendToTarget();
    }

    /**
     * Logs and reports a failed open and returns the permission check result; handleMessage treats
     * 0 as a denied CAMERA permission, matching the text built here.
     */
    private int reportOpenFailure() {
        int rst = CameraUtils.checkPermission(AppContext.getInstance().getContext(), Manifest.permission.CAMERA);
        String err = "open camera failed! and permission=" + ((rst == 0 ? "PERMISSION_DENIED" : "PERMISSION_GRANTED"));
        Logger.e(TAG, err);
        Reporter.report(err);
        CrashReport.postCatchedException(new Exception(err));
        return rst;
    }


    public boolean isCameraOpened() {
        synchronized (cameraLock) {
            return camera != null;
        }
    }

    /**
     * Returns null when no camera is installed or when reading the parameters throws, so every
     * caller must check for null.
     */
    public Camera.Parameters getParameters() {
        synchronized (cameraLock) {
            Camera.Parameters params = null;
            if (camera != null) {
                try {
                    params = camera.getParameters();
                } catch (Throwable e) {
                    Logger.e(TAG, "getParameters error :", e);
                }
            }
            return params;
        }
    }

    /**
     * Ignores a null argument, a missing camera and any failure from the device, logging only the
     * failure.
     */
    public void setParameters(Camera.Parameters params) {
        if (null == params) {
            return;
        }
        synchronized (cameraLock) {
            if (camera != null) {
                try {
                    camera.setParameters(params);
                } catch (Throwable ex) {
                    Logger.e(TAG, "setParameters error", ex);
                }
            }
        }

    }

    /**
     * ratio is a relative factor: zoomValue 100 with ratio 1.5 becomes 150, is clamped into the
     * ratio list's range, and the nearest index is applied only if it differs from the current
     * zoom, which avoids redundant setParameters calls.
     */
    public void setZoom(float ratio) {
        if (null == zoomRatios || null == camera) {
            return;
        }
        zoomValue *= ratio;
        try {
            if (zoomValue < zoomRatios.get(0)) {
                zoomValue = zoomRatios.get(0);
            }
            if (zoomValue > zoomRatios.get(zoomRatios.size() - 1)) {
                zoomValue = zoomRatios.get(zoomRatios.size() - 1);
            }

            Camera.Parameters params = getParameters();
            if (params != null) {
                int index = findClosestZoomIndex((int)zoomValue);
                if (params.getZoom() != index) {
                    params.setZoom(index);
                    setParameters(params);
                }
            } else {
                Logger.e(TAG, "setZoom failed for getParameters null");
            }

        } catch (Exception ex) {
            Logger.e(TAG, "setZoom failed, " + ex.getMessage());
        }
    }

    /**
     * Binary search over the sorted ratios that narrows l and r until they are adjacent around
     * ratio, then returns the nearer one, preferring l on a tie. For [100, 120, 150, 200] and 160:
     * mid 1 gives l=1, mid 2 gives l=2, leaving l=2 and r=3; |160-150|=10 beats |160-200|=40, so
     * 2. A one-entry list returns 0.
     */
    int findClosestZoomIndex(int ratio) {

        int l = 0, r = zoomRatios.size() - 1;
        while(r - l > 1) {
            int mid = (l + r) / 2;
            if (ratio > zoomRatios.get(mid)) {
                l = mid;
            } else {
                r = mid;
            }
        }
        if (Math.abs(ratio - zoomRatios.get(l)) > Math.abs(ratio - zoomRatios.get(r))) {
            return r;
        } else {
            return l;
        }
    }

    /**
     * Tries the configured camera id first, then the default Camera.open(). A camera that opens
     * but fails checkCamera is released here and returned as null.
     */
    Camera openCamera(boolean frontFace) {
        Logger.i(TAG, "useFrontFace: " + frontFace + ", tid: " + Thread.currentThread().getId());

        Camera camera = null;
        camera = openCameraByApi(frontFace);
        // The configured id gets up to two attempts in openCameraByApi; only if both fail is
        // Camera.open() tried, which opens the first back-facing camera whatever frontFace says.
        if (null == camera) {
            try {
                camera = Camera.open();
            } catch (Exception ex) {
                Logger.e(TAG, "openCameraFailed, " + ex.getMessage());
                BuglyLog.e(TAG, "openCameraFailed", ex);
            }
        }
        if (camera != null  && 0 == CameraUtils.checkCamera(camera)) {
            //打开成功但检查不通过的摄像头也作为打开失败处理
            camera.release();
            camera = null;
        }
        return camera;
    }

    /**
     * Returns null at once when CameraSettings reports no cameras; otherwise calls Camera.open
     * with the configured front or back id at most twice, stopping at the first success and
     * logging each failure.
     */
    Camera openCameraByApi(boolean frontFace) {
        Camera camera = null;

        int num = CameraSettings.instance.getCameraCount();
        if (num <= 0) {
            Logger.i(TAG, "CameraNum is 0");
            return null;
        }
        int retryCnt = 0;
        while (retryCnt < 2) {
            try {
                if (true == frontFace) {
                    camera = Camera.open(CameraSettings.instance.getFrontCameraId());
                } else {
                    camera = Camera.open(CameraSettings.instance.getBackCameraId());
                }
                break;
            } catch (Exception ex) {
                Logger.e(TAG, "openCamera by high api level failed, " + ex.getMessage());
                BuglyLog.e(TAG, "openCamera by high api level failed", ex);
            }
            ++retryCnt;
        }
        return camera;
    }

    /**
     * An enabled server-provided fps for the current facing is applied as is; otherwise the
     * highest supported rate not above maxFrameRate wins, e.g. supported [15, 24, 30] with
     * maxFrameRate 25 gives 24. With no qualifying rate the camera default stays, and failures are
     * only logged, so an open never fails here.
     */
    void configureFrameRate(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        int rate = -1;
        if (frontFace && ServerDeviceInfo.cameraInfo.frontCameraInfo.enable) {
            rate = ServerDeviceInfo.cameraInfo.frontCameraInfo.fps;
        } else if (!frontFace && ServerDeviceInfo.cameraInfo.backCameraInfo.enable) {
            rate = ServerDeviceInfo.cameraInfo.backCameraInfo.fps;
        } else {
            List<Integer> rates = params.getSupportedPreviewFrameRates();
            if (null == rates || 0 == rates.size()) {
                Logger.e(TAG, "getSupportedPrviewFrameRates failed");
                return;
            }

            for (Integer iRate : rates) {
                Logger.d(TAG, "supportPriviewFrameRate, rate: " + iRate);
                if (iRate <= maxFrameRate && (-1 == rate || iRate > rate )) {
                    rate = iRate;
                }
            }
        }

        if (-1 == rate) {
            Logger.e(TAG, "can't find fit rate, use camera default value");
            return ;
        }

        try {
            Logger.i(TAG, "setPreviewFrameRate, fitRate: " + rate);
            params.setPreviewFrameRate(rate);
            camera.setParameters(params);
        } catch (Exception ex) {
            Logger.e(TAG, "setPreviewFrameRate failed, " + ex.getMessage());
        }
    }

    /**
     * Chooses a preview size, stores its screen-oriented form in previewSize, picks a picture size
     * and applies both in one setParameters call. Returns false when the supported size list is
     * empty or applying throws; initCamera then releases the camera.
     */
    boolean configurePreviewSize(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        Point preSize = null;
        if (frontFace && ServerDeviceInfo.cameraInfo.frontCameraInfo.enable) {
            preSize = new Point(ServerDeviceInfo.cameraInfo.frontCameraInfo.preWidth, ServerDeviceInfo.cameraInfo.frontCameraInfo.preHeight);
        } else if (!frontFace && ServerDeviceInfo.cameraInfo.backCameraInfo.enable) {
            preSize = new Point(ServerDeviceInfo.cameraInfo.backCameraInfo.preWidth, ServerDeviceInfo.cameraInfo.backCameraInfo.preHeight);
        } else {
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (null == sizes || 0 == sizes.size()) {
                Logger.e(TAG, "getSupportedPrviewSizes failed");
                return false;
            }

            int maxDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int height = size.height;
                int width = size.width;

                // Supported sizes come in sensor orientation; for 90 or 270 they are swapped so
                // they can be compared with the view's width and height.
                if (displayOrientation == 90 ||
                        displayOrientation == 270) {
                    width = size.height;
                    height = size.width;
                }

                Logger.i(TAG, "supportPreview, width: %d, height: %d", width, height);
                AppContext.getInstance().getFileLogger().i("supportPreview, width: %d, height: %d", width, height);
                // Sizes with a larger area than the view are skipped, so the chosen preview never
                // exceeds what it is shown in.
                if (width * height > viewHeight * viewWidth) {
                    continue;
                }

                // Lower is better, and maxDiff holds the lowest score so far. For a view of
                // 1080x1920 and a swapped size of 720x1280 the aspect ratios match, so the score
                // is 640 + 360 = 1000.
                int diff = computeSizeDiff(height, width, viewHeight, viewWidth);
                Logger.d(TAG, "diff: " + diff);
                if (null == preSize || diff < maxDiff) {
                    // Keeps the unswapped sensor-oriented size, which is what setPreviewSize
                    // expects.
                    preSize = new Point(size.width, size.height);
                    maxDiff = diff;
                }
            }

            // No size fits within the view area, so the list is sorted in place by area and the
            // median is taken, e.g. index 2 of five sizes.
            if (null == preSize) {

                Collections.sort(sizes, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareSizes((Camera.Size)o1, (Camera.Size)o2);
                    }

                    public int compareSizes(Camera.Size a, Camera.Size b) {
                        return a.width * a.height - b.width * b.height;
                    }
                });
                Camera.Size size = sizes.get(sizes.size() / 2);
                preSize = new Point(size.width , size.height);
            }

        }

        boolean bRet = true;
        try {
            Logger.i(TAG, "setPreviewSize, width: %d, height: %d", preSize.x, preSize.y);
            AppContext.getInstance().getFileLogger().i("setPreviewSize, width: %d, height: %d", preSize.x, preSize.y);
            params.setPreviewSize(preSize.x, preSize.y);
            // previewSize is kept in screen orientation, the reverse of the swap done during
            // selection.
            if (displayOrientation == 90 ||
                    displayOrientation == 270) {
                previewSize = new Point(preSize.y, preSize.x);
            } else {
                previewSize = new Point(preSize.x, preSize.y);
            }


            // The picture size is chosen from the sensor-oriented preview size and goes to the
            // device in the same setParameters call below.
            configurePictureSize(params, preSize);

            camera.setParameters(params);
        } catch (Exception ex) {
            Logger.e(TAG, "setPreviewSize failed, " + ex.getMessage());
            bRet = false;
        }

        return bRet;
    }

    /**
     * Looks for a picture size with exactly the preview's aspect ratio, at most 1920 on its long
     * side and at least the preview size in both dimensions, preferring the widest. Ratios are
     * compared as floats with !=, so 1920x1080 matches a 1280x720 preview because both divide to
     * the same 16:9 float. Without a match the picture size is left unchanged.
     */
    void configurePictureSize(Camera.Parameters params, Point pVideoSize) {
        float videoRatio = (float) pVideoSize.x / pVideoSize.y;

        List<Camera.Size> sizeList = params.getSupportedPictureSizes();

        // 记录与预览比例不同的size
        List<Camera.Size> sScaleBiggerSize = new ArrayList<>();
        // 照片长边的上限
        int wMaxSize = 1920;
        Camera.Size pRatioEqualPicSize = null;
        for (Camera.Size size : sizeList) {
            Logger.i(TAG, "safeSetPictureSize support picture size: [%s, %s]", size.width, size.height);
            float picRatio = (float) size.width / size.height;
            if (Math.max(size.width, size.height) <= wMaxSize) {
                if (picRatio != videoRatio) {
                    sScaleBiggerSize.add(size);
                } else {
                    //收集等比例但是width值稍大的size
                    if (null == pRatioEqualPicSize) {
                        pRatioEqualPicSize = size;
                    } else if (size.width > pRatioEqualPicSize.width) {
                        pRatioEqualPicSize = size;
                    }
                }
            }
        }

        //等比例的size必须不小于预览尺寸
        Camera.Size pFinal = pRatioEqualPicSize;
        if (null != pFinal && (pFinal.width < pVideoSize.x || pFinal.height < pVideoSize.y)) {
            pFinal = null;
        }
        if (null != pFinal) {
            if (pFinal.width >= pVideoSize.x && pFinal.height >= pVideoSize.y) {
                Logger.i(TAG, "safeSetPicture previewSize: [%s, %s], matchSize: [%s, %s]", pVideoSize.x, pVideoSize.y, pFinal.width, pFinal.height);
                params.setPictureSize(pFinal.width, pFinal.height);
                params.setJpegQuality(95);
                highQualityPicture = true;
                return ;
            }
        }
        Logger.i(TAG, "safeSetPicture unsupport high quality~~");
        highQualityPicture = false;
    }

    /**
     * h and w belong to the candidate size, ih and iw to the view; the aspect term dominates,
     * since a ratio difference of just 0.01 already costs 10.
     */
    int computeSizeDiff(double h, double w, double ih, double iw) {
        return (int)(Math.abs(1000 * (h/w - ih/iw)) + Math.abs(h - ih)
                + Math.abs(w - iw));
    }

    /**
     * Subtracts the screen rotation from the sensor mounting angle, mod 360: a sensor at 270 with
     * ROTATION_0 gives 270, and a sensor at 90 with ROTATION_90 gives 0.
     */
    void computeDisplayRotation(int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int compensation = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0: compensation = 0; break;
            case Surface.ROTATION_90: compensation = 90; break;
            case Surface.ROTATION_180: compensation = 180; break;
            case Surface.ROTATION_270: compensation = 270; break;
            default:
                compensation = 0;
                break;
        }

        displayOrientation = (cameraInfo.orientation - compensation + 360) % 360;

        Logger.i(TAG, "cameraId: %d, roation: %d, aRotation: %d, dRotation: %s",
                cameraId, cameraInfo.orientation, displayRotation, displayOrientation);

        // Orientations of 0 or 180 are reported to statistics along with the device manufacturer
        // and model.
        if (displayOrientation == 0 || 180 == displayOrientation) {
            Map<String, String> map = new HashMap<>();
            map.put("device", Build.MANUFACTURER + " : " + Build.MODEL);
            StatisticsManager.peekInstance().reportTo("special_camera_rotation_device", map);
        }
    }

    /**
     * Captures raw screen coordinates and the view size on the caller's thread and hands them to
     * the handler thread as boxed Float, Float, Integer, Integer; the casts in handleMessage
     * depend on that order and those types.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void focusOnTouch(MotionEvent event, int width, int height) {
        Object[] obj = {event.getRawX(), event.getRawY(), width, height};
        handler.obtainMessage(MessageHandler.MSG_FOCUSONTOUCH, obj).sendToTarget();
    }

    /**
     * Skipped when no camera is open, while a focus is pending, or below API 14. Sets one metering
     * area of 450 units around the touch with the maximum weight 1000; when the device reports no
     * metering areas, the parameters are still applied unchanged.
     */
    void setMeteringArea(float rawX, float rawY, int width, int height) {
        if (!isCameraOpened()) {
            Logger.e(TAG, "camera not initialized");
            return;
        }

        if (!focusReady) {
            Logger.d(TAG, "autofocusing...");
            return;
        }

        if (BuildInfo.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.e(TAG, "api level below 14, can't use foucs area");
            return ;
        }
        Rect area = calculateFocusArea(rawX, rawY, displayOrientation, width, height, 1.5f);
        Camera.Parameters params;

        try {
            params = getParameters();
            if (params == null) {
                return;
            }
        } catch (Exception e) {
            Logger.e(TAG, "camera getParameters exception %s", e.getMessage());
            return;
        }

        if (params.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> areas = new ArrayList<>();
            areas.add(new Camera.Area(area, 1000));
            params.setMeteringAreas(areas);
        }


        try {
            setParameters(params);

            Logger.i(TAG, "start metering");
        } catch (Exception e) {
            Logger.e(TAG, "metering failed, " + e.getMessage());
            focusReady = true;
        }
    }

    /**
     * 调整参数，设置手动聚焦
     */
    void autoFocusAt(float rawX, float rawY, int width, int height) {
        // Uses a 300-unit focus box at the touch point, switches to FOCUS_MODE_AUTO where
        // supported and starts one autofocus; in flashMode 2 the torch is lit for this focus, and
        // autoFocusCallback switches it off.
        if (!isCameraOpened()) {
            Logger.e(TAG, "camera not initialized");
            return;
        }

        if (!focusReady) {
            Logger.d(TAG, "autofocusing...");
            return;
        }

        if (BuildInfo.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.e(TAG, "api level below 14, can't use foucs area");
            return ;
        }

        Rect area = calculateFocusArea(rawX, rawY, displayOrientation, width, height, 1.0f);

        calculateFocusArea(rawX, rawY, displayOrientation, width, height, 1.5f);

        Camera.Parameters params;

        try {
            params = getParameters();
            if (params == null) {
                return;
            }
        } catch (Exception e) {
            Logger.e(TAG, "camera getParameters exception %s", e.getMessage());
            return;
        }

        // Without FOCUS_MODE_AUTO support the parameters are still applied, and autoFocus is still
        // called in the current mode.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            if (params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(area, 1000));
                params.setFocusAreas(areas);
            }

            if (2 == flashMode) {
                params.setFlashMode("torch");
            }
        } else {
            Logger.e(TAG, "camera don't support auto focus");
        }

        try {
            // setParameters and autoFocus are issued under cameraLock so that release cannot clear
            // the camera between them.
            synchronized (cameraLock) {
                if (camera != null) {
                    camera.setParameters(params);
                    camera.autoFocus(autoFocusCallback);
                }
            }

            Logger.i(TAG, "start autoFocus");
        } catch (Exception e) {
            Logger.e(TAG, "autofocus failed, " + e.getMessage());
            focusReady = true;
        }
    }

    /**
     * Rect是按照当前预览分辨率规定屏幕左上角为[-1000, -1000], 右下角为[1000, 1000]，
     * 相机的camera坐标按顺时针旋转90度来考虑。预览分辨率和触点的像素坐标也按顺时针旋转90度来记,
     * @param x 触屏点x坐标
     * @param y 触屏点y坐标
     * @param rotation 相对于正常竖立时顺时针旋转角度
     * @param width 触屏视图宽度
     * @param height 触屏视图高度
     * @param coeff 框框放大倍数
     * @return focus area
     */
    Rect calculateFocusArea(float x, float y, int rotation, int width, int height, float coeff) {
        // Box side length in area units: 300 for coeff 1.0 and 450 for 1.5.
        int focusSize = Float.valueOf(300 * coeff).intValue();

        //相机采集帧分辨率
        int previewWidth = previewSize.x;
        int previewHeight = previewSize.y;

        int cropWidth;
        int cropHeight;
        int modX;
        int modY;

        //屏幕宽高比大于相机宽高比 则屏幕显示按高度显示，左右需要裁剪掉
        if (height * previewWidth > width * previewHeight) {
            cropWidth = (int) (previewHeight * 1.0 / height * width);
            modX = (previewWidth - cropWidth) / 2;
            modY = 0;
            cropHeight = previewHeight;
        } else {
            //屏幕上显示按宽度显示，上下需要裁剪
            cropHeight = (int) (previewWidth * 1.0 / width * height);
            modY = (previewHeight - cropHeight) / 2;
            modX = 0;
            cropWidth = previewWidth;
        }

        // The touch fraction is scaled to the cropped region, shifted by the crop offset and
        // mapped from preview pixels to -1000..1000. With previewSize 720x1280 and a 1080x1920
        // view the ratios match, so nothing is cropped, and a touch at (1080, 0) gives focusX 1000
        // and focusY -1000.
        int focusX = (int) ((cropWidth * (x / width) + modX) / previewWidth * 2000f - 1000f);
        int focusY = (int) ((modY + cropHeight * (y / height)) / previewHeight * 2000f - 1000f);

        //校正触点坐标，旋转90为初始前置摄像头采集数据方向
        if (90 == rotation) {
            // The two steps reduce to focusX = -focusX, a horizontal mirror; the 270 branch
            // likewise reduces to focusY = -focusY.
            focusX = focusX + 1000;
            focusX = 2000 - focusX - 1000;
        } else if (270 == rotation) {
            focusY = 2000 - (focusY + 1000) - 1000;
        } else {
            //其他方向对焦到中心
            focusX = 0;
            focusY = 0;
        }


        // bottom and right come from the already clamped top and left, so a box at the low edge
        // keeps its full size while one at the high edge is cut: focusY -1000 gives -1000..-700,
        // but focusY 1000 gives 850..1000.
        int top = clamp((focusY - focusSize / 2), -1000, 1000);
        int bottom = clamp(top + focusSize, -1000, 1000);
        int left = clamp((focusX - focusSize / 2), -1000, 1000);
        int right = clamp(left + focusSize, -1000, 1000);

        return new Rect(top, left, bottom, right);
    }

    int clamp(int v, int min, int max) {
        if (v > max) {
            return max;
        }
        if (v < min) {
            return min;
        }
        return v;
    }

    public boolean isFrontFace() {
        return frontFace;
    }

    /**
     * Does nothing without a camera. Turning on applies the device's FLASH_MODE_AUTO only below
     * Lollipop and when supported (flashMode 1); otherwise it only sets flashMode 2 and leaves the
     * device mode alone, leaving autoFocusAt to light the torch. Turning off sets FLASH_MODE_OFF
     * and flashMode 0.
     */
    public void setAutoFlash(boolean switchOn) {
        if (camera != null) {
            Logger.i(TAG, "switch auto flash: " + switchOn);

            try {
                Camera.Parameters params = getParameters();
                if (null == params) {
                    Logger.i(TAG, "can't set flash mode for getParameters null ");
                    return;
                }

                if (switchOn) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                            params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        flashMode = 1;
                    } else {
                        flashMode = 2;
                    }
                } else {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    flashMode = 0;
                }
                Logger.d(TAG, "flash mode: " + params.getFlashMode());

                setParameters(params);
            } catch (Exception ex) {
                Logger.e(TAG, "can't set flash mode");
            }
        }
    }

    /**
     * autoFocusCallback calls this with false after a torch-assisted focus; turning off applies
     * FLASH_MODE_OFF in flashMode 2 and FLASH_MODE_AUTO in any other mode.
     */
    public void switchLight(boolean switchOn) {
        if (camera != null) {
            try {
                Camera.Parameters params = getParameters();
                if (null == params) {
                    Logger.i(TAG, "can't switchLight for getParameters null ");
                    return;
                }

                if (switchOn) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    params.setFlashMode(2 == flashMode ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO);
                }

                setParameters(params);

            } catch (Exception ex) {
                Logger.e(TAG, "light up failed, " + ex.getMessage());

            }
        }
    }

    /**
     * Runs on the handler thread and returns a configured camera or null without storing it;
     * handleMessage decides whether to install it. displayOrientation must be set before
     * configurePreviewSize, because size selection swaps dimensions according to it.
     */
    Camera initCamera(boolean useFrontFace) {
        Logger.d(TAG, "initCamera");
        int cameraId = -1;
        BuglyLog.i(TAG,"open camera begin");
        Camera camera = openCamera(useFrontFace);
        BuglyLog.i(TAG,"open camera end ,and rst = " + (null == camera ? "fail" : "success"));
        if (null == camera) {
            Logger.e(TAG, "open camera failed");
            camera = null;
        } else {
            if (useFrontFace) {
                cameraId = CameraSettings.instance.getFrontCameraId();
            } else {
                cameraId = CameraSettings.instance.getBackCameraId();
            }

            FilterManager.getInstance().setFrontFace(useFrontFace);

            // An enabled server-side config for the current facing supplies the rotation directly;
            // otherwise it is computed from the camera's mounting angle and the screen rotation.
            if (useFrontFace && ServerDeviceInfo.cameraInfo.frontCameraInfo.enable) {
                displayOrientation = ServerDeviceInfo.cameraInfo.frontCameraInfo.preRotate;
            } else if (!useFrontFace && ServerDeviceInfo.cameraInfo.backCameraInfo.enable) {
                displayOrientation = ServerDeviceInfo.cameraInfo.backCameraInfo.preRotate;
            } else {
                computeDisplayRotation(cameraId);
            }


            Logger.i(TAG, "initCamera cameraId: " + cameraId + ", displayRotation: " + displayOrientation);
            try {
                configureFrameRate(camera);
                if (!configurePreviewSize(camera)) {
                    Logger.e(TAG, "safeSetPreviewSize failed");

                    camera.release();
                    camera = null;
                } else {
                    Camera.Parameters params = camera.getParameters();
                    // Zoom state is reset on every open, since a newly opened camera, such as one
                    // opened by toggle, may report a different list. The list is sorted because
                    // setZoom clamps to its ends and findClosestZoomIndex binary-searches it.
                    zoomRatios = null;
                    if (params.isZoomSupported()) {
                        zoomRatios = params.getZoomRatios();
                        Collections.sort(zoomRatios);
                        Logger.d(TAG, "ratios: " + zoomRatios);
                        zoomValue = 100f;
                    } else {
                        Logger.e(TAG, "camera don't support zoom");
                    }

                    // Continuous video focus is preferred, then continuous picture, then single
                    // auto focus; with none of these the camera's default mode stays.
                    List<String> foucsModes = params.getSupportedFocusModes();
                    if (foucsModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {    //video
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (foucsModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (foucsModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                    Logger.i(TAG, "focusMode: " + params.getFocusMode());

                    camera.setParameters(params);
                }
            } catch (Exception e) {
                // An exception releases the camera here, as does a false result from
                // configurePreviewSize.
                camera.release();
                camera = null;
                Logger.e(TAG, "setParametersError false, %s", e.getMessage());
            }
        }
        return camera;
    }

    /**
     * Stops preview, detaches the preview callback and releases the device under cameraLock. The
     * field is cleared even if one of these steps throws, so later calls see no camera; state is
     * left unchanged.
     */
    private void releaseCamera() {
        synchronized (cameraLock) {
            if (camera != null) {
                BuglyLog.i(TAG, "release camera begin");
                try {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                } catch (Exception e) {
                    Logger.e(TAG, "exception on releaseCamera, " + e.getMessage());
                    BuglyLog.e(TAG, "exception on releaseCamera", e);
                }
                BuglyLog.i(TAG, "release camera end");
            }
            camera = null;
        }
    }

    /**
     * Setting UNOPEN before releasing makes an open still running on the handler thread release
     * its new camera instead of installing it, and allows a new open.
     */
    public void release() {
        Logger.i(TAG, "call release by outside");
        state = CameraState.UNOPEN;
        releaseCamera();
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Valid only after a successful open, since previewSize is first set in configurePreviewSize.
     */
    public int getPreviewWidth() {
        return previewSize.x;
    }

    public int getPreviewHeight() {
        return previewSize.y;
    }

    public int getMaxFrameRate() {
        return maxFrameRate;
    }

    public boolean isPictureHighQuality() {
        return highQualityPicture;
    }


    /**
     * handleMessage sends SUCESS on success, ERROR_PERMISSION_DENIED when the permission check
     * returns 0, and ERROR_UNKNOW for other failures.
     */
    public enum OpenResult {
        SUCESS,
        ERROR_PERMISSION_DENIED,
        ERROR_UI_ONPUASE,
        ERROR_UNKNOW

    }

    /**
     * Guards the camera field and the calls made through it from the main and handler threads;
     * instance initializers run before the constructor body, so it exists before any method can
     * use it.
     */
    final private Object cameraLock = new Object();

    /**
     * buf must hold one preview frame at the configured size and format, as
     * setPreviewCallbackWithBuffer requires; frames reach callback through that buffer. Returns
     * silently when no camera is installed, and failures are only logged.
     */
    public void startPreview(byte[] buf, SurfaceTexture surfaceTexture,
                             Camera.PreviewCallback callback) {
        synchronized (cameraLock) {

            if (camera == null) {
                Logger.i(TAG, "startPreview fail for camera null");
                return;
            }

            Logger.i(TAG, "startPreview");
            try {
                camera.addCallbackBuffer(buf);

                camera.setPreviewTexture(surfaceTexture);
                camera.setPreviewCallbackWithBuffer(callback);

                camera.startPreview();
            } catch (Throwable t) {
                Logger.e(TAG, "startPreview fail", t);
            }

        }
    }

    /**
     * Exceptions from the camera propagate to the caller, unlike in startPreview.
     */
    public void startFaceDetection() {
        synchronized (cameraLock) {
            if (camera == null) {
                Logger.i(TAG, "startFaceDetection fail for camera null");
                return;
            }

            Logger.i(TAG, "startFaceDetection");
            camera.startFaceDetection();
        }
    }

    /**
     * Uses the picture size and JPEG quality chosen by configurePictureSize; exceptions from the
     * camera propagate to the caller.
     */
    public void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback,
                            Camera.PictureCallback jpegCallback) {
        synchronized (cameraLock) {
            if (camera == null) {
                Logger.i(TAG, "takePicture fail for camera null");
                return;
            }

            Logger.i(TAG, "takePicture");
            camera.takePicture(shutterCallback, rawCallback, jpegCallback);
        }
    }

    /**
     * Runs on the init-camera thread. MSG_SWITCH_CAMERA falls through into MSG_OPEN_CAMERA,
     * because toggle has already flipped frontFace and both cases just reopen with the current
     * facing.
     */
    class MessageHandler extends Handler {

        static final int MSG_OPEN_CAMERA = 1;
        static final int MSG_SWITCH_CAMERA = 2;
        static final int MSG_FOCUSONTOUCH = 3;
        public static final int MSG_AUTOFOCUS = 4;

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean doCallback = false;
            OpenResult result = null;
            Camera camera = null;

            switch (msg.what) {
                case MSG_SWITCH_CAMERA:
                    Logger.i(TAG, "rev msg MSG_SWITCH_CAMERA");
                case MSG_OPEN_CAMERA: {
                    Logger.i(TAG, "rev msg MSG_OPEN_CAMERA");
                    // Drops any camera still installed so the device is free before opening again.
                    releaseCamera();

                    camera = initCamera(frontFace);

                    if (camera != null) {
                        // Installs only while the state is still OPENING; a release() made in the
                        // meantime set UNOPEN, so the fresh camera is released and no callback is
                        // posted.
                        if (state == CameraState.OPENING) {
                            synchronized (cameraLock) {
                                CameraManager.this.camera = camera;
                            }
                            state = CameraState.OPENED;
                            result = OpenResult.SUCESS;
                            Logger.i(TAG, "open camera sucess :" + camera.toString());
                            doCallback = true;
                        } else {
                            Logger.i(TAG, "has open a new camera but should release because has called release method  by outside");
                            camera.release();
                            camera = null;
                            state = CameraState.UNOPEN;
                            result = OpenResult.ERROR_UNKNOW;
                        }

                    } else {
                        int retCode = reportOpenFailure();
                        if (retCode == 0) {
                            result = OpenResult.ERROR_PERMISSION_DENIED;
                        } else {
                            result = OpenResult.ERROR_UNKNOW;
                        }
                        // Failure returns to UNOPEN so a later open can retry.
                        state = CameraState.UNOPEN;
                        Logger.i(TAG, "open camera fail code = %d ", result.ordinal());
                        doCallback = true;
                    }

                    final Object callbackObj = msg.obj;
                    final OpenResult finalResult = result;
                    if (doCallback) {
                        // Posted to the main looper, so onResult always runs on the main thread; a
                        // null callback, or one that is not an OpenCallback, is skipped.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i(TAG, "notify open camera rst = %d ", finalResult.ordinal());
                                if (callbackObj != null && callbackObj instanceof OpenCallback) {
                                    ((OpenCallback)callbackObj).onResult(finalResult);
                                }
                            }
                        });
                    }
                }
                break;
                case MSG_FOCUSONTOUCH: {
                    Logger.i(TAG, "rev msg MSG_FOCUSONTOUCH");
                    // The array holds Float, Float, Integer, Integer in this order, as built by
                    // focusOnTouch.
                    Object[] obj = (Object[]) msg.obj;
                    float rawX = (float) obj[0];
                    float rawY = (float) obj[1];
                    int width = (int) obj[2];
                    int height = (int) obj[3];
                    autoFocusAt(rawX, rawY, width, height);
                    break;
                }
                // Expects the same four-element array, but only sets the metering area and does
                // not start a focus.
                case MSG_AUTOFOCUS: {
                    Logger.i(TAG, "rev msg MSG_AUTOFOCUS");
                    Object[] obj = (Object[]) msg.obj;
                    float rawX = (float) obj[0];
                    float rawY = (float) obj[1];
                    int width = (int) obj[2];
                    int height = (int) obj[3];
                    setMeteringArea(rawX, rawY, width, height);
                    break;
                }
            }
        }
    }

    /**
     * Called on the main thread with the outcome of open or toggle; never called when the activity
     * or state check rejects the request, or when a release arrives during the open.
     */
    public interface OpenCallback {
        void onResult(OpenResult rst);
    }
}
