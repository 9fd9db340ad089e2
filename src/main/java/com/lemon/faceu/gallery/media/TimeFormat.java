package com.lemon.faceu.gallery.media;

import java.util.Locale;

public class TimeFormat {

    /**
     * Milliseconds as minutes and seconds, e.g. 65000 gives "01:05".
     */
    public static String formatTime(long millis) {
        // Negative times show as "00:00", and minutes don't wrap into hours, e.g. 3725000 gives
        // "62:05".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
