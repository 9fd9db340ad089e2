/*
 * Relative layout that inflates layout_app_divider into itself on construction; the shorter
 * constructors chain to the three-argument one with a null attribute set and a zero default style.
 */
package com.lemon.faceu.uimodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lemon.faceu.uimodule.R2;

public class AppDividerBar extends RelativeLayout{
    public AppDividerBar(Context context) {
        this(context, null);
    }

    public AppDividerBar(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public AppDividerBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R2.LayoutResources.layout_app_divider, this);
    }
}
