/*
 * Lets the user preview a recorded clip, switch between the source clip and a speed-changed copy,
 * overlay a short caption, and encode the result to a GIF for saving or for a subscriber of
 * observeText. Speed changes go through setSpeedMode and applySpeed, which disable the controls
 * until loadVideoPreview swaps in a new SimpleVideoFragment and re-enables them. Caption editing
 * moves textEdit by a translation computed from the measured keyboard height, since the window is
 * set not to resize. Saving runs an FfmpegGifEncoder whose listener posts results to the main
 * thread through handler. savedGifPath caches the last encoded GIF so observeText can reuse it
 * until the caption or the speed changes.
 */
package com.lemon.faceu.decorate;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.activity.SimpleVideoFragment;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.ffmpeg.FfmpegGifEncoder;
import com.lemon.faceu.common.ffmpeg.FfmpegHelper;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.EditTextUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.common.util.ObservableTask;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.editstate.ReportParamFactory;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.view.KeyboardRelativeLayout;
import com.lemon.faceu.view.KeyDownEditText;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

import org.json.JSONObject;

public class DecorateGifFragment extends FullScreenFragment implements StringObservableSource {

    /**
     * Preview fragment placed in fl_decorate_video; replaced by every loadVideoPreview and paused
     * while a save runs.
     */
    SimpleVideoFragment videoFragment;
    TextView gifTextView;
    String videoPath;
    long effectId;
    String effectName;
    ImageButton backButton;

    /**
     * Keyboard height from keyboardListener; 0 means not yet measured, which makes
     * textClickListener wait for the keyboard before opening the editor.
     */
    int keyboardHeight = 0;

    ImageButton saveButton;

    ImageButton shareButton;

    View maskView;

    Animation tipsPopupIn;
    Animation tipsPopupOut;
    /**
     * Created on the first delayed hide and reused after that; its tick hides the tips container.
     */
    CountdownTimer tipsHideTimer;

    /**
     * Encoder started by startSave; stopped before any new encode replaces it and set to null when
     * it finishes.
     */
    MediaSource gifMaker;
    Button normalSpeedButton, quickSpeedButton;
    RelativeLayout gifContentLayout;
    KeyDownEditText textEdit;

    /**
     * True from startSave until the encoder reports finish or error.
     */
    boolean saving;
    /**
     * Last encoded GIF. Cleared whenever the caption text or the speed mode changes, so that
     * observeText encodes again.
     */
    String savedGifPath;
    /**
     * Caption text when editing opened; compared on close to decide whether the cached GIF is
     * stale.
     */
    String lastText;
    boolean textEditing;
    /**
     * Vertical translation applied to textEdit while editing; 0 means not computed yet.
     */
    int textEditOffset = 0;
    RelativeLayout textLayout;

    /**
     * A 2 dp gap between the raised field and the keyboard, converted to pixels once.
     */
    static final int inputMarginPx = CommonUtils.dpToPx(2.0F);
    /**
     * True when the stored info for the effect has getHasText() equal to 1; the caption label and
     * field are then hidden.
     */
    boolean textDisabled = false;

    /**
     * Set by the first exitWithFade, so repeated back presses don't start a second fade.
     */
    private boolean exiting;
    /**
     * Tapping the dim mask behind the editor ends editing, as the Enter key and the back key do.
     */
    private View.OnClickListener maskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            KeyboardUtils.hideKeyboardForText(getHostActivity(), textEdit);
            collapseTextEdit();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Only the first report is needed: after the height is recorded the listener is turned off,
     * and the editor opens now that its offset can be computed.
     */
    private KeyboardRelativeLayout.KeyboardListener keyboardListener = new KeyboardRelativeLayout.KeyboardListener() {
        @Override
        public void onKeyboardChanged(boolean showing, int height) {
            if (showing) {
                keyboardHeight = height;
                if (getHostActivity() != null) {
                    keyboardLayout.disableKeyboardListener(getHostActivity());
                }
                openTextEdit();
            }
        }
    };


