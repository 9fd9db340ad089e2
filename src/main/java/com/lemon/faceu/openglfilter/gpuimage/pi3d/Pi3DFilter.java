/*
 * Draws the input image, then has the FuPi engine render a 3D scene on top into the same frame
 * buffer. onInitialized starts the engine and loads the scene. Size changes, drawing and muting go
 * to the engine only while the scene is loaded. onDestroy unloads it.
 */
package com.lemon.faceu.openglfilter.gpuimage.pi3d;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.os.Build;

import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.sdk.utils.Logger;

import java.nio.FloatBuffer;

/**
 * Draws the input, then a 3D scene of the FuPi engine over it. The scene is loaded on init
 * (files relative to the cache folder when not absolute) and unloaded on destroy.
 */
public class Pi3DFilter extends GPUImageBaseFilter {
    private static final String TAG = "Pi3DFilter";

    final AssetManager assetManager;
    final String cacheDir;
    final Pi3DConfig config;
    /**
     * Guards every engine call, so these calls do nothing before onInitialized and after
     * onDestroy.
     */
    boolean sceneLoaded;

    public Pi3DFilter(AssetManager assetManager, String cacheDir, Pi3DConfig config) {
        this.assetManager = assetManager;
        this.cacheDir = cacheDir;
        this.config = config;
    }

    /**
     * Relative paths get the cache folder in front: "scene/model" with cacheDir "cache" becomes
     * "cache/scene/model". Null paths, absolute paths, or a null cacheDir pass through unchanged.
     */
    String inCache(String path) {
        if (path == null || path.startsWith("/") || cacheDir == null) {
            return path;
        }
        return cacheDir + "/" + path;
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The engine is started before the scene is loaded into it.
        FuPi.InitPi(assetManager, false, Build.VERSION.SDK_INT, cacheDir);
        FuPi.LoadCompatibleScene(config.sceneName, inCache(config.effectPathPrefix),
                inCache(config.effectPathSuffix), inCache(config.modelPath));
        sceneLoaded = true;
        Logger.i(TAG, "load scene %s", config.sceneName);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (sceneLoaded) {
            FuPi.SurfaceChanged(width, height);
        }
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The input is drawn first so that the scene lies over it.
        super.draw(textureId, cubeBuffer, textureBuffer);
        if (sceneLoaded) {
            int[] frameBuffer = new int[1];
            // The engine draws into whatever frame buffer is bound now, so it is queried rather
            // than assumed to be the screen's.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, frameBuffer, 0);
            FuPi.DrawFrame(frameBuffer[0], textureId, outputWidth, outputHeight, false);
        }
    }

    @Override
    public void setAudioMuted(boolean muted) {
        if (sceneLoaded) {
            FuPi.SetAudioEnabled(!muted);
        }
    }

    @Override
    public void onDestroy() {
        if (sceneLoaded) {
            FuPi.UnloadCompatibleScene(config.sceneName);
            // Clearing the flag keeps a second destroy from unloading the scene again.
            sceneLoaded = false;
        }
        super.onDestroy();
    }
}
