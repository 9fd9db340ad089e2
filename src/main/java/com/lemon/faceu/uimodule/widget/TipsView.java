/*
 * Top-of-screen tip banner fed from a FIFO queue. addTip enqueues a message with its background
 * color, display time and icon mode, and showNextTip puts the head of the queue on screen and
 * starts a countdown whose tick calls showNextTip again. All showing and hiding goes through the
 * overridden setVisibility, which plays the pop-in or pop-out animation. currentTip and startTick
 * record what is on screen and when it started, so a forced call can leave a tip up until its time
 * is nearly over.
 */
package com.lemon.faceu.uimodule.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Toast 的独立实现, 专门用于展示一些顶部tips
 * 请注意 ! 此view的展示与隐藏完全是由 setVisibility 控制
 */

public class TipsView extends FrameLayout {
    public TipsView(Context context) {
        this(context, null);
    }

    public TipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the banner layout into this view itself and loads both animations once; they are
     * reused for every show and hide.
     */
    public TipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View rootView = LayoutInflater.from(getContext()).inflate(R2.LayoutResources.layout_queue_top_tip_view, this);
        messageView = (TextView) rootView.findViewById(R2.IdResources.tv_queue_top_tips_view);
        iconView = (ImageView) rootView.findViewById(R2.IdResources.iv_queue_top_tips_view);
        loadingView = (ProgressBar) rootView.findViewById(R2.IdResources.pb_processing);

        popupInAnim = AnimationUtils.loadAnimation(getContext(), R2.AnimResources.anim_tips_popup_in);
        popupOutAnim = AnimationUtils.loadAnimation(getContext(), R2.AnimResources.anim_tips_popup_out);
    }

    /**
     * Each countdown tick tries to advance with force, so a tip whose time is not nearly up stays
     * on screen.
     */
    CountdownTimer.TimerListener tickCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            showNextTip(true);
        }
    };
    /**
     * Runs on the main looper, so ticks arrive on the UI thread, where the views may be touched.
     */
    CountdownTimer ticker = new CountdownTimer(Looper.getMainLooper(), tickCallback);

    TextView messageView;
    ImageView iconView;
    ProgressBar loadingView;
    Animation popupInAnim;
    Animation popupOutAnim;

    /**
     * With force=true the new tip waits behind the current one; with force=false it is shown at
     * once and any older tips still waiting are dropped.
     */
    public void addTip(String msg, int bgColor, int length, int iconId, boolean force) {
        tipQueue.add(new TipItem(msg, bgColor, length, iconId));
        showNextTip(force);
    }

    TipItem currentTip;
    long startTick;
    Queue<TipItem> tipQueue = new LinkedList<>();

    void showNextTip(boolean force) {
        long curTick = CommonUtils.currentTimeMillis();
        // 当前 tip 展示未满原定长度, 继续显示当前 tip
        final int delta = 100;
        // With length 2000 and a start at t, a forced call at t+1800 returns (1800 < 1900), while
        // one at t+1950 moves on; the 100 ms margin lets a tick that lands slightly early still
        // advance.
        if (null != currentTip && force && (curTick - startTick < currentTip.length - delta)) {
            Logger.i(
                "QueueTopTipView",
                "startTick: %d, length: %d, curTick: %d",
                startTick,
                currentTip.length,
                curTick
            );
            return;
        }
        currentTip = null;

        // A non-forced call keeps only the newest queued tip, so it replaces the current one
        // without waiting.
        if (!force) {
            while (tipQueue.size() > 1) {
                tipQueue.poll();
            }
        }

        // 无新 tip, 隐藏
        if (tipQueue.size() <= 0) {
            Logger.i("QueueTopTipView", "no item in queue");
            setVisibility(View.INVISIBLE);
            return;
        }

        currentTip = tipQueue.poll();
        startTick = CommonUtils.currentTimeMillis();
        setBackgroundColor(currentTip.color);
        messageView.setText(StringUtils.nullToEmpty(currentTip.text));
        // The icon id doubles as a mode: -2 shows the spinner with text, -1 the spinner only, 0
        // text only, and any other value is a drawable resource shown beside the text.
        if (currentTip.id == -2) {
            loadingView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
        } else if (currentTip.id == -1) {
            loadingView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        } else if (currentTip.id == 0) {
            iconView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            iconView.setImageResource(currentTip.id);
            iconView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        // The countdown runs for this tip's length, and its tick then hides or replaces the tip.
        ticker.start(currentTip.length);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Clearing first stops any running animation so the new one starts from its beginning; the
        // out animation plays even when the view is already hidden.
        clearAnimation();
        if (View.INVISIBLE == visibility || View.GONE == visibility) {
            startAnimation(popupOutAnim);
        } else {
            startAnimation(popupInAnim);
        }

        super.setVisibility(visibility);
    }

    /**
     * One queued tip; id holds the iconId value, including its sentinel modes.
     */
    static class TipItem {
        public String text;
        public int color;
        public int length;
        public int id;

        public TipItem(String text, int color, int length, int iconId) {
            this.text = text;
            this.color = color;
            this.length = length;
            this.id = iconId;
        }
    }
}
