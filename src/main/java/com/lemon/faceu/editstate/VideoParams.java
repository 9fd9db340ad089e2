/*
 * Lazily created singleton that adds video-only report fields to BaseParams. reset drops the
 * instance, so the next getInstance call starts again from the constructor's values.
 */
package com.lemon.faceu.editstate;

public class VideoParams extends BaseParams {

    private static VideoParams instance = null;

    /**
     * Blank strings keep the video string keys present in toJsonParams output; duration starts at
     * 0.
     */
    private VideoParams() {
        bgm = "";
        isOriginalSound = "";
        videoScale = "";
        gifEmoji = "";
        isMuted = false;
    }

    public synchronized static VideoParams getInstance() {
        if (instance == null) {
            instance = new VideoParams();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public String bgm;
    public String isOriginalSound;
    public String videoScale;
    public long duration;
    public String gifEmoji;
    public boolean isMuted;
    public boolean isLongVideo;

}
