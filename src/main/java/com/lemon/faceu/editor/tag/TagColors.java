/*
 * Shared colors that TagItem's public constructor assigns as the default text, background, pressed
 * and selected colors of each tag; each is parsed once at class load.
 */
package com.lemon.faceu.editor.tag;

import android.graphics.Color;

/**
 * Color constants used by {@link TagItem}.
 */
public class TagColors {
    public static final int LIGHT_GRAY = Color.parseColor("#eeeeee");
    public static final int PRESSED_TEAL = Color.parseColor("#225555");
    public static final int TRANSLUCENT_DARK = Color.parseColor("#88363636");
    public static final int DARK_TEXT = Color.parseColor("#333333");
    public static final int WHITE = Color.parseColor("#ffffff");
}
