/*
 * A prompt page that asks the user to confirm or cancel a message taken from the fragment
 * arguments. The host activity may implement Callback to handle either button. If the callback
 * returns true the fragment stays open; otherwise the fragment sets a result carrying its own
 * arguments and finishes.
 */
package com.lemon.faceu.uimodule.widget;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;

public class ConfirmFragment extends PromptFragment {

    TextView contentView;


    Callback callback;

    @Override
    protected int getContentLayoutRes() {
        // The heightSelfAdption flag picks between two layouts; when it is missing, the
        // fixed-height layout is used.
        boolean isInstance = getArguments().getBoolean("heightSelfAdption", false);
        return isInstance ? R2.LayoutResources.layout_confirm_fragment_height_self_adaption : R2.LayoutResources.layout_confirm_fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Prefers getActivity() and falls back to the passed activity; callback stays null when
        // the host does not implement Callback.
        Object host = getActivity();
        if (host == null) {
            if (activity instanceof Callback) {
                callback = (Callback) activity;
            }
        } else {
            if (host instanceof Callback) {
                callback = (Callback) host;
            }
        }
    }

    @Override
    protected void initContent(FrameLayout frameLayout) {
        contentView = (TextView) frameLayout.findViewById(R2.IdResources.tv_confirm_fragment_content);

        contentView.setText(getArguments().getCharSequence("promptfragment:content"));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // Applies 30 dp side margins to the content area inherited from the base page.
        params.leftMargin = StringUtils.dpToPx(getContext(), 30f);
        params.rightMargin = StringUtils.dpToPx(getContext(), 30f);

        contentLayout.setLayoutParams(params);

        // hasBackground defaults to true when the argument is absent.
        setBackgroundTranslucent(getArguments().getBoolean("hasBackground", true));
    }

    @Override
    protected void onNegativeClick() {
        // A callback returning true means it handled the click, so the fragment neither sets a
        // result nor finishes.
        if (callback == null || !callback.onCancel(getRequestCode(), this)) {
            setResultWithData(Activity.RESULT_CANCELED, getArguments());
            finish();
        }
    }

    @Override
    protected void onPositiveClick() {
        if (callback == null || !callback.onConfirm(getRequestCode(), this)) {
            setResultWithData(Activity.RESULT_OK, getArguments());
            finish();
        }
    }

    public interface Callback {
        boolean onConfirm(int requestCode, ConfirmFragment fragment);
        boolean onCancel(int requestCode, ConfirmFragment fragment);
    }
}
