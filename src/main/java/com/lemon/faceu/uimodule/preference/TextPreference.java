/*
 * Settings row with a trailing arrow and a loading spinner. Arrow visibility is kept in
 * arrowHidden and re-applied in onBindView. The show and hide methods update that flag immediately
 * and post the view change to the main thread; the posted change does nothing when the row is not
 * yet bound.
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
 * 自定义样式的 preference，使用 layout_tip_preference 布局。
 */
public class TextPreference extends Preference {
    ImageView arrowIcon;
    ProgressBar loadingBar;

    boolean arrowHidden = false;

    /**
     * Shared main-looper handler used by the loading methods. The arrow methods create their own
     * handler on each call instead.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    public TextPreference(Context context) {
        this(context, null);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextPreference(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R2.LayoutResources.layout_tip_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        arrowIcon = (ImageView) view.findViewById(R2.IdResources.iv_next);
        loadingBar = (ProgressBar) view.findViewById(R2.IdResources.pb_loading);

        // Binding applies the stored flag, so an arrow hidden before the row appeared stays
        // hidden.
        if (arrowHidden) {
            arrowIcon.setVisibility(View.INVISIBLE);
        } else {
            arrowIcon.setVisibility(View.VISIBLE);
        }

        view.setVisibility(View.VISIBLE);
    }

    public void hideArrow() {
        arrowHidden = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != arrowIcon) {
                    arrowIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void showArrow() {
        arrowHidden = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != arrowIcon) {
                    arrowIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Loading state is not stored, so it only takes effect when the row is already bound. The
     * summary is reset to 0.0M only in that case as well.
     */
    public void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                    setSummary("0.0M");
                }
            }
        });
    }

    public void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != loadingBar) {
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
