package com.lemon.faceu.plugin.camera.device;

import android.opengl.GLSurfaceView;

import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;

/**
 * Ties the camera to a GLSurfaceView: the CameraController renders each preview frame through
 * the filter chain into the view. The preview starts on the GL thread, where the camera's
 * surface texture is made.
 */
public class GPUImage {
    public CameraController cameraController;
    final GLSurfaceView glSurfaceView;
    int previewWidth;
    int previewHeight;

    public GPUImage(GLSurfaceView glSurfaceView, GpuFilter filter) {
        this.glSurfaceView = glSurfaceView;
        cameraController = new CameraController(filter);
        cameraController.setGLSurfaceView(glSurfaceView);
    }

    public CameraController getController() {
        return cameraController;
    }

    /**
     * Turns the frames by the camera's display orientation (mirrored for the front camera) and
     * starts the preview on the GL thread.
     */
    public void setupCamera(int maxFrameRate, int displayOrientation, boolean frontFace, boolean flipVertical) {
        cameraController.setMaxFps(maxFrameRate);
        cameraController.setRotationCamera(Rotation.fromDegrees(displayOrientation), frontFace, flipVertical);
        // The buffer is sized from the preview size the camera manager holds at this moment.
        int width = CameraManager.getInstance().getPreviewWidth();
        int height = CameraManager.getInstance().getPreviewHeight();
        // Room for one frame at 12 bits per pixel (full luma plus quarter-size chroma). For
        // example, 720 x 1280 takes 1,382,400 bytes.
        final byte[] yuvBuffer = new byte[width * height * 3 / 2];
        // The call is queued rather than made here, because startPreview needs the GL thread,
        // where the surface texture is made.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                cameraController.startPreview(yuvBuffer);
            }
        });
    }

    /**
     * The largest frame size the preview is worked on at; the view draws again at once.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        glSurfaceView.requestRender();
    }
}
