package com.lemon.faceu.stranger.introduction;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * Tells how many strangers liked the user ("likeCount" extra) before the stranger page opens:
 * "go" answers RESULT_OK, so the caller opens the page with a forced pull; back answers
 * RESULT_CANCELED.
 */
public class StrangerLikeCountIntroductionActivity extends FuActivity {
    TextView countText;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_stranger_like_count;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        int likeCount = getIntent().getIntExtra("likeCount", 0);
        countText = (TextView) contentContainer.findViewById(R.id.tv_stranger_like_count);
        countText.setText(getResources().getQuantityString(R.plurals.stranger_like_count, likeCount, likeCount));
        contentContainer.findViewById(R.id.btn_stranger_like_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }
}
