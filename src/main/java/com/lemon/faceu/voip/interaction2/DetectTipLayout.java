/*
 * A RelativeLayout holding one centered, non-clickable tip image plus a switchable shadow
 * background. addDetectTipView creates the image once at 90 dp, hidden, and later calls change
 * nothing. The visibility and resize methods do nothing until that image exists.
 */
package com.lemon.faceu.voip.interaction2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;

public class DetectTipLayout extends RelativeLayout {
    ImageView detectTipView;
    LayoutParams detectTipParams;

    public DetectTipLayout(Context context) {
        super(context);
    }

    public void addDetectTipView() {
        if (null == detectTipView) {
            detectTipView = new ImageView(getContext());
            // Both sides are converted from 90 dp to pixels, and the image is centered in this
            // layout.
            detectTipParams = new LayoutParams(CommonUtils.dpToPx(90.0f), CommonUtils.dpToPx(90.0f));
            detectTipParams.addRule(CENTER_IN_PARENT);
            detectTipView.setImageResource(R.drawable.ic_detect_tip);
            detectTipView.setVisibility(View.GONE);
            detectTipView.setClickable(false);
            addView(detectTipView, detectTipParams);
        }
    }

    public void setShadowVisible(boolean isVisible) {
        if (isVisible) {
            setBackgroundResource(R.drawable.shadow_bg);
        }
        else {
            // Resource id 0 removes the background.
            setBackgroundResource(0);
        }
    }

    public void setDetectTipVisible(boolean isVisible) {
        if (null != detectTipView) {
            detectTipView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void resizeDetectTip(boolean isExpand) {
        if (null != detectTipView) {
            // Width and height are changed on the view's existing params object in place: 115 dp
            // when expanded, 90 dp otherwise. Neither setLayoutParams nor requestLayout is called
            // here.
            detectTipParams = (LayoutParams) detectTipView.getLayoutParams();
            if (isExpand) {
                detectTipParams.width = CommonUtils.dpToPx(115.0f);
                detectTipParams.height = CommonUtils.dpToPx(115.0f);
            }
            else {
                detectTipParams.width = CommonUtils.dpToPx(90.0f);
                detectTipParams.height = CommonUtils.dpToPx(90.0f);
            }
        }
    }
}
