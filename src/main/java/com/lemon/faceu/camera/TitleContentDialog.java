/*
 * A transparent full-screen confirmation dialog that fills a title and a subtitle from the "title"
 * and "content" arguments. Cancel sets RESULT_CANCELED and confirm sets RESULT_OK, each before
 * finish(), and taps on the root layout are caught and do nothing.
 */
package com.lemon.faceu.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceuoversea.R;

import java.util.HashMap;

/**
 * 带标题和内容的确认对话框
 *
 * 参数 "title" 和 "content" 通过 arguments 传入
 */
public class TitleContentDialog extends FullScreenFragment {

    private RelativeLayout rootLayout;

    private TextView cancelText;

    private TextView confirmText;

    private TextView titleText;

    private TextView subtitleText;

    public TitleContentDialog() {
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_title_content_dialog;
    }

    @Override
    protected void onContentCreated(View containerView, Bundle savedInstanceState) {
        // Each lookup is cast without a check, so the layout must hold these ids with these view
        // types.
        rootLayout = (RelativeLayout) containerView.findViewById(R.id.rl_add_user_plan_dialog);
        cancelText = (TextView) containerView.findViewById(R.id.tv_cancel);
        confirmText = (TextView) containerView.findViewById(R.id.tv_confirm);
        titleText = (TextView) containerView.findViewById(R.id.tv_title);
        subtitleText = (TextView) containerView.findViewById(R.id.tv_subtitle);

        // Giving the root a click listener makes it clickable, so taps that miss both buttons stop
        // at the root instead of reaching views beneath it.
        rootLayout.setOnClickListener(rootClickListener);
        cancelText.setOnClickListener(cancelClickListener);
        confirmText.setOnClickListener(confirmClickListener);

        // Without arguments, both texts keep whatever the layout sets.
        if (getArguments() != null) {
            // Concatenation turns a missing key into the text "null" rather than a null reference.
            String title = getArguments().getString("title") + "";
            String content = getArguments().getString("content") + "";
            titleText.setText(title);
            subtitleText.setText(content);
        }
    }

    private View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 吞掉背景上的点击
        }
    };


    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(Activity.RESULT_CANCELED);
            new HashMap<String, String>();
            finish();
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    @Override
    protected boolean isTransparent() {
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
