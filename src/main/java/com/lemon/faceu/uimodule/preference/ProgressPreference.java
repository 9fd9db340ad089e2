/*
 * Settings row that swaps a trailing arrow icon for a progress spinner while work runs, and can
 * show a tip icon. View references are captured in onBindView. The tip state lives in a field, so
 * it can be set before binding and is re-applied on every bind, with icon changes posted to the
 * main thread.
 */
package com.lemon.faceu.uimodule.preference;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lemon.faceu.uimodule.R2;

/**
 * 自定义样式的 preference，使用 layout_progress_preference 布局。
 */
public class ProgressPreference extends Preference {
    ProgressBar progressBar;
    ImageView nextIcon;
    ImageView tipIcon;
    /**
     * Kept across binds. setTipVisible updates it at once, even though the icon change itself is
     * posted.
     */
    boolean tipVisible = false;

    public ProgressPreference(Context context) {
        this(context, null);
    }

    public ProgressPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressPreference(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R2.LayoutResources.layout_progress_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        progressBar = (ProgressBar) view.findViewById(R2.IdResources.pb_progressing);
        nextIcon = (ImageView) view.findViewById(R2.IdResources.iv_next);
        tipIcon = (ImageView) view.findViewById(R2.IdResources.iv_tip);
        setTipVisible(tipVisible);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called after onBindView, because it uses the bound views without a null check. True
     * shows the spinner and hides the arrow; false does the reverse.
     */
    public void setProgressing(boolean progressing) {
        progressBar.setVisibility(progressing ? View.VISIBLE : View.INVISIBLE);
        nextIcon.setVisibility(progressing ? View.INVISIBLE : View.VISIBLE);
    }

    public void setTipVisible(boolean visible) {
        if (visible) {
            tipVisible = true;

            // Posting defers the change to the main thread. The null check covers a post that runs
            // before the row is bound.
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
