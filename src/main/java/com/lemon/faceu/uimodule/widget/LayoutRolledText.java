/*
 * A two-line title view. scrollUp shifts the title up by 6 dp at once and shows the subtitle;
 * after scrollDelay ms a Handler message rolls it back, fading and hiding the subtitle and sliding
 * the title down over 500 ms. Repeated scrollUp calls restart the delay, and the scrolled flag
 * stops the shift from stacking. The layout is inflated only in the attribute-set constructor.
 * reset cancels a pending rollback and clears the animations so a recycled row starts fresh.
 */
package com.lemon.faceu.uimodule.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;

public class LayoutRolledText extends RelativeLayout
{

    TextView titleView;
    public TextView subTitleView;
    /**
     * True while the title is shifted up; resetPosition and init clear it.
     */
    boolean scrolled = false;
    String title, subTitle;
    int scrollDelay = 2000;
    int scrollDistance = StringUtils.dpToPx(getContext(), 6.0F);
    AnimationHandler animationHandler;

    public LayoutRolledText(Context context)
    {
        super(context);
    }

    public LayoutRolledText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R2.LayoutResources.layout_rolledtext, this);

        titleView = (TextView) findViewById(R2.IdResources.textview_rolledtext_title);
        subTitleView = (TextView) findViewById(R2.IdResources.textview_rolledtext_subtitle);

        init();
    }

    /**
     * Also creates a fresh handler, so reset leaves no queued rollback tied to the old one.
     */
    void init()
    {
        titleView.setVisibility(VISIBLE);
        subTitleView.setVisibility(VISIBLE);
        scrolled = false;

        animationHandler = new AnimationHandler();
    }

    public void setTitle(String text)
    {
        title = text;
        titleView.setText(title);
    }

    public void setSubTitle(String text)
    {
        subTitle = text;
        subTitleView.setText(subTitle);
    }

    public void setSubTitle(int resId)
    {
        subTitle = getContext().getString(resId);
        subTitleView.setText(subTitle);
    }

    public void scrollUp()
    {
        animationHandler.scrollUp();
    }

    /**
     * Puts a recycled row back to its first state: no pending roll back, title in place.
     */
    public void reset()
    {
        // Cancelling first keeps a queued rollback from animating after the reset.
        animationHandler.cancelPending();
        titleView.clearAnimation();
        subTitleView.clearAnimation();
        init();
    }

    /**
     * Uses message code 0 only, meaning "roll back"; it is bound to the looper of the thread that
     * built the view.
     */
    class AnimationHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            resetPosition();
        }

        public void cancelPending()
        {
            if (hasMessages(0))
            {
                removeMessages(0);
            }
        }

        public void scrollUp()
        {
            // Only one rollback stays queued; for example, scrollUp calls at 0 ms and 1500 ms give
            // a single rollback at 3500 ms.
            cancelPending();

            if (!scrolled)
            {
                int offset = -scrollDistance;

                Animation animation = new TranslateAnimation(
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, offset);
                // A zero duration with fillAfter makes the title jump up and stay there.
                animation.setDuration(0);
                animation.setFillAfter(true);

                titleView.startAnimation(animation);
                subTitleView.setVisibility(VISIBLE);

                scrolled = true;
            }

            // Rolls back scrollDelay ms after the last scrollUp.
            sendEmptyMessageDelayed(0, scrollDelay);
        }

        void resetPosition()
        {
            subTitleView.setVisibility(GONE);

            Animation fadeOutAni = AnimationUtils.loadAnimation(AppContext.getInstance().getContext(), R2.AnimResources.subtitle_fadeout);
            subTitleView.startAnimation(fadeOutAni);
            scrolled = false;


            int offset = scrollDistance;

            // Starts at -scrollDistance, where scrollUp left the title, and ends at its normal
            // position.
            Animation animation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, -offset,
                    Animation.ABSOLUTE, 0);
            animation.setDuration(500);
            animation.setFillAfter(true);

            titleView.startAnimation(animation);
        }

    }

}
