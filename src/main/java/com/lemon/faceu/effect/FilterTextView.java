/*
 * Text overlay that briefly shows a filter name. showText slides it in from the left or right,
 * depending on the switch direction, and hides it after 800 ms. flashText shows it without
 * animation for 1500 ms, and hideText hides it at once. All three share hideRunnable and remove
 * any pending post first, so only the timer from the latest call hides the view.
 */
package com.lemon.faceu.effect;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lemon.faceu.common.events.FilterSwitchEvent;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

/**
 * 滤镜文字右滑左滑的动画View
 */
public class FilterTextView extends TextView {
    private Animation fadeOutAnimation;

    public FilterTextView(Context context) {
        this(context, null);
    }

    public FilterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A 3dp shadow blur with no offset, so the text stays readable over camera content.
        setShadowLayer(CommonUtils.dpToPx(3.0f), 0, 0,
                ContextCompat.getColor(getContext(), R.color.black_twenty_percent));
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        // The fade-out duration is set to 200 ms in code, replacing whatever the animation
        // resource sets.
        fadeOutAnimation.setDuration(200);
    }

    public void showText(String text, String direction) {
        setText(text);
        Animation inAnimation = null;
        if (FilterSwitchEvent.PRE_DIRECTION.equals(direction)) {
            inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_left_in);
        } else if (FilterSwitchEvent.NEXT_DIRECTION.equals(direction)) {
            inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_right_in);
        }
        // Any running animation is cleared before the new slide-in starts, so rapid switches
        // restart it.
        clearAnimation();
        setVisibility(VISIBLE);
        startAnimation(inAnimation);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 800);
    }

    public void flashText(String text) {
        setText(text);
        setVisibility(VISIBLE);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 1500);
    }

    public void hideText() {
        removeCallbacks(hideRunnable);
        clearAnimation();
        setVisibility(GONE);
    }

    /**
     * Started by the two show methods' delayed posts: it starts the fade-out and sets the view to
     * GONE.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            startAnimation(fadeOutAnimation);
            setVisibility(GONE);
        }
    };
}