    /**
     * Reports "return", then fades out; exitWithFade ignores any click after the first.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            GifReporter.reportGifEmojiEdit("return");
            exitWithFade();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            startSave();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * The back key while the field has focus closes editing instead of leaving the page.
     */
    private KeyDownEditText.KeyDownListener keyDownListener = new KeyDownEditText.KeyDownListener() {
        @Override
        public void onBackKeyPressed() {
            if (getHostActivity() != null) {
                closeTextEdit();
            }
        }

        @Override
        public void onFinishComposing() {
        }
    };

    /**
     * Shares the clip for the current mode, the converted copy in normal mode and the source clip
     * otherwise, and reports entry to the share page to three statistics targets.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            GifReporter.reportGifEmojiEdit("share");
            StatisticsManager.peekInstance().reportJsonTo("video_enter_share_page", buildReportJson(2), ReportType.TOUTIAO, ReportType.FACEU);
            HashMap<String, String> videoEnterSharePageMap = ReportParamFactory.toStatsMap(2);
            StatisticsManager.peekInstance().reportTo("video_enter_share_page", videoEnterSharePageMap, ReportType.UM);
            startChildFragment(GifShareFragment.newInstance(normalSpeed ? savedVideoPath : videoPath, effectName, normalSpeed));
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * True while the normal-speed button is selected; as used here, the converted copy at
     * savedVideoPath backs that mode and the source clip backs the quick mode.
     */
    boolean normalSpeed;
    /**
     * Speed-changed copy in the volatile cache; applySpeed creates it once and reuses it on later
     * switches.
     */
    String savedVideoPath;

    /**
     * On the first tap keyboardHeight is still 0, so only the keyboard listener is enabled, and
     * keyboardListener opens the editor once the keyboard reports its height. Later taps open the
     * editor directly because the height is known.
     */
    private View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            GifReporter.reportGifEmojiEdit("text");
            if (keyboardHeight == 0) {
                keyboardLayout.enableKeyboardListener(getHostActivity());
            } else {
                openTextEdit();
            }

