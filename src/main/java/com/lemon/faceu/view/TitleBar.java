/*
 * A white title bar inflated from a layout, with back navigation, title, header, count, an
 * optional menu icon, optional submit text and a color strip. The constructor applies the XML
 * attributes once. The setters then change the title, count and submit text, or attach click
 * listeners to the back, menu and submit views.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceuoversea.R;

public class TitleBar extends RelativeLayout {

    private TextView titleView;
    private TextView headerView;
    private TextView countView;
    private View navigationView;
    private ImageView menuView;
    private View colorBar;
    private TextView submitView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_title_bar, this);

        titleView = (TextView) findViewById(R.id.tv_title);
        headerView = (TextView) findViewById(R.id.tv_header);
        countView = (TextView) findViewById(R.id.tv_count);
        navigationView = findViewById(R.id.ll_back);
        menuView = (ImageView) findViewById(R.id.iv_menu);
        colorBar = findViewById(R.id.vw_color_bar);
        submitView = (TextView) findViewById(R.id.tv_submit);

        // The styleable comes from a different R class than the layout, and the array is recycled
        // in finally.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.lemon.faceu.R.styleable.TitleBar,
                defStyleAttr, 0);
        try {
            String title = typedArray.getString(0);
            String header = typedArray.getString(1);
            Drawable menu = typedArray.getDrawable(2);
            // The color strip shows unless the attribute is explicitly set to false.
            Boolean showColorBar = typedArray.getBoolean(3, true);
            String submit = typedArray.getString(4);

            // An empty title or header leaves whatever text the layout already has, whereas the
            // submit text and menu icon are hidden when absent.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            if (!TextUtils.isEmpty(submit)) {
                submitView.setVisibility(VISIBLE);
                submitView.setText(submit);
            } else {
                submitView.setVisibility(GONE);
            }
            if (!TextUtils.isEmpty(header)) {
                headerView.setText(header);
            }
            if (menu != null) {
                menuView.setVisibility(VISIBLE);
                menuView.setImageDrawable(menu);
            } else {
                menuView.setVisibility(GONE);
            }
            colorBar.setVisibility(showColorBar ? VISIBLE : GONE);
        } finally {
            typedArray.recycle();
        }
        // This runs after the attributes, so it replaces any background given in XML.
        setBackgroundColor(getResources().getColor(R.color.white));
    }


    public void setNavigationOnClickListener(final OnClickListener listener) {
        navigationView.setOnClickListener(listener);
    }

    public void setTitle(final CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Zero or a negative number hides and clears the count; for example, 5 shows as (5).
     */
    public void setNum(int num){
        if(num <= 0){
            countView.setVisibility(GONE);
            countView.setText("");
        }else {
            countView.setVisibility(VISIBLE);
            countView.setText(String.format("(%s)", num));
        }
    }

    public void setOnMenuClickListener(final OnClickListener listener) {
        menuView.setOnClickListener(listener);
    }

    public void setSubmitTextColor(int color) {
        submitView.setTextColor(color);
    }

    public void setSubmitClickListener(final OnClickListener listener) {
        submitView.setOnClickListener(listener);
    }

    /**
     * Only changes clickability. A later setSubmitClickListener makes the view clickable again,
     * since View.setOnClickListener sets clickable.
     */
    public void setSubmitClickAble(boolean clickAble) {
        submitView.setClickable(clickAble);
    }

}
