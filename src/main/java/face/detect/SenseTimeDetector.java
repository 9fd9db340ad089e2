/*
 * Runs face, hand, segmentation, hair-mask and corner detection on a dedicated looper thread and
 * hands the latest results to callers. postFrame scales and rotates each camera frame into a
 * shared buffer and posts it to DetectHandler, which calls detectFrame on the detect thread.
 * detectFrame publishes its results into fields guarded by the class monitor and by separate
 * locks, then notifies the listener. fillFaceData later copies those results into a FaceData,
 * mapping points from the scaled buffer into surface coordinates. Frames are accepted only after
 * run has set up the native models and set ready, and are rejected while a detection is in
 * progress.
 */
package face.detect;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bytedance.cv.cvlibrary.HairParser;
import com.bytedance.cv.cvlibrary.InstantMatting;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.fupi.CornerInfo;
import com.lemon.faceu.fupi.CornersDetector;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.detector.IFaceDetector;
import com.lemon.faceu.openglfilter.detector.SegImage;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.sdk.utils.JniEntry;
import com.lemon.faceu.sdk.utils.JniEntryV2;
import com.lemon.faceu.sdk.utils.Logger;
import com.sensetime.stmobile.STHumanAction;
import com.sensetime.stmobile.model.STFaceExtraInfo;
import com.sensetime.stmobile.model.STMobile106;
import com.sensetime.stmobile.model.STPoint;
import com.sensetime.stmobile.model.STRect;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SenseTimeDetector implements IFaceDetector, Runnable {

    /**
     * Shared instance; getInstance creates it on the first call, which also starts the detect
     * thread.
     */
    private static SenseTimeDetector sInstance = null;

    /**
     * Monitor for the ready/initFailed handshake between run and waitUntilReady, and for the
     * accept-or-reject decision in postFrame.
     */
    final Object lock = new Object();

    Handler handler;
    IFaceDetector.Listener listener;
    Thread detectThread;
    FaceDetector senseTime;
    InstantMatting mattingModel;
    private CornersDetector cornersDetector;
    private CornerInfo cornerInfo;
    private boolean initFailed;
    private HairParser hairParser;
    private int bufferWidth;
    private int bufferHeight;
    private ByteBuffer rawBuffer;
    private ByteBuffer hairMask;
    private ByteBuffer hairMaskOut;
    /**
     * Frame geometry last passed to configureBuffers; the -1 values make the next frame reallocate
     * scaledBuffer.
     */
    int srcWidth = -1;
    int srcHeight = -1;
    int rotation = 0;
    boolean mirror = false;
    /**
     * Scaled and rotated RGBA frame of dstWidth x dstHeight at 4 bytes per pixel, reused for every
     * frame until the geometry changes.
     */
    ByteBuffer scaledBuffer;
    int dstWidth = -1;
    int dstHeight = -1;
    ByteBuffer hairBuffer;

    /**
     * Latest results, written by detectFrame and read by fillFaceData, both under the
     * SenseTimeDetector.class monitor.
     */
    STMobile106[] mobileFaces;
    STFaceExtraInfo faceExtraInfo;
    STRect[] handRects;
    SegImage latestImage;
    int segMode;
    /**
     * ready becomes true only after run has built the handler; detecting is true while detectFrame
     * runs, and postFrame rejects frames during that time.
     */
    boolean ready = false;
    boolean detecting = false;
    boolean threadStarted = false;
    boolean quitRequested = false;

    /**
     * Flags passed to every detect call; setDetectConfig replaces them as a whole.
     */
    int detectFlags = 61;
    /**
     * Read only by initialize in run, so changes made after the thread has started have no effect.
     */
    int senseTimeConfig = 752;
    boolean useMatting = false;
    boolean mattingEnabled = false;
    boolean hairEnabled = false;
    boolean cornersEnabled = false;

    int maxFaces = 0;
    int faceAction = 0;
    int handAction = 0;
    /**
     * Starts as the screen width and changes through setWindowSize; it is used only to scale face
     * rectangles.
     */
    int displayWidth = CommonUtils.getScreenWidth();

    /**
     * Hair mask size as bytes per row and rows; emptyHairBuffer of this size is handed out while
     * no mask exists.
     */
    private final int hairMaskWidth = 64;
    private final int hairMaskHeight = 112;
    private final Object hairLock = new Object();
    private final ByteBuffer emptyHairBuffer = ByteBuffer.allocateDirect(hairMaskWidth * hairMaskHeight);
    private final Object bufferLock = new Object();
    private final Object hairMaskLock = new Object();

    /**
     * Returns the cached instance, creating it (and starting its thread) on first use.
     */
    public static SenseTimeDetector getInstance() {
        if (sInstance != null)
            return sInstance;
        sInstance = new SenseTimeDetector();
        return sInstance;
    }

    /**
     * Construction starts the detect thread at once; the detector accepts frames only once run has
     * set ready.
     */
    public SenseTimeDetector() {
        init();

    }

    @Override
    public void setListener(IFaceDetector.Listener listener) {
        this.listener = listener;
    }

    /**
     * Throws if a handler already exists. quitRequested is cleared before the thread starts
     * because run reads it to decide whether to enter the looper.
     */
    private void init() {
        if (handler != null) {
            throw new RuntimeException("Face detector already initialized!");
        }

        mattingEnabled = true;

        if(!mattingEnabled) {
            senseTimeConfig |= 0x100;
        }

        threadStarted = true;
        quitRequested = false;
        detectThread = new Thread(this, "face_detect");
        detectThread.start();


    }

    @Override
    public void clearResults() {
        // Uses the same monitor that detectFrame publishes under and fillFaceData snapshots under,
        // so a clear does not interleave with a partial update.
        synchronized (SenseTimeDetector.class) {
            mobileFaces = null;
            faceExtraInfo = null;
            handRects = null;
        }
    }

    /**
     * Blocks until run sets either ready or initFailed; both paths call notifyAll on lock. An
     * interrupt is printed and the wait continues.
     */
    public void waitUntilReady() {
        synchronized (lock) {
            while (!ready && !initFailed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Invalidates the cached geometry so the next postFrame reallocates scaledBuffer, and removes
     * any queued frame message (what 0).
     */
    @Override
    public void reset() {
        srcHeight = -1;
        srcWidth = -1;
        scaledBuffer = null;
        dstWidth = -1;
        dstHeight = -1;

        if (handler != null) {
            handler.removeMessages(0);
        }
    }

    @Override
    public void setMaxFaceCount(final int maxFaces) {
        // A count of 0 becomes 1. Once the handler exists, the value is posted as message 2 so the
        // detect thread applies it between detections.
        int max = maxFaces != 0 ? maxFaces : 1;
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 2, max, 0));
        } else {
            this.maxFaces = max;
        }
    }

    @Override
    public void setDetectConfig(final int detectFlags, final boolean useMatting, final boolean hair, final boolean corners) {
        // Segmentation and hand results from the previous configuration are dropped under the
        // result monitor before the new flags take effect.
        synchronized (SenseTimeDetector.class) {
            latestImage = null;
            handRects = null;
            handAction = 0;
            faceAction = 0;
        }
        this.detectFlags = detectFlags;
        this.useMatting = useMatting;
        this.hairEnabled = hair;
        this.cornersEnabled = corners;
        // The extra bit is added only when the separate matting model is off but matting was
        // requested.
        if(!mattingEnabled && useMatting) {
            this.detectFlags |= 0x10000;
        }
    }

    /**
     * Recomputes the destination size only when width, height or rotation changes. For 90/270 the
     * dimensions are kept, otherwise swapped, then fitted to 320 on the long side or 240 on the
     * short side.
     */
    void configureBuffers(int width, int height, Rotation rotation, boolean mirror) {
        if (srcWidth != width || srcHeight != height || this.rotation != rotation.getDegrees()) {
            int w;
            int h;
            if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
                w = width;
                h = height;
            } else {
                w = height;
                h = width;
            }

            // E.g. 1280x720 at ROTATION_90: w/h is about 1.78, which exceeds 1.33, so dstHeight =
            // 320 and dstWidth = 320*720/1280 = 180. At ROTATION_0: w/h = 0.5625, so dstWidth =
            // 240 and dstHeight = 240*720/1280 = 135.
            if ((float) w/h > 320f/240f) {
                dstHeight = 320;
                dstWidth = dstHeight * h / w;
            } else {
                dstWidth = 240;
                dstHeight = dstWidth * w / h;
            }

            this.rotation = rotation.getDegrees();
            // 4 bytes per pixel; the buffer is swapped under bufferLock.
            synchronized (bufferLock) {
                scaledBuffer = ByteBuffer.allocateDirect(dstWidth * dstHeight * 4).order(ByteOrder.nativeOrder());
            }
            srcWidth = width;
            srcHeight = height;
            this.mirror = mirror;
        }
    }

    @Override
    public boolean postFrame(int width, int height, Rotation rotation, boolean flipH, byte[] data, int seq) {
        synchronized (lock) {
            // Accepting only when ready and not detecting keeps at most one frame in flight, so
            // scaledBuffer is not rewritten while detectFrame reads it.
            if (ready && !detecting) {

                configureBuffers(width, height, rotation, flipH);

                // The hair parser is created on the first frame after hair is enabled; hairLock
                // serialises this with detectFrame's use and with releaseHairParser.
                if(hairEnabled) {
                    synchronized (hairLock) {
                        if(hairParser == null) {
                            hairParser = new HairParser();
                            hairParser.aU(128,224);
                        }
                    }
                }

                // Scales and rotates the input into scaledBuffer, using the NEON routine when the
                // device supports it.
                if (JniEntryV2.neonSupported) {
                    JniEntryV2.NeonRGBAScaleAndRotate(data, width, height, rotation.getDegrees(), flipH, scaledBuffer.array(), dstWidth, dstHeight);
                } else {
                    JniEntry.RGBAScaleAndRotate(data, width, height, rotation.getDegrees(), flipH, scaledBuffer.array(), dstWidth, dstHeight);
                }
                // The older pending frame is removed, so only the newest one is processed. seq
                // travels in arg1 and later selects the rotate mode in detectFrame.
                Message msg = Message.obtain(handler, 0, seq, 0, scaledBuffer);
                handler.removeMessages(0);
                handler.sendMessage(msg);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setWindowSize(int windowW, int windowH) {
        // Only the width is kept; fillFaceData uses it to scale face rectangles to the display.
        displayWidth = windowW;
    }

    @Override
    public int fillFaceData(Rect faceRect, FaceData faceData, int surfaceW, int surfaceH, int frameW, int frameH) {
        float fDstWidth;
        float fDstHeight;
        int faceCount;
        SegImage segImage;
        int faceAction;
        int handAction;
        int segMode;
        CornerInfo cornerInfo;
        int handCount;
        STRect[] handRects;
        STMobile106[] faces;
        STFaceExtraInfo faceExtraInfo;

        synchronized (SenseTimeDetector.class) {
            fDstWidth = dstWidth;
            fDstHeight = dstHeight;
            faces = mobileFaces;
            // Capped by maxFaces. That field starts at 0 and setMaxFaceCount never sets 0, so no
            // faces are reported until a count has been applied.
            faceCount = Math.min(maxFaces, mobileFaces == null ? 0 : mobileFaces.length);
            faceExtraInfo = this.faceExtraInfo;
            handRects = this.handRects;
            handCount = Math.min(5, this.handRects == null ? 0 : this.handRects.length);
            segImage = latestImage;
            faceAction = this.faceAction;
            handAction = this.handAction;
            segMode = this.segMode;
            cornerInfo = this.cornerInfo;
        }

        // Centres a frameW x frameH frame in the surface; e.g. a surface 1080 wide and a frame
        // 1200 wide give -60, so points shift right by 60.
        int canvasOffetX = (surfaceW - frameW) / 2;
        int canvasOffsetY = (surfaceH - frameH) / 2;

        if (faces != null) {

            for (int i = 0; i < faceCount; i++) {
                STPoint[] points = faces[i].getPoints_array();
                int len = points.length;
                PointF[] pts = faceData.faces[i].getLandmarks();
                len = Math.min(len, pts.length);
                faceData.hasExtraInfo = faceExtraInfo != null;
                if (faceExtraInfo != null) {
                    PointF[] tmpLeftEyeBrow = faceData.faces[i].eyebrowLeft;
                    PointF[] tmpRightEyeBrow = faceData.faces[i].eyebrowRight;
                    PointF[] tmpLeftEye = faceData.faces[i].eyeLeft;
                    PointF[] tmpRightEye = faceData.faces[i].eyeRight;
                    PointF[] tmpLips = faceData.faces[i].lips;

                    STPoint[] leftEyeBrow = faceExtraInfo.getEyebrowLeftPoints(i);
                    STPoint[] rightEyeBrow = faceExtraInfo.getEyebrowRightPoints(i);
                    STPoint[] leftEye = faceExtraInfo.getEyeLeftPoints(i);
                    STPoint[] rightEye = faceExtraInfo.getEyeRightPoints(i);
                    STPoint[] lips = faceExtraInfo.getLipsPoints(i);

                    // Fixed counts are copied per side: 13 eyebrow, 22 eye and 64 lip points. Each
                    // is scaled the same way as the main landmarks.
                    for (int p = 0; p < 13; p++) {
                        tmpLeftEyeBrow[p].x = (leftEyeBrow[p].x / fDstWidth) * surfaceW - canvasOffetX;
                        tmpLeftEyeBrow[p].y = (leftEyeBrow[p].y / fDstHeight) * surfaceH - canvasOffsetY;

                        tmpRightEyeBrow[p].x = (rightEyeBrow[p].x / fDstWidth) * surfaceW - canvasOffetX;
                        tmpRightEyeBrow[p].y = (rightEyeBrow[p].y / fDstHeight) * surfaceH - canvasOffsetY;
                    }

                    for (int p = 0; p < 22; p++) {
                        tmpLeftEye[p].x = leftEye[p].x / fDstWidth * surfaceW - canvasOffetX;
                        tmpLeftEye[p].y = leftEye[p].y / fDstHeight * surfaceH - canvasOffsetY;

                        tmpRightEye[p].x = rightEye[p].x / fDstWidth * surfaceW - canvasOffetX;
                        tmpRightEye[p].y = rightEye[p].y / fDstHeight * surfaceH - canvasOffsetY;
                    }

                    for (int p = 0; p < 64; p += 1) {
                        tmpLips[p].x = lips[p].x / fDstWidth * surfaceW - canvasOffetX;
                        tmpLips[p].y = lips[p].y / fDstHeight * surfaceH - canvasOffsetY;
                    }
                }

                for (int j = 0; j < len; j++) {
                    // E.g. with dstWidth 180, surfaceW 1080 and an offset of 0, x 90 maps to
                    // 90/180*1080 = 540.
                    pts[j].x = points[j].x / fDstWidth * surfaceW - canvasOffetX;
                    pts[j].y = points[j].y / fDstHeight * surfaceH - canvasOffsetY;
                }
                faceData.faces[i].refreshPoints();


                faceData.faces[i].setId(faces[i].getID());
                faceData.faces[i].setEulerAngles(faces[i].getYaw(), faces[i].getPitch(), faces[i].getRoll());
                faceData.faces[i].setEyeDist(faces[i].getEye_dist());

                STRect r = faces[i].getRect();
                if (r != null) {
                    // face rect scaled to display coordinates
                    {
                        // Rectangles are also scaled from surface width to displayWidth. The first
                        // face's rectangle is copied into faceRect as well.
                        float displayScale = displayWidth * 1.0f / surfaceW;
                        int left = (int) ((r.left / fDstWidth * surfaceW - canvasOffetX) * displayScale);
                        int top = (int) ((r.top / fDstHeight * surfaceH - canvasOffsetY) * displayScale);
                        int right = (int) ((r.right / fDstWidth * surfaceW - canvasOffetX) * displayScale);
                        int bottom = (int) ((r.bottom / fDstHeight * surfaceH - canvasOffsetY) * displayScale);
                        faceData.faces[i].setRect(left, top, right, bottom);
                        if (i == 0) {
                            faceRect.set(left, top, right, bottom);
                        }
                    }
                }

            }
        }

        if (handRects != null) {
            for (int i = 0; i < handCount; i++) {
                Rect r = faceData.handInfos[i].rect;
                // Hand rectangles use surface coordinates only, without the display scaling
                // applied to face rectangles.
                r.top = (int)(handRects[i].top / fDstHeight * surfaceH - canvasOffsetY);
                r.bottom = (int)(handRects[i].bottom / fDstHeight * surfaceH - canvasOffsetY);
                r.left = (int)(handRects[i].left / fDstWidth * surfaceW - canvasOffetX);
                r.right = (int)(handRects[i].right / fDstWidth * surfaceW - canvasOffetX);
            }
        }

        faceData.faceCount = faceCount;
        faceData.faceAction = faceAction;
        faceData.handCount = handCount;
        faceData.handAction = handAction;
        faceData.segMode = segMode;
        if(cornerInfo != null) {
            // The CornerInfo is cropped for the frame size and then shared with faceData by
            // reference.
            cornerInfo.centerCut((int)fDstWidth,(int)fDstHeight,frameW,frameH);
            faceData.cornerInfo = cornerInfo;
        }

        if(hairEnabled) {
            synchronized (hairMaskLock) {
                if (hairMask != null) {
                    // crop the hair mask to the part covered by the frame
                    hairMask.position(0);
                    // Padding is the surface offset converted into mask cells; e.g. surfaceH 2000
                    // and offset 100 give (int)(112/2000*100) = 5 rows trimmed from top and
                    // bottom, leaving 102.
                    int paddingX = (int)(hairMaskWidth*1.0 / surfaceW * canvasOffetX);
                    int paddingY = (int)(hairMaskHeight*1.0 / surfaceH * canvasOffsetY);
                    int width = hairMaskWidth - 2 * paddingX;
                    int height = hairMaskHeight - 2 * paddingY;
                    int newLength = width*height;

                    if(hairMaskOut == null || hairMaskOut.capacity() != newLength) {
                        hairMaskOut = ByteBuffer.allocateDirect(newLength);
                    }

                    hairMaskOut.clear();
                    // Rows kept after vertical trimming are contiguous, so a single slice copies
                    // them. With horizontal padding alone, each row is sliced separately and the
                    // limit is restored before the next row.
                    if(paddingY > 0) {
                        int initial = paddingY * width;
                        hairMask.position(initial).limit(initial + newLength);
                        hairMaskOut.put(hairMask.slice());
                    } else if(paddingX > 0) {
                        for(int row = 0; row < height; row += 1) {
                            int offset = row * hairMaskWidth + paddingX;
                            hairMask.position(offset).limit(offset + width);
                            hairMaskOut.put(hairMask.slice());
                            hairMask.limit(hairMask.capacity());
                        }
                    } else {
                        hairMaskOut.put(hairMask);
                    }

                    hairMaskOut.position(0);

                    faceData.hairMaskWidth = width;
                    faceData.hairMaskHeight = height;
                    if (hairMaskOut != null) {
                        if (faceData.hairMask == null || faceData.hairMask.capacity() != hairMaskOut.capacity()) {
                            faceData.hairMask = ByteBuffer.allocateDirect(hairMaskOut.capacity());
                        }
                        faceData.hairMask.clear();
                        faceData.hairMask.put(hairMaskOut);
                        faceData.hairMask.position(0);
                    }
                } else {
                    // While no mask exists, a zero-filled placeholder of full mask size is handed
                    // out, and it is shared across calls.
                    faceData.hairMask = emptyHairBuffer;
                    faceData.hairMaskWidth = hairMaskWidth;
                    faceData.hairMaskHeight = hairMaskHeight;
                }
            }
        }

        // The last scaled frame is copied into faceData.rawBuffer, reusing that buffer when its
        // capacity matches, together with the frame's dimensions.
        synchronized (bufferLock) {
            if(rawBuffer != null) {
                if (faceData.rawBuffer == null || faceData.rawBuffer.capacity() != rawBuffer.capacity()) {
                    faceData.rawBuffer = ByteBuffer.allocateDirect(rawBuffer.capacity());
                }
                faceData.rawBuffer.clear();
                rawBuffer.position(0);
                faceData.rawBuffer.put(rawBuffer);
                faceData.bufferWidth = bufferWidth;
                faceData.bufferHeight = bufferHeight;

                faceData.rawBuffer.position(0);
            }
        }

        // An empty segmentation result resets the caller's SegImage instead of replacing it.
        if (segImage != null && segImage.imageData != null) {
            faceData.segImage = segImage;
        } else {
            faceData.segImage.reset();
        }


        return faceCount;
    }

    @Override
    public void run() {
        // Runs on the detect thread. If the detector or the matting model fails to initialise, it
        // sets initFailed, wakes the waiters and returns without ever starting the looper.
        senseTime = new FaceDetector();

        if (!senseTime.initialize(senseTimeConfig)) {
            synchronized (lock) {
                initFailed = true;
                lock.notifyAll();
            }

            Logger.e("SenseTimeDetector", "create sensetime instance failed!");
            return;
        } else {
            if (mattingEnabled) {
                mattingModel = new InstantMatting();

                int ret = mattingModel.r(128, 224, 3);
                if (ret != 0)   {
                    Logger.e("SenseTimeDetector", "create instant matting instance failed!");
                    synchronized (lock) {
                        initFailed = true;
                        lock.notifyAll();
                    }
                    return;
                }
            }
        }


        // The handler and ready are published together under lock. If a quit was already
        // requested, the looper is skipped.
        Looper.prepare();
        boolean quit;
        synchronized (lock) {
            quit = quitRequested;
            if (!quit) {
                handler = new DetectHandler(this);
                ready = true;
                lock.notifyAll();
            }
        }
        if (!quit) {
            // Processes messages until a what-1 message quits the looper.
            Looper.loop();
        }
        Logger.d("SenseTimeDetector", "Detect thread exiting");

        // After the loop ends, state is cleared so postFrame rejects frames; the native resources
        // are then released on this same thread.
        synchronized (lock) {
            detecting = false;
            ready = false;
            handler = null;
        }
        if (senseTime != null) {
            senseTime.release();
            senseTime = null;
        }
        if(mattingModel != null) {
            mattingModel.wu();
            mattingModel = null;
        }
        if(cornersDetector != null) {
            cornersDetector.delete();
            cornersDetector = null;
        }
    }

    /**
     * Holds the detector weakly. Message 0 detects a frame, 1 releases the hair parser and quits
     * the looper, and 2 applies a new max face count.
     */
    static class DetectHandler extends Handler {

        WeakReference<SenseTimeDetector> detectorRef;

        public DetectHandler(SenseTimeDetector detector) {
            detectorRef = new WeakReference<>(detector);
        }

        @Override
        public void handleMessage(Message msg) {
            if (detectorRef.get() != null) {
                switch (msg.what) {
                    case 0:
                        detectorRef.get().detectFrame((ByteBuffer) msg.obj, msg.arg1);
                        break;
                    case 1:
                        detectorRef.get().releaseHairParser();
                        getLooper().quit();
                        break;
                    case 2:
                        detectorRef.get().setMaxFaces(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Processes one frame on the detect thread: runs detection, builds the segmentation image,
     * optionally runs corners and hair, and publishes the results. It then copies the frame into
     * rawBuffer, clears detecting and tells the listener whether any face was found.
     */
    void detectFrame(ByteBuffer dstBuffer, int seq) {
        synchronized (lock) {
            detecting = true;
        }
        if(senseTime == null) {
            detecting = false;
            if(listener != null) {
                listener.onDetectFinished(false);
            }
            return;
        }

        // detector rotate mode and matting angle for the frame orientation
        int mode = 0;
        int segDeg = 0;
        // seq values 0 to 3 map to modes 3, 0, 1, 2 and matting angles 270, 0, 90, 180; any other
        // value leaves both at 0.
        switch (seq) {
            case 0:
                mode = 3;
                segDeg = 270;
                break;
            case 1:
                mode = 0;
                segDeg = 0;
                break;
            case 2:
                mode = 1;
                segDeg = 90;
                break;
            case 3:
                mode = 2;
                segDeg = 180;
                break;
            default:
                break;
        }



        STHumanAction humAction = senseTime.detect(dstBuffer.array(), 6, detectFlags, mode, dstWidth, dstHeight);

        // A null result is reported to the listener as a failed detection, and the previously
        // published results stay in place.
        if (humAction == null) {
            Logger.i("SenseTimeDetector", "detect humAction is null!");
            detecting = false;
            if(listener != null) {
                listener.onDetectFinished(false);
            }
            return;
        }

        STMobile106[] faces = humAction.getMobileFaces();

        int tmpFaceAction = humAction.getFaceAction();

        STFaceExtraInfo tmpFaceExtra = null;
        // Extra contours are used only when eyeCount is positive. Otherwise faceExtraInfo is
        // published as null and fillFaceData skips the extra points.
        if(humAction.faceExtraInfo != null && humAction.faceExtraInfo.eyeCount > 0) {
            tmpFaceExtra = new STFaceExtraInfo();
            tmpFaceExtra.lipsCount = humAction.faceExtraInfo.lipsCount;
            tmpFaceExtra.eyeCount = humAction.faceExtraInfo.eyeCount;
            tmpFaceExtra.eyebrowCount = humAction.faceExtraInfo.eyebrowCount;
            tmpFaceExtra.eyebrowLeft = humAction.faceExtraInfo.eyebrowLeft;
            tmpFaceExtra.eyebrowRight = humAction.faceExtraInfo.eyebrowRight;
            tmpFaceExtra.eyeLeft = humAction.faceExtraInfo.eyeLeft;
            tmpFaceExtra.eyeRight = humAction.faceExtraInfo.eyeRight;
            tmpFaceExtra.lips = humAction.faceExtraInfo.lips;
        }



        SegImage segImage = new SegImage();
        // With the matting model, a 128 x 224 mask is produced at segDeg and tagged with the
        // scaled buffer size. Otherwise the detector's own image is used at its own size and
        // marked as mirrored.
        if(mattingEnabled && useMatting) {
            byte[] segData = new byte[128 * 224];

            mattingModel.a(dstBuffer.array(), 1, dstWidth, dstHeight, segData, segDeg, true);
            segImage.imageData = segData;
            segImage.width = 128;
            segImage.height = 224;
            segImage.bufferHeight = dstHeight;
            segImage.bufferWidth = dstWidth;
            segImage.mirror = false;
        } else {
            segImage.imageData = humAction.image.imageData;
            segImage.width = humAction.image.width;
            segImage.height = humAction.image.height;
            segImage.bufferWidth = segImage.width;
            segImage.bufferHeight = segImage.height;
            segImage.mirror = true;
        }

        STRect[] hands = humAction.getHands();
        int tmpHandAction = humAction.getHandAction();


        CornerInfo cornerInfo = null;
        if(cornersEnabled) {
            // Created on the detect thread when first needed and deleted when run exits.
            if(cornersDetector == null) {
                cornersDetector = new CornersDetector();
            }
            cornerInfo = cornersDetector.detectCorners(dstBuffer.array(),dstWidth,dstHeight);
        }

        // All results are swapped in together, and empty face or hand arrays are stored as null,
        // so readers only need to test for null.
        synchronized (SenseTimeDetector.class) {

            if (faces != null && faces.length > 0) {
                mobileFaces = faces;
            } else {
                mobileFaces = null;
            }

            faceExtraInfo = tmpFaceExtra;
            faceAction = tmpFaceAction;

            if (hands != null && hands.length > 0) {
                handRects = hands;
            } else {
                handRects = null;
            }
            handAction = tmpHandAction;
            latestImage = segImage;
            this.segMode = mode;
            this.cornerInfo = cornerInfo;
        }

        if(hairEnabled) {
            if (hairBuffer == null) {
                // Heap-backed so that array() can be passed to the parser. The result is copied
                // into the direct hairMask only when the parser returns 0; otherwise the previous
                // mask is kept.
                hairBuffer = ByteBuffer.allocate(hairMaskWidth * hairMaskHeight);
            }
            int ret = -1;
            synchronized (hairLock) {
                if(hairParser != null) {
                    ret = hairParser.a(dstBuffer.array(), dstWidth, dstHeight, hairBuffer.array(), 0, false);
                }
            }
            if (ret == 0) {
                synchronized (hairMaskLock) {
                    if(hairMask == null || hairMask.capacity() != hairBuffer.capacity()) {
                        hairMask = ByteBuffer.allocateDirect(hairBuffer.capacity());
                    }
                    hairMask.clear();
                    hairBuffer.position(0);
                    hairMask.put(hairBuffer);
                }
            }
        }

        synchronized (bufferLock) {
            // Keeps a copy of the frame for fillFaceData, reallocating only when the capacity
            // changes.
            if(rawBuffer == null || rawBuffer.capacity() != dstBuffer.capacity()) {
                rawBuffer = ByteBuffer.allocateDirect(dstBuffer.capacity());
            }
            dstBuffer.position(0);
            rawBuffer.clear();
            rawBuffer.put(dstBuffer);
            bufferWidth = dstWidth;
            bufferHeight = dstHeight;
        }

        detecting = false;

        // The listener is read under lock and called outside it after detecting has been cleared,
        // so the callback can already post the next frame.
        IFaceDetector.Listener tmpListener = null;
        synchronized (lock) {
            tmpListener = listener;
        }
        if(tmpListener != null) {
            tmpListener.onDetectFinished(faces != null && faces.length > 0);
        }

    }

    /**
     * Runs on the detect thread through message 2 and logs only when the value actually changes.
     */
    void setMaxFaces(int max) {
        if (max != maxFaces) {
            maxFaces = max;
            Logger.d("SenseTimeDetector", "switch max face: " + max);
        }
    }

    /**
     * Runs from message 1 just before the looper quits; hairLock serialises it with postFrame's
     * creation of the parser and detectFrame's use of it.
     */
    void releaseHairParser() {
        synchronized (hairLock) {
            if (hairParser != null) {
                hairParser.wt();
                hairParser = null;
            }
        }
    }
}
