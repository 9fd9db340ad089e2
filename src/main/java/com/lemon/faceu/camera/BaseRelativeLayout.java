/*
 * A RelativeLayout whose one- and two-argument constructors fall through to the three-argument one
 * with null attributes and default style 0. It adds four empty protected hooks that subclasses may
 * override; nothing here calls them.
 */
package com.lemon.faceu.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout 基础类，子类按需重写各回调
 */
public class BaseRelativeLayout extends RelativeLayout {

    public BaseRelativeLayout(Context context) {
        this(context, null);
    }

    public BaseRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    protected void onSetupViews() {
    }

    protected void onToggle(boolean isUp) {
    }

    protected void onAnimate(boolean isUp) {
    }

    protected void onReset() {
    }


}
