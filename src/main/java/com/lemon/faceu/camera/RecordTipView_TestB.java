/*
 * Shows one of two text tips: a tap-versus-long-press hint at most once per day through onToggle,
 * and a long-press-to-record hint through onAnimate once shoot events have been counted twice.
 * Config keys 44 and 45 store when each tip was last shown, and a timestamp from today suppresses
 * that tip. The shoot count and shown flags are static, so every instance shares them. Both event
 * listeners are registered on attach and removed on detach, and the setVisibility override keeps
 * tipShowing in step so that refreshTipsLocation only moves a visible tap tip.
 */
package com.lemon.faceu.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.events.EffectOrFilterBtnClickEvent;
import com.lemon.faceu.common.events.ShootActionEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

public class RecordTipView_TestB extends BaseRelativeLayout {

    private TextView tipText;
    private Handler handler;
    /**
     * Static, so once set, onToggle does nothing more for any instance for the rest of the
     * process.
     */
    public static boolean hasShownTapTip = false;
    private long lastEventStamp = 0;
    /**
     * Set only when the tap tip is shown, and cleared whenever any instance goes GONE.
     */
    private static boolean tipShowing = false;

    /**
     * Margins in dp, converted in setTipsLocation: 70 near the ear, 120 otherwise.
     */
    private static int maxShootTips = 2;
    private static int farBottomMargin = 120;
    private static int nearBottomMargin = 70;

    /**
     * Counted by shootActionListener and reset to 0 when the long-press tip shows or an index-2
     * shoot event arrives.
     */
    private static int shootTipCount = 0;

    public RecordTipView_TestB(Context context) {
        this(context, null);
    }

    public RecordTipView_TestB(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordTipView_TestB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        LayoutInflater.from(context).inflate(R.layout.layout_record_tip_test_b, this);
        tipText = (TextView) findViewById(R.id.tv_text_tip);
    }

    void init() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The event names must match the ones passed to removeListener in onDetachedFromWindow.
        EventPool.getInstance().addListener("ShootActionEvent", shootActionListener);
        EventPool.getInstance().addListener("EffectOrFilterBtnClickEvent", effectBtnListener);
    }

    @Override
    protected void onToggle(boolean nearEar) {
        if (!hasShownTapTip) {
            // Key 44 holds the time the tap tip was last shown, with 0 meaning never; if it is
            // already today, the tip is only marked as shown, without being displayed.
            long ts = AppContext.getInstance().getConfigStorage().getLong(44, 0);
            if (ts == 0 || !StringUtils.isToday(ts)) {
                tipText.setText("点击拍照，长按录像");
                setTipsLocation(nearEar);
                setVisibility(VISIBLE);
                this.handler.removeCallbacks(hideRunnable);
                this.handler.postDelayed(hideRunnable, 3000);
                // Storing the current time suppresses the tap tip for the rest of today.
                AppContext.getInstance().getConfigStorage().setLong(44, System.currentTimeMillis());
                hasShownTapTip = true;
                tipShowing = true;
            } else {
                hasShownTapTip = true;
            }
        }
    }

    @Override
    protected void onAnimate(boolean nearEar) {
        // E.g. after two counted shoot events the count is 2; the tip shows if key 45 is not
        // today, and the count drops back to 0.
        if (shootTipCount >= maxShootTips) {
            long ts = AppContext.getInstance().getConfigStorage().getLong(45, 0);
            if (ts == 0 || !StringUtils.isToday(ts)) {
                tipText.setText("长按拍摄视频");
                setTipsLocation(nearEar);
                setVisibility(VISIBLE);
                this.handler.removeCallbacks(hideRunnable);
                this.handler.postDelayed(hideRunnable, 2000);
                AppContext.getInstance().getConfigStorage().setLong(45, System.currentTimeMillis());
                shootTipCount = 0;
            }
        }
    }

    @Override
    protected void onReset() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            setVisibility(GONE);
        }
    }

    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
            startAnimation(anim);
        }
    };


    EventListener shootActionListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            if (event instanceof ShootActionEvent) {
                ShootActionEvent e = (ShootActionEvent) event;
                // Index −1 or 0 adds to the count, but only while key 45 is not today and the
                // count is below the limit; a repeated event timestamp is counted once.
                if (e.enabled) {
                    if (e.index == -1 || e.index == 0) {
                        long ts = AppContext.getInstance().getConfigStorage().getLong(45, 0);
                        if (!StringUtils.isToday(ts) && shootTipCount < maxShootTips) {
                            if (e.timestamp != lastEventStamp) {
                                ++shootTipCount;
                                lastEventStamp = e.timestamp;
                            }
                        }
                    } else if (e.index == 2) {
                        // An index-2 event clears the count and stamps key 45 as if the tip had
                        // been shown today, which blocks the long-press tip until tomorrow.
                        shootTipCount = 0;
                        AppContext.getInstance().getConfigStorage().setLong(45, System.currentTimeMillis());
                    }
                }
            }
            return false;
        }
    };

    private EventListener effectBtnListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            EffectOrFilterBtnClickEvent e = (EffectOrFilterBtnClickEvent) event;
            // Button index 11 hides the tip at once and cancels its pending hide.
            if (e.btnIndex == 11) {
                onReset();
            }
            return false;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventPool.getInstance().removeListener("ShootActionEvent", shootActionListener);
        EventPool.getInstance().removeListener("EffectOrFilterBtnClickEvent", effectBtnListener);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Every path that hides the view, including hideRunnable and onReset, passes through here.
        if (visibility == GONE) {
            tipShowing = false;
        }
    }

    public void refreshTipsLocation(boolean nearEar) {
        if (tipShowing) {
            setTipsLocation(nearEar);
        }
    }

    private void setTipsLocation(boolean nearEar) {
        // Requires the parent to give this view RelativeLayout.LayoutParams; the bottom margin
        // sets how far the tip sits from the bottom.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        if (nearEar) {
            params.bottomMargin = CommonUtils.dpToPx(nearBottomMargin);
        } else {
            params.bottomMargin = CommonUtils.dpToPx(farBottomMargin);
        }
        setLayoutParams(params);
    }
}
