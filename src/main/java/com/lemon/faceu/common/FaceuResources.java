package com.lemon.faceu.common;

/**
 * Resources the common layer names by their role: notification sounds and icons, the watermark.
 */
public class FaceuResources {

    /**
     * The common layer's R ids under role names, so callers name the role instead of the file.
     */
    public static class SoundRes {
        public static final int notification = R.raw.notification;
        public static final int notification_hoi = R.raw.notification_hoi;
    }

    public static class DrawableIds {
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int ic_notification_gray = R.drawable.ic_notification_gray;
        public static final int water_mark = R.drawable.water_mark;
    }
}
