/*
 * A title bar that inflates its layout into itself and exposes setters for the back button
 * background, the title text, and the right-hand icon and text. It also lets callers attach click
 * listeners to the back button, the title area and the right-hand area. Every setter writes
 * straight to a child view found by id in the constructor.
 */
package com.lemon.faceu.strangervoip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceuoversea.R;

public class LayoutTitleStrangerVoip extends RelativeLayout {

    Button backButton;
    TextView titleText;
    LinearLayout titleLayout;
    RelativeLayout rightTitleLayout;
    ImageView rightTitleIcon;
    TextView rightTitleText;

    public LayoutTitleStrangerVoip(final Context context) {
        this(context, null);
    }

    /**
     * The child views are looked up only after the inflate call has attached the layout to this
     * view, so the setters below rely on this order.
     */
    public LayoutTitleStrangerVoip(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_stranger_voip_title_bar, this);

        backButton = (Button) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        rightTitleLayout = (RelativeLayout) findViewById(R.id.rl_right_title);
        rightTitleIcon = (ImageView) findViewById(R.id.iv_right_title_icon);
        rightTitleText = (TextView) findViewById(R.id.tv_right_title_icon);
    }

    public void setBackIcon(final int resId) {
        backButton.setBackgroundResource(resId);
    }

    public void setTitle(final String title) {
        titleText.setText(title);
    }

    public void setRightTitleIcon(final int resId) {
        rightTitleIcon.setImageResource(resId);
    }

    public void setRightTitle(final String title) {
        rightTitleText.setText(title);
    }

    public void setBackClkLsn(final OnClickListener onClkLsn) {
        backButton.setOnClickListener(onClkLsn);
    }

    /**
     * The listener goes on the whole right-hand container, so taps on either its icon or its text
     * reach it.
     */
    public void setRightTitleOnClkLsn(final OnClickListener onClkLsn) {
        rightTitleLayout.setOnClickListener(onClkLsn);
    }

    public void setTitleOnClkLsn(final OnClickListener onClkLsn) {
        titleLayout.setOnClickListener(onClkLsn);
    }
}
