package com.lemon.faceu.openglfilter.detector;

import android.graphics.Rect;

import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;

/**
 * A face detector that takes frames on one thread and fills results into a FaceData on another.
 */
public interface IFaceDetector {
    interface Listener {
        void onDetectFinished(boolean hasFace);
    }

    void setListener(Listener listener);

    void clearResults();

    void reset();

    void setMaxFaceCount(int maxFaces);

    void setDetectConfig(int detectFlags, boolean useMatting, boolean hair, boolean corners);

    /**
     * Returns false when the detector is busy or not ready and the frame is dropped.
     */
    boolean postFrame(int width, int height, Rotation rotation, boolean flipH, byte[] data, int seq);

    void setWindowSize(int windowW, int windowH);

    /**
     * Copies the latest results into faceData and returns the face count.
     */
    int fillFaceData(Rect faceRect, FaceData faceData, int surfaceW, int surfaceH, int frameW, int frameH);
}
