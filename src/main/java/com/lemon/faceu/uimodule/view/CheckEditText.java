/*
 * Frame layout that inflates an edit text, a clear button, a tips label and a tappable container,
 * then wires their listeners in the constructor. The text watcher keeps the clear button in step
 * with the content. It swaps the edit text between a wrap-content hint style and a full-width
 * centered style as the text turns empty or non-empty. While limitEnabled holds, it drops a shown
 * warning on the next edit. setTips switches between the warning look, animated by showTips, and
 * the normal look restored by resetTipsLayout.
 */
package com.lemon.faceu.uimodule.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.R2;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class CheckEditText extends FrameLayout {

    protected EditText editText;
    protected Button clearButton;
    protected TextView tipsText;
    protected RelativeLayout textContainer;
    /**
     * Optional outside listener; the internal focus listener forwards every focus change to it
     * after updating the clear button.
     */
    View.OnFocusChangeListener editFocusChangeListener;
    /**
     * When true, the default, any text change removes a visible warning.
     */
    boolean limitEnabled = true;

    /**
     * Bound to the constructing thread's looper; AccountEditText posts its reformatting through it
     * to run after the current event.
     */
    Handler handler;

    View.OnClickListener clearButtonListener;

    int hintTextSize;
    int normalTextSize;
    /**
     * Records which style is applied, so the layout changes only when the text moves between empty
     * and non-empty, not on every keystroke.
     */
    boolean expanded = false;

    public CheckEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R2.LayoutResources.layout_check_edittext, this);
        handler = new Handler();
        editText = (EditText) this.findViewById(R2.IdResources.et_checkedittext_text);
        clearButton = (Button) this.findViewById(R2.IdResources.btn_checkedittext_clear);
        tipsText = (TextView) this.findViewById(R2.IdResources.tv_checkedittext_tips);
        textContainer = (RelativeLayout) this.findViewById(R2.IdResources.rl_checkedittext_text);


        editText.addTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(focusChangeListener);
        clearButton.setOnClickListener(clearClickListener);
        textContainer.setOnClickListener(editClickListener);

        // Kept in pixels and applied with COMPLEX_UNIT_PX, so they are not scaled a second time.
        hintTextSize = (int) getResources().getDimension(R2.DimenResources.checkedittext_hint_text_size);
        normalTextSize = (int) getResources().getDimension(R2.DimenResources.checkedittext_normal_text_size);

    }


    public CheckEditText(Context context) {
        this(context, null);
    }

    public CheckEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setEditOnFocucChangeListener(View.OnFocusChangeListener focusChangeListener) {
        editFocusChangeListener = focusChangeListener;
    }

    /**
     * A warning's text and slide animation are applied only while the label is hidden; a second
     * non-empty call during a warning re-applies the colours but keeps the first text.
     */
    public void setTips(String tips) {
        if (TextUtils.isEmpty(tips)) {    //清除提示，恢复编辑状态
            resetTipsLayout();
            tipsText.setVisibility(View.GONE);
            // 0xFFFFFF has a zero alpha byte, so the background becomes fully transparent.
            this.setBackgroundColor(0xFFFFFF);
            editText.setTextColor(0xFF000000);
            clearButton.setBackgroundResource(R2.DrawableResources.pull_down_clear_gray);
        } else {    //显示警告文案
            editText.setTextColor(0xFFFFFFFF);
            clearButton.setBackgroundResource(R2.DrawableResources.pull_down_clear_white);
            this.setBackgroundColor(getResources().getColor(R2.ColorResources.app_warning));

            if (tipsText.getVisibility() == View.GONE) {
                tipsText.setText(tips);
                tipsText.setVisibility(View.VISIBLE);

                showTips();
            }

        }

    }

    public void setHintText(String hint) {
        editText.setHint(hint);
    }

    public void setClearButtonListener(View.OnClickListener listener) {
        clearButtonListener = listener;
    }


    OnClickListener editClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // A tap anywhere on the text container focuses the field, puts the caret at the end
            // and requests the soft keyboard.
            editText.requestFocus();
            editText.setSelection(editText.length());
            KeyboardUtils.showKeyboardWithMode(editText, InputMethodManager.SHOW_IMPLICIT);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus shows the clear button only when there is text; losing focus always
            // hides it.
            if (hasFocus) {
                clearButton.setVisibility(StringUtils.isEmpty(editText.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }

            if (editFocusChangeListener != null) {
                editFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    };

    OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // TextKeyListener.clear empties the Editable in place, which fires the text watcher
            // and so hides the clear button and, with limitEnabled, the warning. The outside
            // listener runs even when the field was already empty.
            if (editText.length() > 0) {
                TextKeyListener.clear(editText.getText());
                editText.requestFocus();
                KeyboardUtils.hideKeyboardForText(editText.getContext(), editText);
            }

            if (clearButtonListener != null) {
                clearButtonListener.onClick(v);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    TextWatcher textWatcher = new TextWatcher() {
        // s.length() + after - count is the length after the edit: deleting the only character
        // gives 1 + 0 - 1 = 0, so the hint style is restored before the text changes.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //修改后为空时恢复提示样式, 否则切换为正常输入样式
            if (s.length() + after - count <= 0 ) {
                if (expanded) {
                    expanded = false;

                    RelativeLayout.LayoutParams editparams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                    editparams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    editText.setGravity(Gravity.CENTER_VERTICAL);
                    editText.setLayoutParams(editparams);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
                }
            }
            else{
                if (!expanded) {
                    expanded = true;

                    RelativeLayout.LayoutParams editparams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                    editparams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    editText.setGravity(Gravity.CENTER);
                    editText.setLayoutParams(editparams);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This runs for programmatic changes too, so setText from a subclass also updates the
            // button.
            clearButton.setVisibility(s.toString().length() == 0 ? View.INVISIBLE : View.VISIBLE);

            // setTips(null) restores the normal look and hides the label, so the warning lasts
            // only until the next edit.
            if (tipsText.getVisibility() == View.VISIBLE && limitEnabled) {
                setTips(null);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void showTips() {
        // The edit text's top margin goes from 10 dp to 4 dp while the label slides down 10 dp,
        // both over 100 ms.
        final int distance = CommonUtils.dpToPx(6);
        final int topMargin = CommonUtils.dpToPx(10);
        // 输入框动画
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setTarget(editText);
        valueAnimator.setDuration(100).start();
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                float cVal = (Float) animation.getAnimatedValue();
                params.setMargins(0, topMargin - (int) (cVal * distance), 0, 0);
                editText.setLayoutParams(params);
            }
        });

        // 提示语动画
        final int endPos = CommonUtils.dpToPx(10);
        Animation animation = new TranslateAnimation(0, 0, 0, endPos);
        animation.setDuration(100);
        animation.setFillBefore(false);
        // 这里一定要设置为true 否则，动画结束后显示的位置会回到起点
        animation.setFillAfter(true);
        tipsText.startAnimation(animation);

    }

    /**
     * Called by setTips(null); it puts the edit text back at the 10 dp top margin that showTips
     * starts from.
     */
    public void resetTipsLayout() {
        // 输入框位置恢复
        final int topMargin = CommonUtils.dpToPx(10);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
        params.setMargins(0, topMargin, 0, 0);
        editText.setLayoutParams(params);
        editText.invalidate();

        // 提示语位置恢复
        final int tipsBottomMargin = CommonUtils.dpToPx(10);
        RelativeLayout.LayoutParams tipsParams = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
        tipsParams.setMargins(0, 0, 0, tipsBottomMargin);
        tipsText.setLayoutParams(tipsParams);
        tipsText.invalidate();
    }

    public EditText getEditText()
    {
        return editText;
    }

    /**
     * With false, a warning stays through edits until setTips is called with empty text.
     */
    public void setmLimit(boolean mLimit) {
        limitEnabled = mLimit;
    }

}
