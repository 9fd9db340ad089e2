/*
 * Runs a text-entry overlay. It takes its starting text, colour, position and toolbar options from
 * its arguments, then hands the typed text, colour and a bitmap snapshot of the field to the
 * parent fragment exactly once. When a start position is given, a timer polls until the field has
 * been laid out, and then a 300 ms animation slides the field from that spot to just above the
 * keyboard. Otherwise the field is anchored above the remembered keyboard height and the keyboard
 * opens after a short delay. A global layout listener measures the real keyboard height once,
 * stores it in the account settings and stops the window from resizing.
 */
package com.lemon.faceu.decorate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.view.ColorPicker;
import com.lemon.faceu.view.KeyDownEditText;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public class TextFragment extends Fragment {
    KeyDownEditText editText;
    Button dialogButton;
    Button chartletButton;
    Button paintButton;
    Button audioButton;
    Button timeButton;
    Button soundButton;
    RelativeLayout rootLayout;
    ColorPicker colorPicker;
    TextFragmentListener listener;

    String textContent;
    /**
     * Overwritten by the "colorStr" argument in onCreate. The same value is sent back in every
     * result.
     */
    int color = -1;
    /**
     * Starting position of the field in pixels. A locationY of zero means no position was given,
     * which selects the non-animated path in onCreateView and onGlobalLayout.
     */
    float locationX = 0f, locationY = 0f;
    CountdownTimer timer;
    int screenWidth;
    int screenHeight;
    /**
     * Top margin the move animation ends at. It is computed in onTick once the field has a height.
     */
    int targetY = 0;
    /**
     * Starts as setting 3 (0 if never stored) and is replaced by the measured height when the
     * keyboard first appears.
     */
    int keyboardHeight;
    int decorateType;
    boolean alignTop;
    Animation showAnimation;
    /**
     * True collapses the toolbar with an animation. False hides every button except dialogButton.
     */
    Boolean anim;
    boolean audioShowed;
    String time;
    /**
     * Toolbar buttons in the order handed to ButtonAnimator.collapseToSelected. dialogButton is
     * added third.
     */
    ArrayList<Button> buttons;
    ButtonAnimator buttonAnimator;
    ValueAnimator moveAnimator;

    /**
     * Keeps the typed text within a weighted length of 30 and sizes the font to that length.
     */
    TextWatcher textWatcher = new TextWatcher() {
        String result;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // CJK characters count as two, everything else as one
            String value = s.toString();
            // Weighted length, for example "ab中" gives 1 + 1 + 2 = 4.
            int count = 0;
            for (int i = 0; i < value.length(); i++) {
                String ch = value.substring(i, i + 1);
                boolean rtn = ch.matches("[\\u4E00-\\u9FA5]+");
                if (rtn) {
                    count += 2;
                } else {
                    count += 1;
                }

            }
            // Sized from the full length, before any truncation below.
            updateTextSize(count);
            // Rebuilds the text and keeps only characters whose running total stays within 30. For
            // example, 29 units followed by a CJK character reach 31, so that character and every
            // later one are dropped.
            if (count > 30) {
                int i = 0;
                int newCount = 0;
                result = "";
                while (i < value.length()) {
                    String ch = value.substring(i, i + 1);
                    boolean rtn = ch.matches("[\\u4E00-\\u9FA5]+");
                    if (rtn) {
                        newCount += 2;
                    } else {
                        newCount += 1;
                    }
                    if (newCount <= 30) {
                        result += ch;
                    }
                    i++;
                }
                // setText fires this watcher again, but the new text weighs at most 30, so the
                // second pass does not truncate again.
                editText.setText(result);
                // Moves the cursor to the end of the shortened text.
                editText.setSelection(result.length());
            }
        }


    };
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Accepts the IME Done action or a hardware Enter key-down. The event can be null for
            // IME actions, so it is null-checked before use.
            if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                KeyboardUtils.hideKeyboardForText(getActivity(), editText);
                String text = editText.getText().toString();
                Bitmap captureBitmap = captureBitmap();
                // Passes true as isThis, as the back key and root tap do. Only the dialog button
                // passes false.
                notifyResult(true, text, color, captureBitmap);
                handled = true;
            }
            return handled;
        }
    };
    /**
     * Treats the height lost from the visible window frame as the keyboard height.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootLayout.getRootView().getHeight();
            int keyboardHeight = screenHeight - (r.bottom - r.top);
            // The quarter-screen threshold ignores small differences. For example, root height
            // 1920 and a visible frame of 1100 give 820, which is more than 480 and counts as a
            // keyboard.
            if (keyboardHeight > screenHeight / 4) {
                // Removes itself so the measurement and the settings below happen only once.
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
                // Without a start position the field is anchored to the keyboard here. With one,
                // the timer and the move animation place it instead.
                if (locationY == 0) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                    layoutParams.bottomMargin = keyboardHeight;
                    editText.setLayoutParams(layoutParams);
                    editText.setVisibility(View.VISIBLE);
                }
                KeyboardUtils.setSoftInputMode(keyboardHeight);
                // Stored as setting 3, which onCreate reads on the next launch to anchor the field
                // before any measurement.
                AppContext.getInstance().getAccount().getSettings().setInt(3, keyboardHeight);
                TextFragment.this.keyboardHeight = keyboardHeight;
                // Resizing was only needed to measure the keyboard. After that the layout stops
                // shifting with it.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        }
    };
    /**
     * Polls until the field has been laid out, because targetY depends on its height.
     */
    CountdownTimer.TimerListener timerListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            if (editText.getHeight() > 0) {
                timer.stop();
                // For example, screen 1920, keyboard 800 and field height 150 give targetY = 970.
                targetY = screenHeight - keyboardHeight - editText.getHeight();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                startMoveAnimation();
            }
        }
    };
    /**
     * Moves the field by the animated fraction f, from 0 to 1. left runs from locationX down to
     * 16dp and top runs from locationY to targetY. For example, with locationX 300, 16dp = 48 px
     * and f = 0.5, left = 300 - 0.5 × 252 = 174.
     */
    ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
            float animatedValue = (float) animation.getAnimatedValue() * (locationX - CommonUtils.dpToPx(16));
            int left = (int) (locationX - animatedValue);
            int top = (int) ((float) animation.getAnimatedValue() * (targetY - locationY) + locationY);
            // Right margin 32dp - left keeps the horizontal margins summing to 32dp, and bottom
            // -top cancels the top margin, so the field keeps its size while it moves.
            layoutParams.setMargins(left, top, 2 * CommonUtils.dpToPx(16) - left, -top);
            editText.setLayoutParams(layoutParams);
            editText.invalidate();
        }
    };
    AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Blocks root taps while the field is moving.
            rootLayout.setClickable(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Swaps the animated margins for a bottom-aligned layout just above the keyboard, then
            // opens the keyboard and allows root taps again.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.bottomMargin = keyboardHeight;
            layoutParams.leftMargin = CommonUtils.dpToPx(16);
            layoutParams.rightMargin = CommonUtils.dpToPx(16);
            editText.setLayoutParams(layoutParams);
            editText.invalidate();
            KeyboardUtils.showKeyboardDefault(editText);
            rootLayout.setClickable(true);
        }
    };
    View.OnClickListener dialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            Bitmap captureBitmap = captureBitmap();
            // Reports with isThis false. The keyboard is left as it is here.
            notifyResult(false, editText.getText().toString(), color, captureBitmap);
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    /**
     * A tap outside the field ends editing. The result is sent before the keyboard is hidden.
     */
    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            String text = editText.getText().toString();
            Bitmap captureBitmap = captureBitmap();
            notifyResult(true, text, color, captureBitmap);
            KeyboardUtils.hideKeyboardForText(getActivity(), editText);
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    ColorPicker.ColorSelectListener colorSelectListener = new ColorPicker.ColorSelectListener() {
        @Override
        public void onColorSelected(int selectColor) {
            // Stored so later results carry the chosen colour. It is also applied to the text
            // right away.
            color = selectColor;
            editText.setTextColor(color);
        }
    };

    @Override
    public void onDestroy() {
        // Drops references once the fragment is destroyed. The move animator is cancelled earlier,
        // in onDetach.
        textContent = null;
        buttonAnimator = null;
        timer = null;
        showAnimation = null;
        textWatcher = null;
        globalLayoutListener = null;
        timerListener = null;
        dialogClickListener = null;
        rootClickListener = null;
        colorSelectListener = null;
        super.onDestroy();
    }

    KeyDownEditText.KeyDownListener keyDownListener = new KeyDownEditText.KeyDownListener() {
        @Override
        public void onBackKeyPressed() {
            // Back ends editing the same way as a root tap.
            String text = editText.getText().toString();
            Bitmap captureBitmap = captureBitmap();
            notifyResult(true, text, color, captureBitmap);
            KeyboardUtils.hideKeyboardForText(getActivity(), editText);
        }

        @Override
        public void onFinishComposing() {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, since each key is read without a null check. A missing
        // "colorStr" gives colour 0.
        Bundle arguments = getArguments();
        textContent = arguments.getString("textContent");
        color = arguments.getInt("colorStr");
        locationY = arguments.getFloat("locationY");
        locationX = arguments.getFloat("locationX");
        anim = arguments.getBoolean("anim");
        audioShowed = arguments.getBoolean("audioShowed");
        time = arguments.getString("time");
        decorateType = arguments.getInt("decorate_type");
        alignTop = arguments.getBoolean("is_align_top");
        // The timer runs on the main looper, so onTick can touch views directly.
        timer = new CountdownTimer(Looper.getMainLooper(), timerListener);
        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_color_bar_show);
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        keyboardHeight = AppContext.getInstance().getAccount().getSettings().getInt(3, 0);
    }

    /**
     * length is the weighted count from the watcher. For example, length 15 gives 62 - 20 = 42
     * dip. Length 16 gives 38, and from 17 upward the clamp holds the size at 36.
     */
    public void updateTextSize(int length) {
        if (length <= 10) {         //10个字符时最大字号显示
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 62);
        } else if (length > 10) {   //超过10个字符则每增加1个字符字号减小4
            int textSize = 62 - (length - 10) * 4;
            if (textSize < 36) {
                textSize = 36;
            }
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the parent fragment. A parent that does not implement the interface
            // throws, the exception is swallowed and listener stays null, so notifyResult then
            // does nothing.
            listener = (TextFragmentListener) getParentFragment();
        } catch (Exception e) {

        }
    }

    @Override
    public void onDetach() {
        // Also cancels any running move so its callbacks do not reach views after detach.
        listener = null;
        if (moveAnimator != null) {
            moveAnimator.removeUpdateListener(animatorUpdateListener);
            moveAnimator.removeListener(animatorListener);
            moveAnimator.removeAllListeners();
            moveAnimator.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (timer != null) {
            // Stops polling so onTick cannot run after editText is cleared below.
            timer.stop();
        }
        if (rootLayout != null) {
            rootLayout.setOnClickListener(null);
            // The layout listener may still be registered if the keyboard never passed the
            // quarter-screen threshold.
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            rootLayout = null;
        }
        if (dialogButton != null) {
            dialogButton.setOnClickListener(null);
            dialogButton = null;
        }
        chartletButton = null;
        paintButton = null;
        if (colorPicker != null) {
            colorPicker.setColorPickerCallBack(null);
            colorPicker = null;
        }
        if (editText != null) {
            editText.clearFocus();
            editText.removeTextChangedListener(textWatcher);
            editText.setOnEditorActionListener(null);
            editText = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_text, container, false);
        editText = (KeyDownEditText) view.findViewById(R.id.et_frag_text);
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_frag_text);
        dialogButton = (Button) view.findViewById(R.id.btn_frag_text_dialog);
        chartletButton = (Button) view.findViewById(R.id.btn_frag_text_chartlet);
        paintButton = (Button) view.findViewById(R.id.btn_frag_text_paint);
        audioButton = (Button) view.findViewById(R.id.btn_frag_text_audio);
        colorPicker = (ColorPicker) view.findViewById(R.id.iv_frag_text_paint_colorview);
        timeButton = (Button) view.findViewById(R.id.btn_frag_decorate_pick_time);
        soundButton = (Button) view.findViewById(R.id.btn_frag_text_sound);
        // Listeners are attached before setText, so the initial text is sized and truncated like
        // typed text.
        colorPicker.setColorPickerCallBack(colorSelectListener);
        dialogButton.setOnClickListener(dialogClickListener);
        chartletButton.setClickable(false);
        paintButton.setClickable(false);
        rootLayout.setOnClickListener(rootClickListener);
        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setText(textContent);
        editText.setTextColor(color);
        editText.setKeyDownLsn(keyDownListener);
        // Root taps stay disabled until the keyboard is shown, either by the delayed runnable or
        // at the end of the move animation.
        rootLayout.setClickable(false);
        updateButtonBackgrounds();
        // The decorate_type switch below overrides this choice for types 0 to 3. Any other type
        // keeps it.
        if (audioShowed) {
            timeButton.setVisibility(View.GONE);
            audioButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);
        } else {
            timeButton.setVisibility(View.VISIBLE);
            audioButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }

        switch (decorateType) {
            case 0: {
                audioButton.setVisibility(View.VISIBLE);
                soundButton.setVisibility(View.VISIBLE);
                timeButton.setVisibility(View.GONE);
                break;
            }
            case 1: {
                audioButton.setVisibility(View.GONE);
                soundButton.setVisibility(View.GONE);
                timeButton.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                audioButton.setVisibility(View.VISIBLE);
                soundButton.setVisibility(View.VISIBLE);
                timeButton.setVisibility(View.GONE);
                break;
            }
            case 3: {
                audioButton.setVisibility(View.GONE);
                soundButton.setVisibility(View.GONE);
                timeButton.setVisibility(View.GONE);
                break;
            }
        }
        buttons = new ArrayList<Button>();
        buttons.add(paintButton);
        buttons.add(chartletButton);
        buttons.add(dialogButton);
        // Types 1 and 3 put the time button in the animated set. All other types use the audio and
        // sound buttons.
        if (decorateType == 1
                || decorateType == 3) {
            buttons.add(timeButton);
        } else {
            buttons.add(audioButton);
            buttons.add(soundButton);
        }
        timeButton.setText(time);
        // Without animation only dialogButton remains, with its right margin removed.
        if (anim) {
            ButtonAnimator.collapseToSelected(buttons, ButtonAnimator.POSITION_2);
            colorPicker.startAnimation(showAnimation);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialogButton.getLayoutParams();
            layoutParams.rightMargin = 0;
            dialogButton.setLayoutParams(layoutParams);
            dialogButton.invalidate();

            paintButton.setVisibility(View.GONE);
            chartletButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
            soundButton.setVisibility(View.GONE);
        }
        // Resizing lets the visible frame shrink when the keyboard opens, which is what
        // onGlobalLayout measures.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // Places the field at the given spot, using the same margins the animation computes at f =
        // 0, and polls until it has a height.
        if (locationY != 0) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) locationX;
            layoutParams.topMargin = (int) locationY;
            layoutParams.rightMargin = 2 * CommonUtils.dpToPx(16) - (int) locationX;
            layoutParams.bottomMargin = -(int) locationY;
            editText.setLayoutParams(layoutParams);
            timer.start(0, 10L);
        } else {

            // Uses the stored height to anchor the field before the keyboard is measured. A zero
            // value leaves the layout's own margins.
            if (keyboardHeight != 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                layoutParams.bottomMargin = keyboardHeight;
                editText.setLayoutParams(layoutParams);
            }
            // Opens the keyboard after 220 ms. rootLayout is checked because onDestroyView may
            // have cleared it by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboardDefault(editText);
                    if (rootLayout != null) {
                        rootLayout.setClickable(true);
                    }
                }
            }, 220);
        }
        return view;
    }

    public void startMoveAnimation() {
        // Kept in a field so onDetach can remove its listeners and cancel it.
        moveAnimator = ValueAnimator.ofFloat(0, 1);
        moveAnimator.setTarget(editText);
        moveAnimator.setDuration(300).start();
        moveAnimator.addUpdateListener(animatorUpdateListener); //监听动画变化
        moveAnimator.addListener(animatorListener);
    }

    /**
     * Returns null for empty text. Otherwise it re-sets the text, which runs the watcher again,
     * hides the cursor so it is not in the image, and renders the drawing cache. The cache is
     * copied to a mutable ARGB_8888 bitmap because it is destroyed right after. The cursor stays
     * hidden afterwards.
     */
    public Bitmap captureBitmap() {
        String content = editText.getText().toString();
        Bitmap captureBitmap = null;
        if (!StringUtils.isEmpty(content)) {
            editText.setText(content);
            editText.setCursorVisible(false);
            editText.invalidate();
            editText.setDrawingCacheEnabled(true);
            editText.buildDrawingCache();
            Bitmap drawingCache = editText.getDrawingCache();
            captureBitmap = drawingCache.copy(Bitmap.Config.ARGB_8888, true);
            editText.destroyDrawingCache();
        }
        return captureBitmap;
    }

    void updateButtonBackgrounds() {
        // alignTop picks the plain drawables, and false picks the black variants.
        paintButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_brush_normal : R.drawable.camera_btn_brush_normal_black);
        chartletButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_maps_normal : R.drawable.camera_btn_maps_normal_black);
        dialogButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_text_normal : R.drawable.camera_btn_text_normal_black);
        timeButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_readcount_normal : R.drawable.camera_btn_readcount_normal_black);
        // Opaque white, or black at 0x99 alpha (about 60%).
        int color = alignTop ? 0xffffffff : 0x99000000;
        timeButton.setTextColor(color);
        audioButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_audio : R.drawable.camera_btn_audio_black);
        soundButton.setBackgroundResource(alignTop ? R.drawable.bg_sound : R.drawable.bg_sound_black);
    }

    /**
     * The result is delivered once at most. Clearing the listener makes later Done, back or tap
     * events do nothing.
     */
    void notifyResult(boolean isThis, String text, int color, Bitmap bitmap) {
        if (listener != null) {
            listener.onTextResult(isThis, text, color, bitmap);
            listener = null;
        }
    }

    public interface TextFragmentListener {
        /**
         * bitmap is null when the text was empty.
         */
        void onTextResult(boolean isThis, String text, int color, Bitmap bitmap);
    }
}
