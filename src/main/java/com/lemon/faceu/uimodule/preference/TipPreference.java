/*
 * TextPreference that can also show or hide a tip icon. The superclass bind runs first, so the
 * arrow and spinner are set up. Then the tip icon is looked up and its stored visibility is
 * re-applied. setTipVisible records the flag at once and posts the view change to the main thread.
 */
package com.lemon.faceu.uimodule.preference;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lemon.faceu.uimodule.R2;

/**
 * 带提示图标的 TextPreference，沿用 layout_tip_preference 布局。
 */
public class TipPreference extends TextPreference {
    ImageView tipIcon;

    boolean tipVisible = false;

    public TipPreference(Context context) {
        this(context, null);
    }

    public TipPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipPreference(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        tipIcon = (ImageView) view.findViewById(R2.IdResources.iv_tip);
        // Re-applying on bind lets a tip set before the row was shown take effect. The null check
        // in the posted task skips rows that were never bound.
        setTipVisible(tipVisible);
    }

    public void setTipVisible(boolean visible) {
        if (visible) {
            tipVisible = true;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != tipIcon) {
                        tipIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            tipVisible = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != tipIcon) {
                        tipIcon.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }
    }
}
