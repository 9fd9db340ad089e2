/*
 * Non-selectable spacer row. The view the superclass builds is discarded and replaced by a
 * LinearLayout that fills the parent's width, is 50 dp high and uses the divider background.
 */
package com.lemon.faceu.uimodule.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.uimodule.R2;

/**
 * 不可选中的空白 preference，高 50dp，使用分隔背景
 */

public class EmptyPreference extends Preference {
    public EmptyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EmptyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmptyPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Called from every constructor, so the row cannot be selected however it is created.
     */
    void init() {
        setSelectable(false);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is built, but its return value is dropped. Only the plain
        // LinearLayout below is shown.
        super.onCreateView(parent);
        LinearLayout categoryTop = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(50.0F));
        categoryTop.setBackgroundResource(R2.DrawableResources.bg_divider);
        categoryTop.setLayoutParams(lp);
        return categoryTop;
    }
}
