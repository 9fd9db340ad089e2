/*
 * Exposes static native entry points for a rendering engine: initialization, pause and resume,
 * scene loading and unloading, CV results built from face, hand and mask data, and frame drawing.
 * A result handle from CreateCVResult is passed to the Add and Set calls and to SendCVEvent. Tip
 * events reach the registered listener through postTipsFromNative, which holds the listener only
 * through a weak reference.
 */
package com.lemon.faceu.fupi;

import android.content.res.AssetManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class FuPi {

    static {
        System.loadLibrary("st_mobile");
        System.loadLibrary("FuPi");
    }

    public static native void InitPi(AssetManager assetManager, boolean isAppContext, int sdk, String licenseDir);

    public static native void OnPause();

    public static native void OnResume(Class clazz);

    public static native int GetPiVersion();

    public static native String GetPiVersionString();

    /**
     * Unwraps corners to its native handle, which is 0 when corners is null or already deleted.
     */
    public static void SetCornerInfo(long handle, CornerInfo corners){
        NativeSetCornerInfo(handle, RefObject.getNativeHandle(corners));
    }

    private static native void NativeSetCornerInfo(long handle, long corners);

    public static native void SurfaceChanged(int width, int height);

    public static native void AddFaceExtraInfo(long result, int nFaceCount, float[] face_eye_centers, int rect_count, float[] part_rect, int feature_count, float[] face_feature, int limit_count, float[] face_limit_point, int skin_val_count, float[] skin_val, int hair_mask_count);

    public static native void AddFaceInfo(long result, int filter_id, float[] keypoint, int keypoint_count, float fl, float ft, float fr, float fb, float pitch, float yaw, float roll, float eye_distance, int id);

    public static native void AddHandInfo(long result, float fl, float ft, float fr, float fb, int type);

    public static native void LoadScene(Object context, String sceneName, String effectPath);

    public static native void LoadCompatibleScene(String sceneName, String effectPathFaceu2Prefix, String effectPathFaceuSuffix, String modelPath);

    public static native void SetHairMask(long result, ByteBuffer mask, int width, int height);

    public static native void SetBackgroundMask(long result, int texId);

    public static native void UnloadScene(String sceneName);

    public static native void UnloadCompatibleScene(String sceneName);

    public static native long CreateCVResult(int threadType, int flag);

    public static native void SetCVBitmap(ByteBuffer surfaceObj, int width, int height);

    public static native void DrawFrame(int frameBufferHandle, int texId, int fb_width, int fb_height, boolean hasMaskTexture);

    public static native void SendCVEvent(long result);

    public static native void SetAudioEnabled(boolean enable);

    public static native void SetFilterEnabled(boolean enable);

    /**
     * A weak reference, so this static field does not keep the listener alive; once the listener
     * is collected, tips are dropped.
     */
    private static WeakReference<ShowTipsListener> mOnShowTipsListener;

    public static void setOnShowTipsListener(ShowTipsListener showTipsListener) {
        // Replaces any previous listener. Passing null stores a reference whose get() returns
        // null, which turns tips off.
        mOnShowTipsListener = new WeakReference<>(showTipsListener);
    }

    private static void postTipsFromNative(String event, float value) {
        ShowTipsListener listener = null;

        // Reads the weak reference once into a local, so the null check and the call see the same
        // object even if it is collected in between.
        if (mOnShowTipsListener != null) {
            listener = mOnShowTipsListener.get();
        }

        if (listener != null) {
            listener.onShowTips(event, value);
        }
    }

    public interface ShowTipsListener {
        void onShowTips(String event, float value);
    }

}
