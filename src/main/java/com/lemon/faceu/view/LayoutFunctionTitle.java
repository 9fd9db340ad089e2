/*
 * Inflates a layout holding one TextView into this RelativeLayout and exposes setTitle to change
 * its text.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceuoversea.R;

public class LayoutFunctionTitle extends RelativeLayout {
    TextView titleView;

    public LayoutFunctionTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_function_title , this);
        titleView = (TextView) findViewById(R.id.tv_layout_function_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
