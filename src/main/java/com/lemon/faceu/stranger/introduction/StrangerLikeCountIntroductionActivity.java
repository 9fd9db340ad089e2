package com.lemon.faceu.stranger.introduction;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

/**
 * Tells how many strangers liked the user since the last visit (extra "likeCount") before the
 * stranger page opens. Going on answers RESULT_OK, and the caller then opens the stranger page;
 * Back answers nothing.
 */
public class StrangerLikeCountIntroductionActivity extends FuActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_stranger_like_count;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        // A missing extra reads as 0. The count both picks the plural form and fills the number in
        // the text.
        int likeCount = getIntent().getIntExtra("likeCount", 0);
        TextView countText = (TextView) contentContainer.findViewById(R.id.tv_stranger_like_count);
        countText.setText(getResources().getQuantityString(R.plurals.stranger_like_count, likeCount, likeCount));
        contentContainer.findViewById(R.id.btn_stranger_like_count_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button answers RESULT_OK. Back leaves the default cancelled result, so
                // the caller does not open the stranger page.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
