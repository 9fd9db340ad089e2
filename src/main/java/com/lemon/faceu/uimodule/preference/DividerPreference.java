/*
 * A Preference that only swaps in the divider layout. Every constructor leads to the
 * three-argument one, which sets the layout after the superclass call, so it replaces any layout
 * given in XML attributes.
 */
package com.lemon.faceu.uimodule.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lemon.faceu.uimodule.R2;

/**
 * 自定义样式的 preference，使用 layout_divider_preference 布局。
 */
public class DividerPreference extends Preference {
    public DividerPreference(Context context) {
        this(context, null);
    }

    public DividerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DividerPreference(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R2.LayoutResources.layout_divider_preference);
    }
}
