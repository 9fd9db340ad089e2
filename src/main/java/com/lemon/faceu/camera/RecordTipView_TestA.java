/*
 * Shows a single text tip each time onSetupViews runs and hides it 3 seconds later with a
 * fade-out, while onReset cancels the pending hide and hides it at once.
 */
package com.lemon.faceu.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lemon.faceuoversea.R;

public class RecordTipView_TestA extends BaseRelativeLayout {

    private TextView tipText;
    private Handler handler;

    public RecordTipView_TestA(Context context) {
        this(context, null);
    }

    public RecordTipView_TestA(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordTipView_TestA(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The handler is created before inflation because onSetupViews and onReset depend on it.
        init();
        LayoutInflater.from(context).inflate(R.layout.layout_record_tip_test_a, this);
        tipText = (TextView) findViewById(R.id.tv_text_tip);
    }

    void init() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onSetupViews() {
        setVisibility(VISIBLE);
        // Removing the pending hide first restarts the 3-second window instead of stacking hides.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 3000);
    }

    @Override
    protected void onReset() {
        // The null check covers an onReset call made before init has assigned the handler.
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            setVisibility(GONE);
        }
    }


    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The view goes GONE first, then the fade-out animation is started on it.
            setVisibility(GONE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
            startAnimation(anim);
        }
    };

}
