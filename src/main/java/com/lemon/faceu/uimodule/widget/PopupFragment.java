/*
 * Base for transparent popup fragments that wrap subclass content in a shared frame with a title,
 * negative and positive buttons and a progress bar. onCreateView inflates the frame and then
 * inflates the subclass layout from getContentLayoutRes() into the content slot. It caches the
 * shared views, wires the click listeners to the abstract onPositiveClick and onNegativeClick,
 * calls initContent and attaches the enter animation. finish() plays an exit animation on the
 * content and pops the fragment when that animation ends.
 */
package com.lemon.faceu.uimodule.widget;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public abstract class PopupFragment extends FuFragment {

    @Override
    protected boolean isTransparent() {
        return true;
    }

    /**
     * These view fields are null until onCreateView runs. Several setters check for that, but
     * showProgress, hideProgress and isPositiveEnabled do not, so call them only after the view
     * exists.
     */
    TextView titleView;
    RelativeLayout titleContainer;
    LinearLayout contentView;
    Button negativeButton;
    Button positiveButton;
    ProgressBar progressBar;

    /**
     * Swaps the positive button for the spinner; hideProgress reverses the swap.
     */
    protected void showProgress() {
        positiveButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
        positiveButton.setVisibility(View.VISIBLE);
    }

    protected void setNegativeText(String text) {
        if (negativeButton != null) {
            negativeButton.setText(text);
            negativeButton.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    protected void setPositiveText(String text) {
        if (positiveButton != null) {
            positiveButton.setText(text);
            positiveButton.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    protected void setTitleText(String text) {
        if (titleView != null) {
            titleView.setText(text);
            // Visibility is set on the whole title container, not the text view, so empty text
            // hides the entire title area.
            titleContainer.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    protected void setTitle(Spanned title) {
        if (titleView != null) {
            titleView.setText(title);
            // Unlike setTitleText, only a null Spanned hides the container; a non-null but empty
            // one keeps it shown.
            titleContainer.setVisibility(title == null ? View.GONE : View.VISIBLE);
        }
    }

    protected void setPositiveEnabled(boolean enabled) {
        if (positiveButton != null) {
            positiveButton.setEnabled(enabled);
        }
    }

    public boolean isPositiveEnabled() {
        return positiveButton.isEnabled();
    }

    /**
     * Each click is bracketed by the trace engine's enter and exit calls around the subclass hook.
     */
    View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            onPositiveClick();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    abstract protected void onPositiveClick();

    View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            onNegativeClick();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    abstract protected void onNegativeClick();

    // Swallows touches so they don't fall through to the views behind the popup.
    View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Subclasses return true to give the root the dim color resource as its background. The
     * default leaves the root background as the layout defines it.
     */
    public boolean shouldDimBackground() {
        return false;
    }

    public Animation createEnterAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.anim_popup_in);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R2.LayoutResources.layout_popup_fragment, container, false);
        contentView = (LinearLayout) root.findViewById(R2.IdResources.rl_popup_fragment_content);

        FrameLayout content = (FrameLayout)root.findViewById(R2.IdResources.fl_popup_fragment_ctn);
        // A result of zero or less skips inflation, but initContent still runs with the empty
        // frame.
        if (getContentLayoutRes() > 0) {
            inflater.inflate(getContentLayoutRes(), content, true);
        }

        negativeButton = (Button)root.findViewById(R2.IdResources.btn_negative);
        negativeButton.setOnClickListener(negativeClickListener);

        positiveButton = (Button)root.findViewById(R2.IdResources.btn_positive);
        positiveButton.setOnClickListener(positiveClickListener);

        progressBar = (ProgressBar)root.findViewById(R2.IdResources.pb_progressing);
        progressBar.setVisibility(View.GONE);

        titleContainer = (RelativeLayout)root.findViewById(R2.IdResources.rl_popup_fragment_title_ctn);
        titleView = (TextView)root.findViewById(R2.IdResources.tv_popup_fragment_title);

        View contentTouchTarget = root.findViewById(R2.IdResources.rl_popup_fragment_ctn);
        contentTouchTarget.setOnTouchListener(consumeTouchListener);

        // Runs after every shared view is found and both click listeners are attached, so
        // initContent may call the setters and showProgress.
        initContent(content);

        Animation animation = createEnterAnimation();
        // The enter animation is attached to the content panel, not the root, so any dimmed
        // background appears without animating.
        contentView.setAnimation(animation);
        if (shouldDimBackground()) {
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R2.ColorResources.black_seventy_percent));
        }

        return root;
    }

    abstract protected void initContent(FrameLayout content);

    abstract protected int getContentLayoutRes();

    @Override
    public void finish() {
        // Calling finish after the fragment has left its activity only logs an error, because
        // loading the exit animation needs the activity as context.
        if (getActivity() == null) {
            Logger.e("PopupFragment", "call finish after been detach");
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.anim_popup_out);
        // Fill-after holds the content in its end state until popSelf removes the fragment from
        // the animation-end callback.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popSelf();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentView.startAnimation(animation);

    }

}
