/*
 * A GLSurfaceView whose renderer is the CameraController of the GPUImage it creates around a
 * NestedFilterGroup. Frames are drawn only when requested. The public methods forward filters,
 * detectors, listeners, buffer resets and teardown to that controller. capturePicture asks the
 * controller for a picture, then wraps the returned pixels in a Bitmap of the controller's capture
 * size.
 */
package com.lemon.faceu.plugin.camera.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.lemon.faceu.openglfilter.direction.DirectionDetector;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;

import java.nio.Buffer;

/**
 * The camera preview view: an OpenGL ES 2 surface drawn on demand by its GPUImage's
 * CameraController.
 */
public class GPUImageView extends GLSurfaceView {
    public GPUImage gpuImage;

    public GPUImageView(Context context) {
        super(context);
        // Must come before setRenderer, because GLSurfaceView fixes the context version when the
        // renderer is set.
        setEGLContextClientVersion(2);
        gpuImage = new GPUImage(this, new NestedFilterGroup());
        setRenderer(gpuImage.getController());
        // GLSurfaceView allows setRenderMode only after setRenderer; in this mode a frame is drawn
        // only on requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GpuFilter filter) {
        gpuImage.getController().postMainFilter(filter);
        // With drawing on demand, the new filter would not show until the next requested frame, so
        // one is asked for here.
        requestRender();
    }

    public void setDirectionDetector(DirectionDetector detector) {
        gpuImage.getController().setDirectionDetector(detector);
    }

    public void setFaceDetectListener(CameraController.FaceListener listener) {
        gpuImage.getController().setFaceListener(listener);
    }

    /**
     * Stops the camera's frames from reaching the controller and lets go of its buffers.
     */
    public void releaseCamera() {
        gpuImage.getController().resetBuffers();
    }

    /**
     * Takes a picture through the controller (a full camera photo when highQuality, else the
     * preview) and returns it drawn with the current filters, or null when none could be taken.
     */
    public Bitmap capturePicture(boolean highQuality) throws InterruptedException {
        CameraController controller = gpuImage.getController();
        // A false answer from the controller means no picture, so null is returned without reading
        // any pixels.
        if (!controller.takePicture(highQuality)) {
            return null;
        }
        Buffer pixels = controller.getPicturePixels();
        if (pixels == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(controller.getCaptureWidth(), controller.getCaptureHeight(),
                Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads 4 bytes per pixel starting at the buffer's position, so the
        // buffer must hold width times height times 4 bytes. A 720x1280 capture needs 3,686,400
        // bytes, and fewer makes the call throw.
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    public void uninit() {
        gpuImage.getController().uninit();
    }
}
