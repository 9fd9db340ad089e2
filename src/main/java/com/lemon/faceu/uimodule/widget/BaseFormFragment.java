/*
 * Base for pages shown inside a parent fragment that implements DialogCallback. It inflates a
 * shared frame holding a fake status bar, a title bar, negative and positive buttons and a
 * progress bar, then inflates the subclass's content layout into that frame. onCreateView binds
 * every shared view before it calls onContentViewCreated, so subclasses can use the title, button
 * and progress helpers from there, and only afterwards does it tell the parent onChildReady.
 * Button taps go to the abstract onPositiveClick and onNegativeClick. showProgress swaps the
 * positive button for the spinner until hideProgress swaps it back.
 */
package com.lemon.faceu.uimodule.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuChildFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public abstract class BaseFormFragment extends FuChildFragment {
    /**
     * Plain holder that a page fills and hands to the parent's showDialog; cancelable defaults to
     * false, and any field left unset is passed along as null.
     */
    public static class DialogConfig {
        public String title;
        public String confirmText;
        public View.OnClickListener confirmClickListener;
        public String cancelText;
        public View.OnClickListener cancelClickListener;
        public boolean cancelable = false;
    }

    /**
     * Contract the parent fragment must implement: onCreateView and subclasses cast
     * getParentFragment() to it, so a parent that does not implement it fails with a
     * ClassCastException.
     */
    public interface DialogCallback {
        void onPageSwitch(boolean clear, BaseFormFragment previous, BaseFormFragment target);

        void onChildAttached();

        void onChildDetaching();

        void onChildReady();

        void onBackRequested();

        void showDialog(DialogConfig config);

        void onPopupInStart();

        void onPopupOutStart();

        void onDismissed();
    }

    /**
     * These shared views are null until onCreateView binds them; the text and enable setters check
     * for null first, while showProgress, hideProgress, isPositiveEnabled and setRootVisible need
     * onCreateView to have run.
     */
    protected RelativeLayout rootView;
    RelativeLayout titleContainer;
    Button negativeButton;
    Button positiveButton;
    ProgressBar progressBar;
    TextView titleView;

    /**
     * Layout to inflate into the content area; returning -1 leaves the area empty.
     */
    protected abstract int getContentLayoutId();

    /** The activity hosting this page (null while detached). */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    protected abstract void onContentViewCreated(View contentView);

    /** The page is leaving for the next one: its keyboard goes down. */
    protected void dismissForm() {
        if (null != getActivity() && null != rootView) {
            KeyboardUtils.hideKeyboardForView(getActivity(), rootView);
        }
    }

    protected abstract void onPositiveClick();

    protected abstract void onNegativeClick();

    /**
     * Each wrapper brackets the abstract handler with the tracing engine's enter and exit calls,
     * so handlers need no tracing of their own.
     */
    View.OnClickListener positiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            BaseFormFragment.this.onPositiveClick();
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    View.OnClickListener negativeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            BaseFormFragment.this.onNegativeClick();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * While the spinner is visible, setPositiveText changes the label but does not show the button
     * again.
     */
    protected void showProgress() {
        positiveButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
        positiveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Empty or null text hides the button instead of showing an empty one; the text is still set.
     */
    protected void setNegativeText(String text) {
        if (null != negativeButton) {
            negativeButton.setText(text);
            if (StringUtils.isEmpty(text)) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setPositiveText(String text) {
        if (null != positiveButton) {
            positiveButton.setText(text);
            // While progress is shown the button stays GONE, so a new label appears only once
            // hideProgress runs.
            if (progressBar.getVisibility() == View.VISIBLE) { // NOTE: progress showing now.
                return;
            }

            if (StringUtils.isEmpty(text)) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the whole title bar for empty or null text; setTitle below hides it only for a null
     * Spanned.
     */
    protected void setTitleText(String text) {
        if (null != titleView) {
            titleView.setText(text);
            if (StringUtils.isEmpty(text)) {
                titleContainer.setVisibility(View.GONE);
            } else {
                titleContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTitle(Spanned text) {
        if (null != titleView) {
            titleView.setText(text);
            if (text == null) {
                titleContainer.setVisibility(View.GONE);
            } else {
                titleContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void playTitleAnimation() {
        if (null != titleView) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R2.AnimResources.anim_title_in);
            titleView.startAnimation(animation);
        }
    }

    protected void setPositiveEnabled(boolean enabled) {
        if (null != positiveButton) {
            positiveButton.setEnabled(enabled);
        }
    }

    public boolean isPositiveEnabled() {
        return positiveButton.isEnabled();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The frame is inflated unattached and returned for the framework to attach; the status
        // bar spacer is sized before any content goes in.
        rootView = (RelativeLayout) inflater.inflate(R2.LayoutResources.layout_child_pull_down_fragment, container, false);
        fitStatusBar(rootView);
        final RelativeLayout contentLayout = (RelativeLayout) rootView.findViewById(R2.IdResources.fl_child_pull_down_fragment_ctn);
        // getContentLayoutId is called twice here, so it has to return the same value both times;
        // -1 skips content inflation.
        if (-1 != getContentLayoutId()) {
            inflater.inflate(getContentLayoutId(), contentLayout, true);
        }

        negativeButton = (Button) rootView.findViewById(R2.IdResources.btn_negative);
        negativeButton.setOnClickListener(negativeClickListener);
        positiveButton = (Button) rootView.findViewById(R2.IdResources.btn_positive);
        positiveButton.setOnClickListener(positiveClickListener);
        progressBar = (ProgressBar) rootView.findViewById(R2.IdResources.pb_progressing);
        progressBar.setVisibility(View.GONE);

        // Title views are bound before onContentViewCreated so that a subclass can set its title
        // there.
        titleContainer = (RelativeLayout) rootView.findViewById(R2.IdResources.rl_child_pull_down_fragment_title_ctn);
        titleView = (TextView) rootView.findViewById(R2.IdResources.tv_child_pull_down_fragment_title);

        // The parent hears onChildReady only after the subclass has set up its content; the cast
        // requires the parent to implement DialogCallback.
        onContentViewCreated(contentLayout);
        ((DialogCallback) getParentFragment()).onChildReady();

        return rootView;
    }

    /**
     * INVISIBLE rather than GONE keeps the page's space in the parent's layout.
     */
    public void setRootVisible(boolean visible) {
        rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void finish() {
        if (null != getActivity()) {
            // Pops this page off the host's child back stack (where the host added it); popping
            // the host's own manager would close the whole flow. When detached it only logs.
            getParentFragment().getChildFragmentManager().popBackStack();
        } else {
            Logger.e("PullDownChildFragment", "parent activity is null, it should be not attached to activity");
        }
    }

    /**
     * Sizes the spacer view to the device status bar height so the title bar starts below the
     * status bar; the cast assumes the spacer sits in a RelativeLayout.
     */
    protected void fitStatusBar(View rootView) {
        int statusBarHeight = StringUtils.getStatusBarHeight(rootView.getContext());
        View fakeStatusBar = rootView.findViewById(R2.IdResources.pull_down_fake_status_bar);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fakeStatusBar.getLayoutParams();
        params.height = statusBarHeight;
        fakeStatusBar.setLayoutParams(params);
    }
}
