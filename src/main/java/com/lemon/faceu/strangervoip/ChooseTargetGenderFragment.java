/*
 * Shows a bottom panel where the user picks which gender of stranger to match: male, female or
 * all. Male and female cost beans per person; "all" is free. When the panel is built, it reads
 * from account settings the per-person cost (key 126), the last choice (key 127) and, on each
 * show, the bean balance (key 124). selectSex keeps the buttons, texts, icons and pay tip in step
 * with the choice. The sure button saves the choice and closes the panel, or offers a purchase
 * when the balance is too low. Tapping outside and the back key both close it through the hide
 * animation.
 */
package com.lemon.faceu.strangervoip;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class ChooseTargetGenderFragment extends FullScreenFragment {

    Button sureButton;
    LinearLayout rootLayout;
    RelativeLayout emptyContentLayout;
    RelativeLayout payLayout;

    LinearLayout genderBarLayout;
    Button maleButton;
    Button femaleButton;
    Button allButton;
    TextView maleText;
    TextView maleTipText;
    TextView femaleText;
    TextView femaleTipText;
    TextView beanText;
    TextView payTipText;

    /**
     * Text colours swapped by selectSex: white for the chosen option, black or half-black for the
     * others.
     */
    int selectedColor;
    int unselectedColor;
    int unselectedTipColor;

    /**
     * Each icon is drawn through setCompoundDrawables, so it needs explicit bounds, which
     * onContentCreated sets.
     */
    Drawable maleIconNormal;
    Drawable maleIconPressed;
    Drawable femaleIconNormal;
    Drawable femaleIconPressed;

    /**
     * Current target: 1, 2 or 3. It starts at 0, so the first selectSex call with a real value
     * always applies the styling.
     */
    int selectedSex;
    /**
     * Bean balance, reread from settings each time the panel becomes visible.
     */
    long beanBalance;
    /**
     * Per-person bean cost of a male or female filter, read once from settings key 126 with a
     * default of 3.
     */
    int targetBeanCount;

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_choose_target_gender;
    }

    /**
     * Binds the views, loads colours and icons, sizes the layout, restores the saved choice, wires
     * every click, and then plays the show animation on the root.
     */
    @Override
    protected void onContentCreated(final View rootView, final Bundle savedInstanceState) {
        rootLayout = (LinearLayout) rootView.findViewById(R.id.rl_choose_target_gender_root);
        emptyContentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_empty_content);
        genderBarLayout = (LinearLayout) rootView.findViewById(R.id.ll_choose_target_gender_bar);
        maleButton = (Button) rootView.findViewById(R.id.btn_choose_male);
        femaleButton = (Button) rootView.findViewById(R.id.btn_choose_female);
        allButton = (Button) rootView.findViewById(R.id.btn_choose_all);
        payLayout = (RelativeLayout) rootView.findViewById(R.id.rl_choose_target_gender_pay);
        sureButton = (Button) rootView.findViewById(R.id.btn_frag_choose_target_gender_sure);

        maleText = (TextView) rootView.findViewById(R.id.tv_choose_male);
        maleTipText = (TextView) rootView.findViewById(R.id.tv_choose_male_tip);
        femaleText = (TextView) rootView.findViewById(R.id.tv_choose_female);
        femaleTipText = (TextView) rootView.findViewById(R.id.tv_choose_female_tip);
        beanText = (TextView) rootView.findViewById(R.id.tv_choose_target_gender_bean);
        payTipText = (TextView) rootView.findViewById(R.id.tv_filter_pay_tips);

        selectedColor = ContextCompat.getColor(getContext(), R.color.white);
        unselectedTipColor = ContextCompat.getColor(getContext(), R.color.black_fifty_percent);
        unselectedColor = ContextCompat.getColor(getContext(), R.color.black);

        maleIconNormal = ContextCompat.getDrawable(getContext(), R.drawable.ic_choose_male_normal);
        maleIconPressed = ContextCompat.getDrawable(getContext(), R.drawable.ic_choose_male_pressed);
        femaleIconNormal = ContextCompat.getDrawable(getContext(), R.drawable.ic_choose_female_normal);
        femaleIconPressed = ContextCompat.getDrawable(getContext(), R.drawable.ic_choose_female_pressed);

        targetBeanCount =  AppContext.getInstance().getAccount().getSettings().getInt(126, 3);

        // With the default cost of 3, both tips read "3萌豆/人".
        String beanTip = targetBeanCount + "萌豆/人";
        maleTipText.setText(beanTip);
        femaleTipText.setText(beanTip);

        adjustGenderBarMargins();

        // setCompoundDrawables uses a drawable's own bounds rather than its intrinsic size, so the
        // bounds must be set before selectSex first attaches an icon below.
        final Rect widthRect = new Rect(0, 0, CommonUtils.dpToPx(15.0F), CommonUtils.dpToPx(17.0F));
        maleIconNormal.setBounds(widthRect);
        maleIconPressed.setBounds(widthRect);
        femaleIconNormal.setBounds(widthRect);
        femaleIconPressed.setBounds(widthRect);

        // Restores the last confirmed choice from key 127. With no saved value, the default 3
        // selects "all".
        selectSex(AppContext.getInstance().getAccount().getSettings().getInt(127, 3));

        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                selectSex(1);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                selectSex(2);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                selectSex(3);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // A paid filter needs cost greater than balance to be blocked. For example, cost 3
                // and balance 2 with male chosen shows the dialog; cost 3 and balance 3 passes.
                // "All" never needs beans.
                if (targetBeanCount > beanBalance && !isAllSelected()) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
                    confirmDialog.setConfirmText("购买");
                    confirmDialog.setCancelText("取消");
                    confirmDialog.setContent("当前萌豆不足,需要购买萌豆再开启过滤");
                    confirmDialog.setCancelListener(closeClickListener);
                    confirmDialog.setConfirmListener(chargeClickListener);
                    confirmDialog.show();
                } else {
                    // The choice is stored only here, so closing any other way leaves the saved
                    // choice unchanged.
                    AppContext.getInstance().getAccount().getSettings().setInt(127, selectedSex);
                    finish();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // The transparent area outside the panel closes it with the hide animation, like the back
        // key.
        emptyContentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                hideWithAnimation();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // Opens the purchase screen without its animation. The balance shown is refreshed from
        // settings when this panel is visible again.
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                final PayFragment fragment = new PayFragment();
                fragment.setAnimEnabled(false);
                startChildFragment(fragment);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_choosed_show);
        rootLayout.startAnimation(anim);
    }

    /**
     * Rereads the balance each time so both the label and the sure-button check use the latest
     * stored value.
     */
    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();

        beanBalance = AppContext.getInstance().getAccount().getSettings().getLong(124, 0L);
        beanText.setText("萌豆充值: " + beanBalance);
    }

    /**
     * Cancel in the low-balance dialog closes the whole panel without saving the choice.
     */
    DialogInterface.OnClickListener closeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            ChooseTargetGenderFragment.this.finish();
        }
    };

    /**
     * Buy in the low-balance dialog opens the purchase screen, keeping this panel underneath.
     */
    DialogInterface.OnClickListener chargeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            startChildFragment(new PayFragment());
        }
    };

    /**
     * Applies a choice to all three buttons, the gender texts and icons, and the pay tip.
     */
    void selectSex(final int sex) {
        // Skips the restyle when the choice is unchanged, so tapping the selected button again
        // does nothing.
        if (sex == selectedSex) {
            return;
        }

        this.selectedSex = sex;
        maleButton.setSelected(isMaleSelected());
        femaleButton.setSelected(isFemaleSelected());
        allButton.setSelected(isAllSelected());

        maleText.setTextColor(isMaleSelected() ? selectedColor : unselectedColor);
        maleText.setCompoundDrawables(isMaleSelected() ? maleIconPressed : maleIconNormal, null, null, null);
        maleTipText.setTextColor(isMaleSelected() ? selectedColor : unselectedTipColor);

        femaleText.setTextColor(isFemaleSelected() ? selectedColor : unselectedColor);
        femaleText.setCompoundDrawables(isFemaleSelected() ? femaleIconPressed : femaleIconNormal, null, null, null);
        femaleTipText.setTextColor(isFemaleSelected() ? selectedColor : unselectedTipColor);

        allButton.setTextColor(isAllSelected() ? selectedColor : unselectedColor);

        // "All" shows the free tip. A single gender shows a tip formatted with the per-person
        // cost.
        if (isAllSelected()) {
            payTipText.setText(getString(R.string.str_choose_all_sex_tip));
        } else {
            payTipText.setText(getString(R.string.str_choose_your_target_sex_tip, targetBeanCount));
        }
    }

    // Target gender values: 1 = male, 2 = female, 3 = all.
    boolean isMaleSelected() {
        return selectedSex == 1;
    }

    boolean isFemaleSelected() {
        return selectedSex == 2;
    }

    boolean isAllSelected() {
        return selectedSex == 3;
    }

    /**
     * Plays the hide animation on the panel and finishes the fragment only when it ends, so the
     * panel slides away before it is removed.
     */
    void hideWithAnimation() {
        Animation anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.anim_choosed_hide);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {}

            @Override
            public void onAnimationEnd(final Animation animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {}
        });
        // Forces a 300 ms hide regardless of the duration in the animation resource.
        anim2.setDuration(300l);
        rootLayout.startAnimation(anim2);
    }

    /**
     * The base fragment handles the key first. Only an unhandled back key triggers the animated
     * close here.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        if (handled) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideWithAnimation();
            return true;
        }

        return false;
    }

    // Side margin of the gender bar: half of the gap left between three 80dp buttons.
    void adjustGenderBarMargins() {
        // Integer arithmetic. For example, a 1080 px screen at density 3 gives 80dp = 240 px; 1080
        // − 720 = 360; 360 / 4 = 90; 90 / 2 = 45 px on each side.
        int margin = (CommonUtils.getScreenWidth() - CommonUtils.dpToPx(80.0F) * 3) / 4 / 2;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) genderBarLayout.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        genderBarLayout.setLayoutParams(params);
    }
}
