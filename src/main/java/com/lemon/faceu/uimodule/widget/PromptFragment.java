/*
 * Base for transparent prompt fragments that frame subclass content with a title and subtitle, a
 * negative and a positive button, a progress bar and an optional translucent backdrop.
 * onCreateView caches the shared views and attaches listeners. It then applies the arguments
 * Bundle through the keys declared here before inflating the subclass layout and calling
 * initContent. Finally it attaches the enter animation unless the arguments turn it off. Button
 * clicks are passed to the abstract onPositiveClick and onNegativeClick.
 */
package com.lemon.faceu.uimodule.widget;

import android.os.Bundle;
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

import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public abstract class PromptFragment extends FuFragment{
    /**
     * Keys read in onCreateView. A missing CANCEL_BOLD reads as false and a missing CANCEL_COLOR
     * as 0, while missing NEED_ANIM_PARM and NEED_SHOW_BOTTOM_PARM default to true.
     */
    public final static String TITLE_PARM = "prompfragment:title";
    public final static String SUBTITLE_PARM = "prompfragment:sub_title";
    public final static String NEGATIVE_PARM = "promptfragment:negative";
    public final static String CANCEL_BOLD = "promptfragment:cancel_bold";
    public final static String CANCEL_COLOR = "promtfragment:cancel_color";
    public final static String POSITIVE_PARM = "promptfragment:positive";
    public final static String NEED_ANIM_PARM = "promptfragment:needanim";
    public final static String NEED_SHOW_BOTTOM_PARM = "promptfragment:needshowbottom";

    /**
     * View fields stay null until onCreateView. Setters that check for null do nothing before
     * then, while setButtonsVisible and setBackgroundTranslucent need the view to exist.
     */
    TextView titleView;
    TextView subtitleView;
    Button negativeButton;
    Button positiveButton;
    View dividerView;
    RelativeLayout promptContainer;
    LinearLayout buttonsContainer;

    protected LinearLayout contentLayout;
    FrameLayout contentFrame;
    RelativeLayout titleContainer;
    RelativeLayout okContainer;

    ProgressBar progressBar;

    @Override
    protected boolean isTransparent() {
        return true;
    }

    abstract protected void initContent(FrameLayout content);

    abstract protected int getContentLayoutRes();

    /**
     * color is a resolved color value compared with the app color. An exact match gives the button
     * the text color selector and anything else gets the hint selector; the raw color is used only
     * if loading the selector throws. For example, a missing CANCEL_COLOR arrives as 0 and gets
     * the hint selector unless the app color itself is 0. The flag sets fake bold on the button's
     * paint.
     */
    protected void setNegativeButton(String text, Boolean isPositiveBold, int color) {
        if (negativeButton != null) {
            negativeButton.getPaint().setFakeBoldText(isPositiveBold);
            negativeButton.setText(text);
            if (color == getResources().getColor(R2.ColorResources.app_color)) {
                try {
                    negativeButton.setTextColor(getResources().getColorStateList(R2.ColorResources.text_color_selector));
                } catch (Exception e) {
                    negativeButton.setTextColor(color);
                }
            } else {
                try {
                    negativeButton.setTextColor(getResources().getColorStateList(R2.ColorResources.hint_text_color_selector));
                } catch (Exception e) {
                    negativeButton.setTextColor(color);
                }
            }
            // Empty text hides dividerView along with the button.
            negativeButton.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View
                    .VISIBLE);
            dividerView.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Visibility is toggled on okContainer rather than the button, and the spinner is reset to
     * invisible, which also clears any earlier showProgress.
     */
    protected void setPositiveButton(String text) {
        if (positiveButton != null) {
            positiveButton.setText(text);
            okContainer.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while the
     * spinner shows.
     */
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void setTitleAndSubtitle(String title, String subtitle) {
        if (titleContainer != null) {
            titleView.setText(title);
            subtitleView.setText(subtitle);
            // The subtitle and the title container are hidden independently. An empty title hides
            // the container even when a subtitle is given.
            subtitleView.setVisibility(StringUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            titleContainer.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    protected void setButtonsVisible(boolean isVisible) {
        buttonsContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches the outer prompt container between the translucent prompt color and the transparent
     * color.
     */
    public void setBackgroundTranslucent(boolean isTranslucent) {
        if (isTranslucent) {
            promptContainer.setBackgroundColor(getResources().getColor(R2.ColorResources.prompt_translucent_background));
        } else {
            promptContainer.setBackgroundColor(getResources().getColor(R2.ColorResources.transparent));
        }
    }

    // Swallows touches so they don't fall through to the views behind the prompt.
    View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            onNegativeClick();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    abstract protected void onNegativeClick();

    View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            onPositiveClick();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    abstract protected void onPositiveClick();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R2.LayoutResources.layout_prompt_fragment, container, false);

        titleContainer = (RelativeLayout)root.findViewById(R2.IdResources.rl_prompt_dialog_title_ctn);
        promptContainer = (RelativeLayout)root.findViewById(R2.IdResources.rl_prompt_fragment_ctn);
        titleView = (TextView)root.findViewById(R2.IdResources.tv_prompt_dialog_title);
        subtitleView = (TextView)root.findViewById(R2.IdResources.tv_prompt_dialog_subtitle);
        contentFrame = (FrameLayout)root.findViewById(R2.IdResources.fl_prompt_content);
        negativeButton = (Button)root.findViewById(R2.IdResources.btn_negative);
        positiveButton = (Button)root.findViewById(R2.IdResources.btn_positive);
        dividerView = root.findViewById(R2.IdResources.v_prompt_divider);
        okContainer = (RelativeLayout)root.findViewById(R2.IdResources.rl_prompt_ok_container);
        contentLayout = (LinearLayout)root.findViewById(R2.IdResources.ll_prompt_fragment_content);
        progressBar = (ProgressBar) root.findViewById(R2.IdResources.pb_progressing);

        buttonsContainer = (LinearLayout)root.findViewById(R2.IdResources.ll_negative_and_positive);

        // Views are found and listeners attached before the arguments are applied, because the
        // setters skip their work while the fields are null.
        promptContainer.setOnTouchListener(consumeTouchListener);
        negativeButton.setOnClickListener(negativeClickListener);
        positiveButton.setOnClickListener(positiveClickListener);
        boolean needAnim = true;
        Bundle args = getArguments();
        // With no arguments, title, buttons and divider keep the visibility the layout gives them,
        // and the animation still runs.
        if (args != null) {
            setTitleAndSubtitle(args.getString(TITLE_PARM), args.getString(SUBTITLE_PARM));
            setNegativeButton(args.getString(NEGATIVE_PARM), args.getBoolean(CANCEL_BOLD), args
                    .getInt(CANCEL_COLOR));
            setPositiveButton(args.getString(POSITIVE_PARM));
            needAnim = args.getBoolean(NEED_ANIM_PARM, true);
            setButtonsVisible(args.getBoolean(NEED_SHOW_BOTTOM_PARM, true));
        }

        // Subclass content is inflated after the arguments are applied. A resource of zero or less
        // skips inflation, yet initContent still runs on the empty frame.
        if (getContentLayoutRes() > 0) {
            inflater.inflate(getContentLayoutRes(), contentFrame, true);
        }
        initContent(contentFrame);

        // The animation is attached to the whole root, not just the content area.
        if (needAnim) {
            Animation animation = AnimationUtils.loadAnimation(root.getContext(), R2.AnimResources.anim_dialog_popup_in);
            root.setAnimation(animation);
        }

        return root;
    }

}
