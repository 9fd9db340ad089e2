package com.lemon.faceu.editor.config;

import android.support.v4.util.Pair;

/**
 * The sticker configuration chosen in the sticker config screens, tried on the camera when the
 * assist value "pref_show_sticker_config" is on: its folder and its configuration (a
 * multisection.FilterGroup or a sticker.FilterConfig); null when none is chosen.
 */
public class StickerConfigLoader {
    /**
     * Folder and config are replaced as one pair under the class lock, so a reader never sees a
     * folder matched with another config.
     */
    private static Pair<String, Object> selected;

    public static synchronized Pair<String, Object> getSelected() {
        return selected;
    }

    public static synchronized void setSelected(String folder, Object config) {
        // A null config clears the selection, whatever the folder.
        selected = null == config ? null : new Pair<String, Object>(folder, config);
    }
}