            // The keyboard is requested in both cases; on first use, showing it is what triggers
            // keyboardListener.
            KeyboardUtils.showKeyboardDefault(textEdit);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    private View.OnClickListener normalSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            GifReporter.reportGifEmojiEdit("normal_speed");
            // Selecting normal speed may need an ffmpeg conversion before the controls come back.
            setSpeedMode(true);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    private View.OnClickListener quickSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            GifReporter.reportGifEmojiEdit("speed_up");
            setSpeedMode(false);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Reads the clip path, the effect name and the effect id. With the default id of -1 there is
     * no storage lookup and textDisabled stays false.
     */
    private void readArguments(Bundle args, Bundle viewState) {
        if (null != args) {
            videoPath = args.getString("video_path");
            effectName = args.getString("effect_name");
            effectId = args.getLong("effect_id", -1);
            if (effectId != -1) {
                InterEffectInfo effect = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
                textDisabled = effect != null && effect.getHasText() == 1;
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stops the window from resizing or panning for the keyboard; the edit field moves itself
        // instead, using the offset from computeTextEditOffset.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_decorate_gif;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        // Arguments are read first, because textDisabled, which they set, decides below whether
        // the caption views stay visible.
        readArguments(getArguments(), savedInstanceState);
        gifContentLayout = findView(contentView, R.id.rl_gif_content);

        backButton = findView(contentView, R.id.btn_gif_back);
        saveButton = findView(contentView, R.id.btn_gif_save);
        shareButton = findView(contentView, R.id.btn_gif_share);

        tipsContainer = findView(contentView, R.id.fl_popup_tips_container);
        gifTextView = findView(contentView, R.id.txt_gif_text);
        textEdit = findView(contentView, R.id.et_gif_text);
        textLayout = findView(contentView, R.id.rl_gif_txt);
        keyboardLayout = findView(contentView, R.id.rl_root_view);
        maskView = findView(contentView, R.id.bg_mask);
        watermarkLayout = findView(contentView, R.id.fl_watermark);
        watermarkView = findView(contentView, R.id.iv_waterview);
        normalSpeedButton = findView(contentView, R.id.btn_gif_speed_normal);
        quickSpeedButton = findView(contentView, R.id.btn_gif_speed_quickly);
        speedMaskView = findView(contentView, R.id.view_mask_change_speed);
        speedLoadingBar = findView(contentView, R.id.pb_change_gif_speed_loading);

        // The mask stays hidden until openTextEdit shows it.
        maskView.setVisibility(View.GONE);

        backButton.setOnClickListener(backClickListener);
        saveButton.setOnClickListener(saveClickListener);
        shareButton.setOnClickListener(shareClickListener);
        gifTextView.setOnClickListener(textClickListener);
        normalSpeedButton.setOnClickListener(normalSpeedClickListener);
        quickSpeedButton.setOnClickListener(quickSpeedClickListener);

        textEdit.setKeyDownLsn(keyDownListener);
        keyboardLayout.setKeyboardListener(this.keyboardListener);
        maskView.setOnClickListener(maskClickListener);
        textEdit.setOnEditorActionListener(editorActionListener);
        textEdit.addTextChangedListener(EditTextUtils.createLengthLimitWatcher(textEdit, 16));

        // Setting 80 holds the watermark choice; an empty value, or "empty" once trimmed, hides
        // the watermark image.
        String watermarkPathValue = AppContext.getInstance().getAccount().getSettings().getString(80, "default");

        if (StringUtils.isEmpty(watermarkPathValue) || watermarkPathValue.trim().equals("empty")) {
            watermarkView.setVisibility(View.GONE);
        }

        // The same string is set as both text and hint; collapseTextEdit falls back to the hint
        // when the caption is cleared.
        if (!textDisabled) {
            gifTextView.setText(R.string.str_click_add_txt);
            gifTextView.setHint(R.string.str_click_add_txt);
        }else{
            gifTextView.setVisibility(View.GONE);
            textEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard only while attached to an activity, then animates the field back. Called
     * while not editing, it only hides the keyboard, because collapseTextEdit checks textEditing.
     */
    private void closeTextEdit() {
        if (getHostActivity() != null) {
            KeyboardUtils.hideKeyboardForText(getHostActivity(), textEdit);
        }

        collapseTextEdit();
    }

    /**
     * Fades the root view out over 200 ms and pops the fragment when the animation ends. exiting
     * is set before the root check, so once this is called, later calls return at once even if the
     * first call found no root view.
     */
    public void exitWithFade() {

        if (exiting) {
            return;
        }

        exiting = true;

        View root = getRootView();
        if (root == null) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popSelf();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        root.startAnimation(animation);
    }

    ImageView tipsIcon;
    ProgressBar savingProgress;

    KeyboardRelativeLayout keyboardLayout;
    TextView tipsText;
    View speedMaskView;
    /**
     * The speed mask and loading bar cover the preview while a speed switch is loading.
     */
    ProgressBar speedLoadingBar;
    /**
     * watermarkLayout is what captureWatermarkBitmap draws into the GIF when no caption is typed.
     */
    FrameLayout watermarkLayout;
    ImageView watermarkView;

    /**
     * Applies the selection look first (pressed background and white text on the chosen button,
     * the other in the accent colour), then locks every speed, save and share control and shows
     * the loading mask until loadVideoPreview reopens them. savedGifPath is cleared because the
     * cached GIF was encoded at the old speed.
     */
    private void setSpeedMode(boolean normal) {
        this.normalSpeed = normal;
        normalSpeedButton.setBackground(getResources().getDrawable(normal ? R.drawable.bg_gif_speed_left_press : R.drawable.bg_gif_speed_left_normal));
        quickSpeedButton.setBackground(getResources().getDrawable(normal ? R.drawable.bg_gif_speed_right_normal : R.drawable.bg_gif_speed_right_press));
        normalSpeedButton.setTextColor(normal ? 0xffffffff : 0xff1cdcad);
        quickSpeedButton.setTextColor(normal ? 0xff1cdcad : 0xffffffff);
        speedMaskView.setVisibility(View.VISIBLE);
        speedLoadingBar.setVisibility(View.VISIBLE);
        normalSpeedButton.setEnabled(false);
        quickSpeedButton.setEnabled(false);
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        savedGifPath = null;


        applySpeed(normal);
    }

    private void setTextMaskVisible(boolean visible) {
        maskView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Computed only once: the distance from the field's bottom to the keyboard's top, minus the
     * margin. Example: a 1920 px screen, an 800 px keyboard and a 100 px field at y 1700 give 1920
     * - 800 - 100 - 1700 = -680, then -680 - 6 (2 dp at density 3) = -686, which moves the field
     * up 686 px. This needs keyboardHeight set and the field laid out at rest.
     */
    private void computeTextEditOffset() {
        if (textEditOffset == 0) {
            int[] location = {0, 0};
            textEdit.getLocationOnScreen(location);
            textEditOffset = CommonUtils.getScreenHeight() - keyboardHeight - textEdit.getHeight() - location[1];
            textEditOffset -= inputMarginPx;
        }
    }

    /**
     * Swaps the static label for the edit field, shows the mask and slides the field by the offset
     * over 250 ms. The listener is cleared first, so a listener left by an earlier collapse can't
     * hide the field when this animation ends.
     */
    private void openTextEdit() {
        if (!textEditing) {
            textEditing = true;

            gifTextView.setVisibility(View.GONE);
            textEdit.setVisibility(View.VISIBLE);
            setTextMaskVisible(true);
            computeTextEditOffset();
            // The label may be showing the hint string when no caption has been set yet.
            lastText = gifTextView.getText().toString();
            textEdit.animate().setListener(null).translationYBy(textEditOffset).setDuration(250).start();
        }
    }

    /**
     * Reverses openTextEdit. Only a changed caption drops the cached GIF, and an empty caption
     * falls back to the label's hint unless text is disabled. The field is hidden in the end
     * callback, after it slides back by the same offset.
     */
    private void collapseTextEdit() {
        if (textEditing) {
            textEditing = false;
            setTextMaskVisible(false);
            computeTextEditOffset();
            String newText = textEdit.getText().toString();
            // null and "" are treated as equal, so clearing an already empty caption keeps the
            // cache.
            if (!StringUtils.nullToEmpty(newText).equals(StringUtils.nullToEmpty(lastText))) {
                savedGifPath = null;
            }
            lastText = newText;
            if (StringUtils.isEmpty(newText) && !textDisabled) {
                newText = gifTextView.getHint().toString();
            }
            gifTextView.setText(newText);

            textEdit.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    textEdit.setVisibility(View.GONE);
                    gifTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).translationYBy(-textEditOffset).setDuration(250).start();


        }
    }

    /**
     * Replaces any preview in the container with a muted SimpleVideoFragment that doesn't autoplay
     * and hides its controls. It then ends the busy state set by setSpeedMode by hiding the mask
     * and re-enabling the controls. An empty path does nothing and leaves the controls as they
     * were.
     */
    private void loadVideoPreview(String path) {
        if (!StringUtils.isEmpty(path)) {
            FragmentManager manager = getChildFragmentManager();
            videoFragment = (SimpleVideoFragment) manager.findFragmentById(R.id.fl_decorate_video);
            FragmentTransaction transaction = manager.beginTransaction();
            if (videoFragment != null) {
                transaction.remove(videoFragment);
            }

            videoFragment = new SimpleVideoFragment();
            videoFragment.mute();
            videoFragment.setAutoPlay(false);
            videoFragment.setControlLayerHidden(true);

            Bundle args = new Bundle();
            args.putString("video_path", path);
            args.putBoolean("dont_fit_camera_ratio", true);

            videoFragment.setArguments(args);

            transaction.replace(R.id.fl_decorate_video, videoFragment, null);
            transaction.commit();

            speedMaskView.setVisibility(View.GONE);
            speedLoadingBar.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            shareButton.setEnabled(true);
            normalSpeedButton.setEnabled(true);
            quickSpeedButton.setEnabled(true);
        }
    }

    @Override
    protected void onFragmentVisible() {
        // Clears the no-limits layout flag, hides the status bar and publishes a
        // ThreeTabVisibleEvent with visible false before the base class runs.
        getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        FuActivity.hideStatusBar((FuActivity) getHostActivity());
        ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
        event.visible = false;
        EventPool.getInstance().publish(event);
        super.onFragmentVisible();
        // The label comes back here after onFragmentInvisible may have hidden it.
        if (!textDisabled) {
            gifTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFragmentInvisible(FuFragment exitPage) {
        super.onFragmentInvisible(exitPage);

        // A covering page or an exit ends any open edit first.
        closeTextEdit();

        // With another page on top and no caption typed, the placeholder label is hidden; a typed
        // caption stays on screen.
        if (exitPage != null && !hasEditText()) {
            gifTextView.setVisibility(View.GONE);
        }
    }

    /**
     * An open edit is committed at once, without animation and without hiding the keyboard, so the
     * caption is fixed before the watermark bitmap is drawn; the text handling matches
     * collapseTextEdit.
     */
    private void startSave() {
        if (textEditing) {
            textEditing = false;
            textEdit.setTranslationY(0);
            setTextMaskVisible(false);
            String newText = textEdit.getText().toString();
            if (!StringUtils.nullToEmpty(newText).equals(StringUtils.nullToEmpty(lastText))) {
                savedGifPath = null;
            }
            lastText = newText;
            if (StringUtils.isEmpty(newText) && !textDisabled) {
                newText = gifTextView.getHint().toString();
            }
            gifTextView.setText(newText);

            gifTextView.setVisibility(View.VISIBLE);
            textEdit.setVisibility(View.GONE);
        }
        // Playback pauses and every control is disabled until gifSaveListener answers; the GIF
        // gets a timestamp name in the save directory.
        saving = true;
        if (videoFragment != null) {
            videoFragment.pauseVideo();
        }
        saveButton.setEnabled(false);
        shareButton.setEnabled(false);
        normalSpeedButton.setEnabled(false);
        quickSpeedButton.setEnabled(false);
        String name = FileUtil.createTimestampFileName();
        String savePath = FileUtil.getSaveDir(true);
        StringUtils.makeDirs(savePath);
        savePath += '/';
        savePath += name;
        savePath += ".gif";
        // An encode left from an earlier save is stopped before gifMaker is replaced.
        if (gifMaker != null) {
            gifMaker.stop();
        }
        Bitmap watermarkBitmap = null;

        if (needsWatermark()) {
            watermarkBitmap = captureWatermarkBitmap();
        }

        gifMaker = new FfmpegGifEncoder(videoPath, watermarkBitmap, savePath, normalSpeed);
        // gifSaveListener reads gifSavePath when it finishes, so it must match the path given to
        // this encoder.
        gifSavePath = savePath;
        gifMaker.start();
        gifMaker.setListener(this.gifSaveListener);
        // The -1 icon value shows the progress bar in the tip.
        showTips(getString(R.string.str_saving), -1);
        GifReporter.reportGifSave(effectName, normalSpeed ? "正常" : "加速");
        GifReporter.reportGifEmojiEdit("save");

        // The same event is reported as JSON to two targets and as a map to a third.
        StatisticsManager.peekInstance().reportJsonTo("video_save_video", buildReportJson(2), ReportType.TOUTIAO, ReportType.FACEU);
        HashMap<String, String> videoSaveVideoMap = ReportParamFactory.toStatsMap(2);
        StatisticsManager.peekInstance().reportTo("video_save_video", videoSaveVideoMap, ReportType.UM);
    }

    /**
     * Picks the preview clip. Quick mode uses the source clip at once. Normal mode reuses
     * savedVideoPath if an earlier conversion made it, and otherwise asks FfmpegHelper to write an
     * .mp4 into the volatile cache and loads it from the callback. While paused, the callbacks
     * skip loading, and onResume later loads the clip for the current mode.
     */
    private void applySpeed(boolean normal) {
        if (videoFragment != null) {
            videoFragment.pauseVideo();
        }

        if (!normal) {
            loadVideoPreview(videoPath);
        } else {
            if (!StringUtils.isEmpty(savedVideoPath)) {
                loadVideoPreview(savedVideoPath);
            } else {
                String name = FileUtil.createTimestampFileName();
                String cacheDir = PathConfig.volatileCachePath;
                StringUtils.makeDirs(cacheDir);
                final String savePath = cacheDir + '/' + name + ".mp4";
                // normal is true on this branch and goes to changeSpeed as its speed flag.
                FfmpegHelper.getInstance().changeSpeed(videoPath, savePath, normal, new FfmpegHelper.FfmpegCallback() {
                    @Override
                    public void onSuccess() {
                        savedVideoPath = savePath;
                        if (!paused) {
                            loadVideoPreview(savedVideoPath);
                        }
                    }

                    @Override
                    public void onFailed() {
                        // On failure the source video is shown in quick mode, which also
                        // re-enables the controls.
                        normalSpeed = false;
                        normalSpeedButton.setBackground(getResources().getDrawable(R.drawable.bg_gif_speed_left_normal));
                        quickSpeedButton.setBackground(getResources().getDrawable(R.drawable.bg_gif_speed_right_press));
                        normalSpeedButton.setTextColor(0xff1cdcad);
                        quickSpeedButton.setTextColor(0xffffffff);
                        if (!paused) {
                            loadVideoPreview(videoPath);
                        }
                        showTips("切换失败", 0xff32dac3, 1500, 0);

                    }
                });
            }
        }
    }

    /**
     * On the first call the ViewStub is inflated and tipsContainer is replaced by the inflated
     * view, which is how later calls and hideTipsDelayed know that it exists; the popup animations
     * are loaded then too. Null content hides the text line. The pop-in animation runs only when
     * the bar wasn't already visible, and any pending hide countdown is stopped so an earlier
     * timer can't close the new tip.
     */
    protected void showTips(String content, int iconResId) {
        if (this.tipsContainer instanceof ViewStub) {
            tipsContainer = ((ViewStub) tipsContainer).inflate();
            tipsText = findView(tipsContainer, R.id.tv_queue_top_tips_view);
            tipsIcon = findView(tipsContainer, R.id.iv_queue_top_tips_view);
            savingProgress = findView(tipsContainer, R.id.pb_saving_view);

            tipsPopupIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tips_popup_in);
            tipsPopupOut = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tips_popup_out);
        }

        if (null == content) {
            tipsText.setVisibility(View.GONE);
        } else {
            tipsText.setText(content);
            tipsText.setVisibility(View.VISIBLE);
        }

        // -1 shows the progress bar, 0 shows no icon, anything else is an icon resource
        if (iconResId == -1) {
            savingProgress.setVisibility(View.VISIBLE);
            tipsIcon.setVisibility(View.GONE);
        } else if (iconResId == 0) {
            savingProgress.setVisibility(View.GONE);
            tipsIcon.setVisibility(View.GONE);
        } else {
            savingProgress.setVisibility(View.GONE);
            tipsIcon.setImageResource(iconResId);
            tipsIcon.setVisibility(View.VISIBLE);
        }

        if (View.VISIBLE != tipsContainer.getVisibility()) {
            tipsContainer.setAnimation(tipsPopupIn);
        }
        tipsContainer.setVisibility(View.VISIBLE);

        if (null != tipsHideTimer) {
            tipsHideTimer.stop();
        }
    }

    /**
     * Hides the tip bar, at once when delay is 0 and through tipsHideTimer otherwise. Example:
     * hideTipsDelayed(1000) starts the countdown with 1000, and its tick calls hideTipsDelayed(0),
     * which animates the bar out. Returns at once if no tip was ever shown, since the stub is
     * still uninflated.
     */
    protected void hideTipsDelayed(long delay) {
        if (this.tipsContainer instanceof ViewStub) {
            return;
        }

        if (0 != delay) {
            if (null == tipsHideTimer) {
                // The timer runs on the main looper, so the tick touches views on the UI thread.
                tipsHideTimer = new CountdownTimer(Looper.getMainLooper(), this.hideTimerListener);
            }

            tipsHideTimer.start(delay);
        } else {
            tipsContainer.setAnimation(tipsPopupOut);
            tipsContainer.setVisibility(View.GONE);
        }
    }

    CountdownTimer.TimerListener hideTimerListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            hideTipsDelayed(0);
        }
    };

    /** Path the saving GIF encoder writes to. */
    String gifSavePath;

    /**
     * The encoder answers onFinished once the GIF at gifSavePath is written: gifMaker is cleared
     * and the file is scanned into the media store before the UI work is posted to the main
     * thread through handler.
     */
    MediaSource.Listener gifSaveListener = new MediaSource.Listener() {
        @Override
        public void onFinished() {
            // The path is read once, so the media scan and the posted update use the same value.
            final String path = gifSavePath;

            // Cleared so that a later startSave or observeText finds no encoder to stop.
            gifMaker = null;

            FileUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), path);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Becomes the cached GIF that observeText hands out until the caption or the
                    // speed changes.
                    savedGifPath = path;
                    saving = false;
                    if (videoFragment != null) {
                        videoFragment.resumeVideo();
                    }
                    hideTipsDelayed(1000);
                    saveButton.setEnabled(true);
                    shareButton.setEnabled(true);
                    normalSpeedButton.setEnabled(true);
                    quickSpeedButton.setEnabled(true);
                    showTips(FileUtil.getSaveDirDisplayName(true), 0xff1cdcad, 2000, 0);
                }
            });
        }

        // onError is the failure path. It re-enables the controls that startSave disabled and
        // hides the tip after 2000 ms.
        @Override
        public void onError(String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saving = false;
                    if (videoFragment != null) {
                        videoFragment.resumeVideo();
                    }
                    saveButton.setEnabled(true);
                    shareButton.setEnabled(true);
                    normalSpeedButton.setEnabled(true);
                    quickSpeedButton.setEnabled(true);
                    showTips(getString(R.string.str_save_failed), -1);
                    hideTipsDelayed(2000);
                }
            });
        }
    };

    /**
     * Draws the overlay for the encoder at the size of textLayout. With a caption the whole text
     * layout is drawn; otherwise only the watermark layout is drawn, shifted to the bottom right.
     * Example: a 1080x1080 layout with a 300x100 watermark gives translate(780, 980). The views
     * must be laid out, since Bitmap.createBitmap throws for a zero width or height.
     */
    Bitmap captureWatermarkBitmap() {
        Bitmap watermarkBitmap = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(watermarkBitmap);
        if (hasEditText()) {
            this.textLayout.draw(canvas);
        } else {
            // at the bitmap's bottom right, as the layout sits on the screen
            canvas.translate(watermarkBitmap.getWidth() - watermarkLayout.getWidth(), watermarkBitmap.getHeight() - watermarkLayout.getHeight());
            this.watermarkLayout.draw(canvas);
        }

        return watermarkBitmap;
    }

    /**
     * IME Done or an Enter key-down closes editing and consumes the event; any other action,
     * including Enter key-up, returns false.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (i == EditorInfo.IME_ACTION_DONE ||
                    (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {

                closeTextEdit();

                return true;
            }

            return false;
        }
    };

    /**
     * Supplies a GIF path to a subscriber. A cached savedGifPath is emitted directly; otherwise an
     * encode at the current speed writes into the volatile cache and its path is emitted when
     * done. The one-element array gives doOnDispose a reference to an encoder that is created
     * later inside doInBackground, so disposing stops an encode that is still running.
     */
    @Override
    public io.reactivex.Observable<String> observeText() {
        final FfmpegGifEncoder[] maker = new FfmpegGifEncoder[]{null};
        return ObservableTask.toObservable(new ObservableTask<String>() {
            @Override
            public void doInBackground() {
                if (!StringUtils.isEmpty(savedGifPath)) {
                    this.onNext(savedGifPath);
                } else {
                    String name = FileUtil.createTimestampFileName();
                    String savePath = PathConfig.volatileCachePath;
                    StringUtils.makeDirs(savePath);
                    savePath += '/';
                    savePath += name;
                    savePath += ".gif";
                    // An encode started by startSave that is still running is stopped and dropped
                    // before this one starts.
                    if (DecorateGifFragment.this.gifMaker != null) {
                        DecorateGifFragment.this.gifMaker.stop();
                        DecorateGifFragment.this.gifMaker = null;
                    }

                    Bitmap watermarkBitmap = null;
                    if (needsWatermark()) {
                        watermarkBitmap = captureWatermarkBitmap();
                    }

                    // Built from the same inputs as startSave, so the result matches what a save
                    // would write at this moment.
                    FfmpegGifEncoder encoder = new FfmpegGifEncoder(videoPath, watermarkBitmap, savePath, normalSpeed);
                    maker[0] = encoder;
                    final String path = savePath;
                    encoder.setListener(new MediaSource.Listener() {
                        // As in gifSaveListener, onFinished means the GIF at path is written. The
                        // cache update is posted, so the field is written on the main thread.
                        @Override
                        public void onFinished() {
                            onNext(path);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    savedGifPath = path;
                                }
                            });
                        }

                        @Override
                        public void onError(String message) {
                            // An encoding that wrote no GIF is reported to the subscriber as an
                            // error.
                            onErrorReport(new RuntimeException("can not get gif!"));
                        }
                    });
                    encoder.start();
                }
            }
        })
                .doOnDispose(new io.reactivex.functions.Action() {
                    @Override
                    public void run() {
                        if (maker[0] != null) {
                            maker[0].stop();
                        }
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .unsubscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Returns true, so both encode paths draw a watermark bitmap.
     */
    private boolean needsWatermark() {
        return true;
    }

    /**
     * A caption counts only when the field holds non-empty text; the hint shown on the label
     * doesn't count.
     */
    private boolean hasEditText() {
        return textEdit.getText() != null && !StringUtils.isEmpty(textEdit.getText().toString());
    }


    /**
     * Starts as a ViewStub from the layout and becomes the inflated view after the first showTips.
     */
    View tipsContainer;

    @Override
    public void onResume() {
        super.onResume();
        // The ffmpeg callbacks read paused, so they don't load previews while the fragment is
        // paused.
        paused = false;
        // Reloads the preview for the current mode. In normal mode before any conversion has
        // finished, savedVideoPath is empty and loadVideoPreview does nothing.
        loadVideoPreview(normalSpeed ? savedVideoPath : videoPath);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    boolean paused;


    /**
     * Records for reports whether a caption was typed ("1") or not ("0"), along with the watermark
     * type.
     */
    public void reportTextStatus() {
        ReportParamFactory.setText(TextUtils.isEmpty(textEdit.getText().toString()) ? "0" : "1");
        ReportParamFactory.setWatermark(getWatermarkType());
    }

    /**
     * Refreshes the caption and watermark parameters before building the JSON, so each report
     * carries the current state; every call here passes 2.
     */
    protected JSONObject buildReportJson(int share_mode) {
        reportTextStatus();
        return ReportParamFactory.toJsonParams(share_mode);
    }

    /**
     * Maps the settings to a report label. An empty or "default" value of setting 80 gives
     * "default", and "empty" gives "empty". Any other value gives the id from setting 81 as text:
     * for example 5 gives "5", and an unset id gives "-1".
     */
    public String getWatermarkType() {
        int watermarkId = AppContext.getInstance().getAccount().getSettings().getInt(81, -1);
        String watermarkPathValue = AppContext.getInstance().getAccount().getSettings().getString(80, "default");
        return (StringUtils.isEmpty(watermarkPathValue) || watermarkPathValue.equals("default")) ? "default" : watermarkPathValue.equals("empty") ? "empty" : watermarkId + "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Turns off the keyboard listener so it stops reporting for a destroyed view.
        if (getHostActivity() != null) {
            keyboardLayout.disableKeyboardListener(getHostActivity());
        }
    }

    @Override
    public void onBeforeFinish() {
        super.onBeforeFinish();
        // Reports "return" as the back button does, for exits that don't go through that button.
        GifReporter.reportGifEmojiEdit("return");
    }
}
