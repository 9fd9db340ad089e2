/*
 * Runs the edit screen that follows a capture and is the shared base for its photo and video
 * variants. onCreate reads the launch arguments, or the saved state, and builds the animations.
 * onContentCreated then binds the shared bottom bar (cancel, save, send, music), the friend bar
 * and the flash overlay, and onStart asks the subclass to build its decorate view. Clicks, dialog
 * results and the back key are routed into closing, saving, sharing or finishing an intro. The
 * presenter supplies the captured content and the overlay, emoji and paint flags. bitmapKey names
 * the large image in the app bitmap cache, and the close, delete, send and back paths clear it
 * before leaving.
 */
package com.lemon.faceu.decorate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.util.ActionThrottle;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceu.gridcamera.GridCameraActivity;
import com.lemon.faceu.gridcamera.GridCameraManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.report.EditPageReporter;
import com.lemon.faceu.editstate.ReportParamFactory;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.stranger.recordintro.RecordIntroduceActivity;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.CameraAnimCircleView;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.uimodule.view.StatusCircleView;
import com.lemon.faceuoversea.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class DecorateFragment extends FullScreenFragment implements DecoratePresenter.DecorateCallback {

    static final String TAG = "Movie.FragmentDecorate";

    /**
     * Request code for the friend chooser, matched in onFragmentResult; chooser result 1001 only
     * updates the bar, while RESULT_OK also ends the screen.
     */
    static int REQUEST_CODE_CHOOSE_FRIEND = 1000;

    /**
     * 进入当前fragment的渠道
     */
    int sendType;

    /**
     * 当sendType为0的时候 进行对聊天发送的时候 该发送的好友的talkerId
     */
    String talkerId;

    /**
     * send_exit，为1时返回结果中带回restore_effect_bar
     */
    int sendExit;
    /**
     * 内容区域的宽高比
     */
    float contentRatio = 1.0f;

    /**
     * Top of the content area in pixels, set by updateLayout; 0 means the content starts at the
     * screen top and isFullScreen becomes true.
     */
    int contentTop;
    /**
     * Screen width divided by contentRatio, set by updateLayout; getMergedBitmap uses it as the
     * height of the blank fallback bitmap.
     */
    int contentHeight;

    /**
     * 当前特效的名字
     */
    String effectName;
    /**
     * 当前使用的人脸模型的名字
     */
    String faceModeName;
    /**
     * 当前使用的人脸模型的程度
     */
    String faceModeLevel;

    /**
     * 使用的滤镜
     */
    protected String filterName = "empty";

    /**
     * Read from the arguments and saved state, and passed into the photo save statistics in
     * reportSaveStats.
     */
    protected int phoneDirection;
    /**
     * Stored under the key "phoneOrigDegress" in both onCreate and onSaveInstanceState, so the two
     * spellings must change together or restored state loses the value.
     */
    int phoneOrigDegrees;

    /**
     * 已选中的好友列表
     */
    ArrayList<String> chosenUids;
    /**
     * 选择好友栏标题的滑动距离
     */
    int slideDistance = CommonUtils.dpToPx(6);

    /**
     * 底部按钮是否已上移
     */
    boolean buttonsRaised;

    /**
     * The four animations below are built in setupAnimations; the slide pair moves friendListText
     * by slideDistance over 700 ms and keeps the end position.
     */
    Animation subtitleFadeInAnim;
    Animation subtitleFadeOutAnim;
    Animation slideDownAnim;
    Animation slideUpAnim;

    /**
     * bitmapKey,用于传递大图数据
     */
    int bitmapKey;

    /**
     * Optional tool; when present it is destroyed in onDestroyView, can consume back presses,
     * supplies the filter name for reports and is told when the toolbar hides.
     */
    protected DecorateTool decorateTool;
    /**
     * Values 1 and 3 are handled as pictures (flash overlay, delete message), 0 as video; any
     * other value skips the per-type statistics.
     */
    int mediaType;
    boolean haveFace = false;

    /**
     * Its visibility goes back to the caller as "is_choosebar_showed" in every result built by
     * finishWithResult and finishWithBundle.
     */
    RelativeLayout chooseBar;
    RelativeLayout chooseFriendBar;

    RelativeLayout rootLayout;
    /**
     * Hidden with a fade when the canvas reaches its maximum level, shown again otherwise; see
     * onCanvasToggle.
     */
    RelativeLayout toolLayout;

    Animation fadeOutAnim;
    Animation fadeInAnim;
    TextView friendHintText;
    TextView friendListText;
    EffectsButton cancelButton;
    EffectsButton nextButton;
    /**
     * Never assigned in this class, so every use is guarded by a null check; it may also be a
     * DecorateToolFragment, whose buttons are dimmed and restored.
     */
    DecoratePresenter effectPresenter;
    /**
     * recordIntroActivity 相关
     */
    int recordIntroFrom = 0;

    /**
     * Starts out as a ViewStub; the first showTips inflates it and replaces this reference, which
     * is how hideTips tells whether tips ever appeared.
     */
    View popupTipsContainer;
    TextView queueTopTipText;
    ImageView queueTopTipIcon;
    ProgressBar savingProgress;

    /**
     * 正在保存图片
     */
    boolean isSaving = false;

    /**
     * Loaded lazily together with the tip views on the first showTips call.
     */
    Animation tipsPopupInAnim, tipsPopupOutAnim;
    /**
     * Created on the main looper in showTips; when it fires, hideTips(0) runs through
     * tipsTimeoutListener.
     */
    CountdownTimer tipsTimer;

    /**
     * True when updateLayout finds contentTop is 0; it picks the white music icon and the plain
     * brush icon instead of the black ones.
     */
    boolean isFullScreen;
    /**
     * 是否是从多镜头来的
     */
    boolean comeFromMultiCamera = false;

    /**
     * 是否是长视频
     */
    protected boolean isLongVideo;

    /// 为true时不响应格子点击
    boolean isGridBlocked = false;

    TextView wallpaperGuideText;

    //// 背景闪烁相关

    ImageView twinklingBg;
    Animation twinklingAnim;

    /**
     * A multi-grid capture skips the no-effect share statistics and reports its save through
     * DecorateStats.reportSaveGrid only.
     */
    boolean isMultiGrid;

    /**
     * Keeps the black flash overlay visible only while the flash animation runs and hides it again
     * at the end.
     */
    Animation.AnimationListener twinklingListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (twinklingBg != null) {
                twinklingBg.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (twinklingBg != null) {
                twinklingBg.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /// 底部保存Button动画

    CameraAnimCircleView saveAnimView;
    /**
     * Starts the save circle animation once the view has been laid out and is visible, then
     * unregisters itself so it starts only once.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // A layout pass while the circle is hidden or already running leaves the listener
            // registered for the next pass.
            if (saveAnimView != null && saveAnimView.getVisibility() == View.VISIBLE && !saveAnimView.isRunning()) {
                saveAnimView.start();
                saveAnimView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    };

    /**
     * 动画结束监听
     */
    CameraAnimCircleView.AnimationStatusListener saveStatusListener = new CameraAnimCircleView.AnimationStatusListener() {
        @Override
        public void end() {
            // When the circle animation ends, the placeholder is swapped for the real save button.
            if (saveAnimView != null) {
                saveAnimView.setVisibility(View.GONE);
            }
            if (saveButton != null) {
                saveButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Once isSucceeded reports a finished save, a second tap leaves the screen instead of saving
     * again.
     */
    StatusCircleView saveButton;
    TextView saveTipText;

    EffectsButton musicButton;
    HorizontalScrollView chooseFriendScroll;
    /**
     * Supplies the base bitmap that getMergedBitmap draws the captured content onto; it must be
     * added before that method runs.
     */
    FilterFragment filterFragment;
    android.support.v4.app.FragmentManager fragmentManager;

    View.OnClickListener friendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openFriendChooser();
        }
    };

    /**
     * Bound to musicButton in onContentCreated; despite the name it hides the toolbar and reports
     * an edit-page click with an empty key for type 1 or 0.
     */
    EffectsButton.EffectsButtonListener cancelClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            hideToolbar();
            if (mediaType == 1) {
                EditPageReporter.reportEditPageClick("", EditPageReporter.EditPageType.PIC);
            } else if (mediaType == 0) {
                EditPageReporter.reportEditPageClick("", EditPageReporter.EditPageType.VIDEO);
            }
        }
    };

    /**
     * Bound to cancelButton. Taps within 500 ms of the last throttled action are ignored. With
     * presenter content the delete dialog asks first (request 1003); otherwise the screen closes
     * right away.
     */
    EffectsButton.EffectsButtonListener backClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            if (ActionThrottle.isWithinInterval(500)) {
                return;
            }
            if (hasUnsavedEffect()) {
                StatisticsManager.peekInstance().reportTo("decorate_close");
                showDeleteDialog();
            } else {
                close();
                reportEvent("return");
            }
        }
    };

    /**
     * The first tap saves; once the save button reports success, the next tap exits. Both branches
     * share the 500 ms throttle.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ActionThrottle.isWithinInterval(500)) {
                return;
            }
            if (saveButton.isSucceeded()) {
                reportEvent("tick");
               // A long video clears its cached image and ends the host with result 8888; any
               // other capture closes through the normal fade-out.
               if(isLongVideo) {
                   AppContext.getInstance().getBitmapCache().clear(bitmapKey);
                   setResult(8888);
                   finish();
               }
                else
               {
                   close();
               }

                return;
            }
            reportEvent("save");
            StatisticsManager.peekInstance().reportTo("decorate_save");
            // Both buttons stay unclickable after a save starts; only the friend chooser result
            // re-enables nextButton here.
            saveButton.setClickable(false);
            nextButton.setClickable(false);
            // The effect statistics are sent only when an effect name came in with the arguments.
            if (!StringUtils.isEmpty(effectName)) {
                Map<String, String> addedStatsMap = new HashMap<>();
                addedStatsMap.put("save", effectName);
                StatisticsManager.peekInstance().reportTo("effect_use_status", addedStatsMap, 1);
            }
            // The subclass performs the actual save, after which the effect ratio statistics are
            // sent.
            saveDecorate();
            saveParams();
        }
    };

    /**
     * 发给好友事件
     */
    EffectsButton.EffectsButtonListener nextClickListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Inside the intro recorder the send button returns the decorated picture to the
            // recorder instead of sharing.
            if (isFromRecordIntro()) {
                finishIntro();
                return;
            }
            prepareShare();
            // Share statistics without an effect are sent only for single captures of type 1 or 0.
            if (!isMultiGrid && StringUtils.isEmpty(effectName)) {
                HashMap<String, String> decorateParams = FilterManager.getGroupNameMap(3);
                if (mediaType == 1) {
                    StatisticsManager.peekInstance().reportTo("photoWithoutEffectsShareDecorateParams", decorateParams, 1);
                } else if (mediaType == 0) {
                    StatisticsManager.peekInstance().reportTo("videoWithoutEffectsShareDecorateParams", decorateParams, 1);
                }
            }

            reportEvent("share");
        }
    };

    /**
     * Fires when tipsTimer runs out and hides the popup tip at once.
     */
    CountdownTimer.TimerListener tipsTimeoutListener = new CountdownTimer.TimerListener() {

        @Override
        public void onTick() {
            hideTips(0);
        }
    };

    /**
     * Called from every onStart, so it can run more than once for the same view.
     */
    public abstract void setupDecorateView();

    protected abstract void saveDecorate();

    /**
     * Invoked when the friend bar is tapped.
     */
    protected abstract void openFriendChooser();

    protected abstract void prepareShare();

    /**
     * The two keys are reported alongside effectName by saveParams after each save.
     */
    public abstract String getEffectKey();

    public abstract String getFaceModeKey();

    /**
     * Shown only when account setting 98 equals 1 and the host is not the intro recorder.
     */
    protected abstract void showWallpaperGuide();

    /**
     * Called right after bindViews, so the shared views are already bound when it runs.
     */
    public abstract void initDecorateLayout(View maskView);

    /**
     * Keeps the fade-out from being started twice when several exit paths fire.
     */
    private boolean isExiting = false;

    /**
     * Fades the root view out over 200 ms and pops this fragment when the fade ends. The flag is
     * set even when the root view is null, so a later call will not retry.
     */
    public void exitWithAnimation() {
        if (isExiting) {
            return;
        }

        isExiting = true;
        View view = getRootView();
        if (view != null) {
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
            view.startAnimation(animation);
        }
    }

    /**
     * Hides cancel, send and music and dims the presenter's tool buttons to 0.5 alpha without
     * clicks; showSaveTip restores all of them.
     */
    public void hideEffectButtons() {
        if (cancelButton != null && nextButton != null) {
            cancelButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        if (musicButton != null) {
            musicButton.setVisibility(View.GONE);
        }

        if (effectPresenter != null && effectPresenter instanceof DecorateToolFragment) {
            ((DecorateToolFragment) effectPresenter).setButtonAlpha(0.5f);
            ((DecorateToolFragment) effectPresenter).setButtonsClickable(false);
        }
    }

    /**
     * Runs before the fragment finishes and reports the same "return" event as a direct close.
     */
    @Override
    public void onBeforeFinish() {
        reportEvent("return");
    }

    /**
     * Empty keys are dropped. The page type comes from the subclass, not from mediaType:
     * PhotoDecorateFragment reports PIC and every other subclass reports VIDEO.
     */
    private void reportEvent(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }

        EditPageReporter.EditPageType type = this instanceof PhotoDecorateFragment ? EditPageReporter.EditPageType.PIC : EditPageReporter.EditPageType.VIDEO;
        EditPageReporter.reportEditPageClick(key, type);
    }

    /**
     * Runs in onCreate before any view exists; with slideDistance at 6 dp, the list text slides
     * between 6 dp up and its place.
     */
    void setupAnimations() {
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);

        slideDownAnim = new TranslateAnimation(0, 0, -slideDistance, 0);
        slideDownAnim.setDuration(700);
        slideDownAnim.setFillAfter(true);

        slideUpAnim = new TranslateAnimation(0, 0, 0, -slideDistance);
        slideUpAnim.setDuration(700);
        slideUpAnim.setFillAfter(true);

        subtitleFadeOutAnim = AnimationUtils.loadAnimation(AppContext.getInstance().getContext(), R.anim.subtitle_fadeout);

        subtitleFadeInAnim = AnimationUtils.loadAnimation(AppContext.getInstance().getContext(), R.anim.subtitle_fadein);
        // When the hint has faded in, it stays for 3000 ms; then the friend list slides back down
        // and the hint fades out.
        subtitleFadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                friendHintText.setVisibility(View.VISIBLE);
                // The Handler binds to the looper of the thread running the callback, which for
                // view animations is the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        friendListText.startAnimation(slideDownAnim);
                        friendHintText.setVisibility(View.INVISIBLE);
                        friendHintText.startAnimation(subtitleFadeOutAnim);
                    }
                }, 3000L);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Reuses a filter child already in R.id.fl_filter_image, as after recreation, and otherwise
     * creates one with bitmap_key and content_ratio as arguments.
     */
    void addFilterFragment() {
        final android.support.v4.app.FragmentManager manager = getChildFragmentManager();
        filterFragment = (FilterFragment) manager.findFragmentById(R.id.fl_filter_image);
        if (filterFragment == null) {
            filterFragment = new FilterFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("bitmap_key", bitmapKey);
            bundle.putFloat("content_ratio", contentRatio);

            filterFragment.setArguments(bundle);

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fl_filter_image, filterFragment, null);
            transaction.commit();
        }

    }

    @Override
    protected boolean shouldRegisterTips() {
        return false;
    }

    /**
     * Arguments are preferred, but bitmapKey comes from saved state when there is one, so a
     * restored key wins. Without arguments every field, including chosenUids, is read from saved
     * state. Any exception is logged and leaves the fields at their defaults. Animations are built
     * before super.onCreate, and initStats runs after it with the mediaType current at that point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragmentManager = getChildFragmentManager();
        chosenUids = new ArrayList<>();
        try {
            if (getArguments() != null) {
                Bundle bundle = getArguments();
                sendType = bundle.getInt("send_type");
                // talkerId is only read for sendType 0, the chat send case, and it is saved under
                // the same rule.
                if (sendType == 0) {
                    talkerId = bundle.getString("talkerId");
                }
                sendExit = bundle.getInt("send_exit");
                if (savedInstanceState != null) {
                    bitmapKey = savedInstanceState.getInt("bitmap_key");
                } else {
                    bitmapKey = bundle.getInt("bitmap_key");
                }
                phoneDirection = bundle.getInt("phoneDirection");
                phoneOrigDegrees = bundle.getInt("phoneOrigDegress");
                effectName = bundle.getString("effect_name");
                faceModeName = bundle.getString("face_mode_name");
                faceModeLevel = bundle.getString("face_mode_level");
                isMultiGrid = bundle.getBoolean("is_multi_grid", false);
                isLongVideo=bundle.getBoolean("is_long_video",false);
                comeFromMultiCamera = bundle.getBoolean("come_from_multi_camera", false);
            } else {
                sendType = savedInstanceState.getInt("send_type");
                if (sendType == 0) {
                    talkerId = savedInstanceState.getString("talkerId");
                }
                sendExit = savedInstanceState.getInt("send_exit");
                bitmapKey = savedInstanceState.getInt("bitmap_key");
                chosenUids = savedInstanceState.getStringArrayList("chooseUidList");
                phoneDirection = savedInstanceState.getInt("phoneDirection");
                phoneOrigDegrees = savedInstanceState.getInt("phoneOrigDegress");
                effectName = savedInstanceState.getString("effect_name");
                faceModeName = savedInstanceState.getString("face_mode_name");
                faceModeLevel = savedInstanceState.getString("face_mode_level");
                isMultiGrid = savedInstanceState.getBoolean("is_multi_grid");
                isLongVideo=savedInstanceState.getBoolean("is_long_video");
                comeFromMultiCamera = savedInstanceState.getBoolean("come_from_multi_camera");
            }
        } catch (Exception ex) {
            Logger.e(TAG, "args exception, " + ex.getMessage());
        }
        setupAnimations();
        super.onCreate(savedInstanceState);
        initStats();
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onInfoChanged(int decorateType, String animSrc, String animExtra) {

    }

    /**
     * Writes the keys onCreate reads back when the fragment is rebuilt; talkerId is included only
     * for sendType 0, matching the read side.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("send_type", sendType);
        if (sendType == 0) {
            outState.putString("talkerId", talkerId);
        }
        outState.putInt("send_exit", sendExit);
        outState.putInt("bitmap_key", bitmapKey);
        outState.putStringArrayList("chooseUidList", chosenUids);
        outState.putBoolean("have_face", haveFace);
        outState.putInt("record_intro_from", recordIntroFrom);
        outState.putInt("phoneDirection", phoneDirection);
        outState.putInt("phoneOrigDegress", phoneOrigDegrees);
        outState.putString("effect_name", effectName);
        outState.putBoolean("is_multi_grid", isMultiGrid);
        outState.putBoolean("is_long_video",isLongVideo);
        outState.putBoolean("come_from_multi_camera", comeFromMultiCamera);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the layout listener in case the save circle never started, then destroys the tool
     * before the view goes away.
     */
    @Override
    public void onDestroyView() {
        Logger.d(TAG, "onDestoryView");
        if (saveAnimView != null) {
            saveAnimView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        if (decorateTool != null) {
            decorateTool.onDestroy();
        }

        super.onDestroyView();
    }

    /**
     * Hides the status bar, publishes ThreeTabVisibleEvent with visible false, lets the presenter
     * restore pending work, and, since this fragment is transparent, shows the parent's content
     * view again.
     */
    @Override
    protected void onFragmentVisible() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        FuActivity.hideStatusBar((FuActivity) getActivity());
        ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
        event.visible = false;
        EventPool.getInstance().publish(event);

        if (effectPresenter != null) {
            effectPresenter.onRestorePending();
        }

        if (isTransparent()) {
            // Requires the parent fragment to be a FullScreenFragment; another parent type makes
            // this cast throw.
            FullScreenFragment parentFragment = (FullScreenFragment) getParentFragment();
            View rootView = parentFragment.getContentView();
            if (rootView != null) {
                rootView.setVisibility(View.VISIBLE);
            }
        }

        super.onFragmentVisible();
    }

    /**
     * Switches the window to resize for the keyboard, lets the presenter reset pending work, and
     * hides the parent's content only when another fragment covers this one.
     */
    @Override
    protected void onFragmentInvisible(FuFragment newFrag) {
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if(effectPresenter != null) {
            effectPresenter.onResetPending();
        }

        if (isTransparent()) {
            if (newFrag != null) {
                FullScreenFragment parentFragment = (FullScreenFragment) getParentFragment();
                View rootView = parentFragment.getContentView();
                if (rootView != null) {
                    rootView.setVisibility(View.GONE);
                }
            }
        }

        super.onFragmentInvisible(newFrag);
    }

    /**
     * Order matters: views are bound before the subclass layout and the listeners, and
     * updateLayout needs rootLayout. The flash overlay is then sized to fill the parent, painted
     * black and flashed for picture types 1 and 3.
     */
    @Override
    public void onContentCreated(View maskView, Bundle savedInstanceState) {
        bindViews(maskView);
        initDecorateLayout(maskView);
        // Account setting 98 equal to 1 enables the wallpaper guide; the default 0 leaves it off.
        boolean enjoyWallpaper = AppContext.getInstance().getAccount().getSettings().getInt(98, 0) == 1;
        if (enjoyWallpaper && !isFromRecordIntro()) {
            showWallpaperGuide();
        }
        bindClickListeners();
        updateLayout();

        wallpaperGuideText = (TextView) maskView.findViewById(R.id.iv_wallpaper_guide_tips);

        twinklingBg = (ImageView) maskView.findViewById(R.id.iv_frag_decorate_twinkling_bg);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        twinklingBg.setLayoutParams(params);
        twinklingBg.setVisibility(View.GONE);
        twinklingBg.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black));
        twinklingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_camera_twinkling);
        twinklingAnim.setAnimationListener(twinklingListener);
        if (mediaType == 1 || mediaType == 3) {
            twinklingBg.startAnimation(twinklingAnim);
        }

        if (musicButton != null) {
            musicButton.setOnClickEffectButtonListener(cancelClickListener);
            // The icon follows the layout already computed by updateLayout: white for full screen,
            // black otherwise.
            musicButton.setBackgroundResource(isFullScreen ? R.drawable.save_ic_music_w : R.drawable.save_ic_music_b);
        }
    }

    /**
     * The subclass view is rebuilt on each start, after super.onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        setupDecorateView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    /**
     * Used when at least one friend is chosen: buttons move to 62 dp above the bottom and the save
     * circle to 58 dp, keeping it 4 dp below the save button as lowerButtons does with 49 and 45.
     */
    public void raiseButtons() {
        buttonsRaised = true;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(62);
        saveButton.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams saveAnimParams = (RelativeLayout.LayoutParams) saveAnimView.getLayoutParams();
        saveAnimParams.bottomMargin = CommonUtils.dpToPx(58);
        saveAnimView.setLayoutParams(saveAnimParams);

        layoutParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(62);
        nextButton.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(62);
        cancelButton.setLayoutParams(layoutParams);
    }

    public void lowerButtons() {
        buttonsRaised = false;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(49);
        saveButton.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams saveAnimParams = (RelativeLayout.LayoutParams) saveAnimView.getLayoutParams();
        saveAnimParams.bottomMargin = CommonUtils.dpToPx(45);
        saveAnimView.setLayoutParams(saveAnimParams);

        layoutParams = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(49);
        nextButton.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) cancelButton.getLayoutParams();
        layoutParams.bottomMargin = CommonUtils.dpToPx(49);
        cancelButton.setLayoutParams(layoutParams);
    }

    /**
     * Binds the shared views. A chat talkerId preselects that friend, shows their name and raises
     * the buttons; otherwise the buttons stay low. The save control depends on the host and the
     * subclass.
     */
    protected void bindViews(View rootView) {
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_root_view);
        toolLayout = (RelativeLayout) rootView.findViewById(R.id.rl_frag_decorate_tool);
        cancelButton = (EffectsButton) rootView.findViewById(R.id.btn_frag_decorate_cancel);
        saveButton = (StatusCircleView) rootView.findViewById(R.id.btn_frag_decorate_save);
        nextButton = (EffectsButton) rootView.findViewById(R.id.btn_frag_decorate_next);
        musicButton = findView(rootView, R.id.btn_frag_decorate_music);
        popupTipsContainer = rootView.findViewById(R.id.fl_popup_tips_container);
        chooseFriendBar = (RelativeLayout) rootView.findViewById(R.id.rl_choose_friend_bar);
        chooseBar = (RelativeLayout) rootView.findViewById(R.id.rl_choose_bar);
        friendListText = (TextView) rootView.findViewById(R.id.tv_choose_friend_list);
        friendHintText = (TextView) rootView.findViewById(R.id.tv_choose_friend_hint);
        chooseFriendScroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_choose_friend_bar);
        saveTipText = (TextView) rootView.findViewById(R.id.tv_frag_decorate_save_tip);
        chooseFriendBar.setOnClickListener(friendClickListener);
        saveAnimView = (CameraAnimCircleView) rootView.findViewById(R.id.btn_tmp_frag_decorate_save);

        if (!StringUtils.isEmpty(talkerId)) {
            chosenUids.clear();
            chosenUids.add(talkerId);
            raiseButtons();
            // Looks up the display name through the account contact storage by talkerId.
            friendListText.setText(AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId).getDisplayName());
            friendListText.startAnimation(slideUpAnim);
            friendHintText.startAnimation(subtitleFadeInAnim);
        } else {
            lowerButtons();
        }

        // Photos start with the animated circle and switch to the real button when it ends; videos
        // show the real button at once; the intro recorder hides both.
        if (!isFromRecordIntro()) {
            if (this instanceof PhotoDecorateFragment) {
                saveAnimView.setStautsLinstener(saveStatusListener);
                saveAnimView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                if (saveAnimView != null) {
                    saveAnimView.setVisibility(View.GONE);
                }

                if (saveButton != null) {
                    saveButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (saveAnimView != null) {
                saveAnimView.setVisibility(View.GONE);
            }

            if (saveButton != null) {
                saveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the bottom bar through the same path as the presenter callback, then informs the tool.
     */
    protected void hideToolbar() {
        onToolbarToggle(false);
        if (decorateTool != null) {
            decorateTool.onToolbarHidden();
        }
    }

    public void bindClickListeners() {
        cancelButton.setOnClickEffectButtonListener(backClickListener);
        saveButton.setOnClickListener(saveClickListener);
        nextButton.setOnClickEffectButtonListener(nextClickListener);
    }

    /**
     * Clears the cached image, returns result 1001 with the choose-bar flag and fades out.
     */
    protected void close() {
        AppContext.getInstance().getBitmapCache().clear(bitmapKey);
        finishWithResult(false);
        exitWithAnimation();
    }

    /**
     * Captures the presenter content, or a blank screen-width by contentHeight bitmap when there
     * is none, and draws it at the origin of a mutable copy of the filter bitmap. With equal
     * aspect ratios the content is cropped to the filter size. Otherwise it is cropped to the
     * filter width: for 1080x1440 filter and 1080x1920 content the crop is 1080 by 1080/0.5625 =
     * 1920, and the canvas clips the excess. Returns null when the filter fragment has no bitmap.
     */
    Bitmap getMergedBitmap() {
        Bitmap surfaceBitmap = null;
        if (effectPresenter != null) {
            surfaceBitmap = effectPresenter.captureContent();
        }

        if (surfaceBitmap == null) {
            surfaceBitmap = Bitmap.createBitmap(CommonUtils.getScreenWidth(), contentHeight, Bitmap.Config.ARGB_8888);
        }

        Bitmap filterBitmap = filterFragment.getBitmap();
        if (filterBitmap != null) {
            // The copy is mutable, so drawing never touches the bitmap held by the filter
            // fragment.
            filterBitmap = filterBitmap.copy(Bitmap.Config.ARGB_8888, true);
            float filterSize = (float) filterBitmap.getWidth() / filterBitmap.getHeight();
            float surfaceSize = (float) surfaceBitmap.getWidth() / surfaceBitmap.getHeight();

            Canvas filterCanvas = new Canvas(filterBitmap);
            PaintFlagsDrawFilter paixngFlag = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            filterCanvas.setDrawFilter(paixngFlag);
            if (filterSize == surfaceSize) {
                surfaceBitmap = BitmapUtil.cropBitmap(surfaceBitmap, true, false, filterBitmap.getWidth(), filterBitmap.getHeight());
                filterCanvas.drawBitmap(surfaceBitmap, 0, 0, null);
            } else {
                Logger.i(TAG, "original bitmap is not fit screen");
                int filterWidth = filterBitmap.getWidth();
                surfaceBitmap = BitmapUtil.cropBitmap(surfaceBitmap, true, false, filterWidth, (int) (filterWidth / surfaceSize));
                filterCanvas.drawBitmap(surfaceBitmap, 0, 0, null);
            }
        }
        return filterBitmap;
    }

    /**
     * Chooser result 1001 only refreshes the friend bar. RESULT_OK also ends the screen with the
     * chosen names. Request 1002 (no-face dialog) and 1003 (delete dialog) close on OK, and 301
     * opens the gallery on OK.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data, Bundle extras) {
        if (this.REQUEST_CODE_CHOOSE_FRIEND == requestCode) {
            nextButton.setClickable(true);
            if (1001 == resultCode) {
                // get chosen list
                chosenUids = extras.getStringArrayList("chooseUidList");
                if (chosenUids != null && chosenUids.size() > 0) {
                    // Names are joined with ", " and the trailing separator is cut: uids a and b
                    // give "A, B, " and then "A, B".
                    String names = "";
                    for (String cid : chosenUids) {
                        names += AppContext.getInstance().getAccount().getContactStorage().getContact(cid).getDisplayName() + ", ";
                    }
                    friendListText.setText((names.substring(0, names.length() - 2)));
                    raiseButtons();
                } else {
                    lowerButtons();
                }

            } else if (Activity.RESULT_OK == resultCode) {
                // get chosen list
                chosenUids = extras.getStringArrayList("chooseUidList");
                if (chosenUids != null && chosenUids.size() > 0) {
                    String names = "";
                    for (String cid : chosenUids) {
                        names += AppContext.getInstance().getAccount().getContactStorage().getContact(cid).getDisplayName() + ", ";
                    }
                    friendListText.setText((names.substring(0, names.length() - 2)));
                }
                setResult(Activity.RESULT_OK);
                AppContext.getInstance().getBitmapCache().clear(bitmapKey);
                Bundle bundle = new Bundle();
                // restore_effect_bar is added only when sendExit is 1, defaulting to true when the
                // chooser did not set it.
                if (sendExit == 1) {
                    bundle.putBoolean("restore_effect_bar", extras.getBoolean("restore_effect_bar", true));
                }
                // For a long video the 8888 result replaces RESULT_OK and the bundle is not
                // delivered.
                if(isLongVideo) {
                    setResult(8888);
                }
                else {
                    finishWithBundle(false, bundle);
                }
                exitWithAnimation();
            }
        }
        // 表示不保存拍摄数据，返回拍摄界面
        else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                AppContext.getInstance().getBitmapCache().clear(bitmapKey);
                finishWithResult(false);
                exitWithAnimation();
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                AppContext.getInstance().getBitmapCache().clear(bitmapKey);
                finishWithResult(false);
                reportEvent("return");
                exitWithAnimation();
            }
        } else if (requestCode == 301) {
            if (Activity.RESULT_OK == resultCode) {
                Intent intent = new Intent(getActivity(), GalleryEntryUI.class);
                getActivity().startActivity(intent);
            }

        }

        super.onFragmentResult(requestCode, resultCode, data, extras);
    }

    @Override
    protected void popSelf() {
        super.popSelf();
    }

    /**
     * iconResId -1 shows the progress spinner, 0 shows neither spinner nor icon, and any other
     * value shows that icon; null info hides the text. The pop-in plays only when the tip was
     * hidden. Stopping the timer cancels a pending hide, so callers schedule one with hideTips
     * afterwards.
     */
    protected void showTips(String info, int iconResId) {
        if (popupTipsContainer instanceof ViewStub) {
            popupTipsContainer = ((ViewStub) popupTipsContainer).inflate();
            queueTopTipText = (TextView) popupTipsContainer.findViewById(R.id.tv_queue_top_tips_view);
            queueTopTipIcon = (ImageView) popupTipsContainer.findViewById(R.id.iv_queue_top_tips_view);
            savingProgress = (ProgressBar) popupTipsContainer.findViewById(R.id.pb_saving_view);
            tipsPopupInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tips_popup_in);
            tipsPopupOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_tips_popup_out);
            tipsTimer = new CountdownTimer(Looper.getMainLooper(), tipsTimeoutListener);
        }

        if (info == null) {
            queueTopTipText.setVisibility(View.GONE);
        } else {
            queueTopTipText.setText(info);
            queueTopTipText.setVisibility(View.VISIBLE);
        }
        if (iconResId == -1) {
            savingProgress.setVisibility(View.VISIBLE);
            queueTopTipIcon.setVisibility(View.GONE);
        } else if (iconResId == 0) {
            savingProgress.setVisibility(View.GONE);
            queueTopTipIcon.setVisibility(View.GONE);
        } else {
            savingProgress.setVisibility(View.GONE);
            queueTopTipIcon.setImageResource(iconResId);
            queueTopTipIcon.setVisibility(View.VISIBLE);
        }

        if (popupTipsContainer.getVisibility() != View.VISIBLE) {
            popupTipsContainer.setAnimation(tipsPopupInAnim);
        }
        popupTipsContainer.setVisibility(View.VISIBLE);

        tipsTimer.stop();
    }

    /**
     * Does nothing before the first showTips. A nonzero delay arms the timer, which later calls
     * back with 0; 0 hides at once with the pop-out animation.
     */
    protected void hideTips(long delayTime) {
        if (popupTipsContainer instanceof ViewStub) {
            return;
        }

        if (0 != delayTime) {
            tipsTimer.start(delayTime);
        } else {
            popupTipsContainer.setAnimation(tipsPopupOutAnim);
            popupTipsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Confirming the positive button returns RESULT_OK for request 1002, which clears the image
     * and closes.
     */
    void showNoFaceDialog() {
        AlertDialogParams params = new AlertDialogParams();
        params.setContent(getString(R.string.str_stranger_detected_without_face) + "");
        params.setNegativeText(getString(R.string.str_cancel));
        params.setPositiveText(getString(R.string.str_stranger_rephotograph));

        startFragmentForResult(1002, params);
    }

    /**
     * Picture types 1 and 3 ask about deleting a photo and others about a video; confirming
     * returns RESULT_OK for request 1003.
     */
    void showDeleteDialog() {
        AlertDialogParams params = new AlertDialogParams();
        String msg;
        if (mediaType == 1 || mediaType == 3) {
            msg = getString(R.string.str_del_pic_ornot);
        } else {
            msg = getString(R.string.str_del_video_ornot);
        }
        params.setContent(msg);
        params.setNegativeText(getString(R.string.str_cancel));
        params.setPositiveText(getString(R.string.str_del));

        startFragmentForResult(1003, params);
    }

    // 判断是否有未保存的特效视频
    boolean hasUnsavedEffect() {
        return effectPresenter != null && effectPresenter.hasContent();
    }

    /**
     * sendCanceled true sends RESULT_OK and false sends 1001, always with the choose-bar
     * visibility; chooseBar must already be bound.
     */
    void finishWithResult(boolean sendCanceled) {
        boolean isChooseBarVisible = chooseBar.getVisibility() == View.VISIBLE;
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_choosebar_showed", isChooseBarVisible);
        if (sendCanceled) {
            setResultWithData(Activity.RESULT_OK, bundle);
        } else {
            setResultWithData(1001, bundle);
        }
    }

    /**
     * Same result codes as finishWithResult, but the flag is written into the caller's bundle,
     * which is then sent.
     */
    void finishWithBundle(boolean sendCanceled, Bundle bundle) {
        boolean isChoosebarShowed = chooseBar.getVisibility() == View.VISIBLE;
        bundle.putBoolean("is_choosebar_showed", isChoosebarShowed);
        if (sendCanceled) {
            setResultWithData(Activity.RESULT_OK, bundle);
        } else {
            setResultWithData(1001, bundle);
        }
    }

    /**
     * An intro recorded for the stranger pages goes back to its camera as the result: the
     * decorated picture ("intro_pic_path"), with what introMedia adds for a video.
     */
    void finishIntro() {
        // The file name uses the current time in milliseconds inside the video temp folder; if
        // writing the JPEG fails, the error is logged and the screen stays open without a result.
        File picture = new File(FileUtil.getVideoTmpDir(), "intro_" + System.currentTimeMillis() + ".jpg");
        if (!BitmapUtil.saveAsJpegFile(getMergedBitmap(), picture)) {
            Logger.e(TAG, "save intro picture failed");
            return;
        }
        Bundle intro = introMedia();
        intro.putString("intro_pic_path", picture.getAbsolutePath());
        setResultWithData(Activity.RESULT_OK, intro);
        finishFragment(false);
    }

    /** What an intro carries besides its picture; a video adds its clip and sound. */
    Bundle introMedia() {
        return new Bundle();
    }

    /**
     * Clears the saving flag so a new save can start.
     */
    void resetSaving() {
        isSaving = false;
    }

    /**
     * A multi-grid save reports only the grid case, with 1 for pictures, 0 for video and -1
     * otherwise, and returns. Other saves report filter and decorate parameters when no effect is
     * set, then photo parameters with the presenter flags through the subclass.
     */
    void reportSaveStats() {
        if (isMultiGrid) {
            int statData;
            if (mediaType == 1) {
                statData = 1;
            } else if (mediaType == 0) {
                statData = 0;
            } else {
                statData = -1;
            }
            DecorateStats.reportSaveGrid(statData);
            return;
        }

        //记录无特效下  特效和滤镜参数
        if (StringUtils.isEmpty(effectName)) {
            HashMap<String, String> decorateParams = FilterManager.getGroupNameMap(3);
            HashMap<String, String> filterParams = FilterManager.getGroupNameMap(1);
            if (mediaType == 1) {
                StatisticsManager.peekInstance().reportTo("photoWithoutEffectsSaveDecorateParams", decorateParams, 1);
                StatisticsManager.peekInstance().reportTo("photoWithoutEffectsSaveFilterParams", filterParams, 1);
            } else if (mediaType == 0) {
                StatisticsManager.peekInstance().reportTo("videoWithoutEffectsSaveDecorateParams", decorateParams, 1);
                StatisticsManager.peekInstance().reportTo("videoWithoutEffectsSaveFilterParams", filterParams, 1);
            }
        }


        HashMap<String, String> saveInfo = DecorateStats.buildPhotoParams(effectName, phoneDirection, comeFromMultiCamera);
        if (effectPresenter != null) {
            saveInfo.put("", effectPresenter.hasOverlay() ? "true" : "false");
            saveInfo.put("", effectPresenter.hasEmoji() ? "true" : "false");
            saveInfo.put("", effectPresenter.hasPaint() ? "true" : "false");
        }

        reportSaveInfo(saveInfo);
    }

    /**
     * Subclasses decide where the collected save parameters are sent.
     */
    abstract void reportSaveInfo(HashMap<String, String> paramMap);

    final float DEFAULT_CONTENT_RATIO = 1.0f;

    /**
     * A content ratio exactly equal to the screen ratio gets a black background, any other a white
     * one. Height is width over ratio: 1080 at 0.75 gives 1440. Ratio 1 sits at
     * CameraConfig.topOffset, below 1 at the top, above 1 centered: 1080 at 4/3 gives 810 and top
     * (1920-810)/2 = 555.
     */
    void updateLayout() {
        int bgColor;
        if (contentRatio == CommonUtils.getScreenWidth() * 1.0f / CommonUtils.getScreenHeight()) {
            bgColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black);
        } else {
            bgColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white);
        }

        contentHeight = (int) (CommonUtils.getScreenWidth() / contentRatio);
        if (contentRatio == DEFAULT_CONTENT_RATIO) {
            contentTop = CameraConfig.topOffset;
        } else if (contentRatio < DEFAULT_CONTENT_RATIO) {
            contentTop = 0;
        } else {
            contentTop = (CommonUtils.getScreenHeight() - contentHeight) / 2;
        }
        // Ratio 1 also counts as full screen when CameraConfig.topOffset is 0.
        isFullScreen = contentTop == 0;
        brushIconRes = isFullScreen ? R.drawable.camera_btn_brush_normal : R.drawable.camera_btn_brush_normal_black;

        if (isFullScreen && CommonUtils.getScreenHeight() - contentHeight < CommonUtils.dpToPx(10)) {
        }

        rootLayout.setBackgroundColor(bgColor);
    }

    /**
     * Brush icon chosen by updateLayout from isFullScreen; read by subclasses.
     */
    int brushIconRes;

    /**
     * Runs in onCreate and reports the no-effect start statistics for type 1 or 0 only.
     */
    void initStats() {
        if (mediaType == 1) {
            DecorateStats.reportWithoutEffects(1, isMultiGrid, effectName);
        } else if (mediaType == 0) {
            DecorateStats.reportWithoutEffects(0, isMultiGrid, effectName);
        }
    }

    //------------------- tool Callback--------------------//
    @Override
    public void onContentReset() {
        isSaving = false;
        if (!saveButton.isRunning()) {
            saveButton.reset();
        }
    }

    @Override
    public void onPanelDismiss() {

    }

    /**
     * Ignored while isGridBlocked is set; otherwise it stores the tapped cell index and opens the
     * grid camera with request 401.
     */
    @Override
    public void onGridChange(int tag) {
        if (!isGridBlocked) {
            GridCameraManager.getInstance().setCurrentIndex(tag);

            startFragmentForResult(401, GridCameraActivity.class, null);
        }
    }

    @Override
    public void onToolsToggle(boolean show) {

    }

    /**
     * The music button follows the bar only in the video subclass, the save button never shows
     * inside the intro recorder, and hiding the bar also hides the save tip.
     */
    @Override
    public void onToolbarToggle(boolean show) {
        if (musicButton != null && this instanceof DecorateVideoFragment) {
            musicButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        nextButton.setVisibility(show ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!isFromRecordIntro()) {
            saveButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (!show && saveTipText != null) {
            saveTipText.setVisibility(View.GONE);
        }

    }

    /**
     * At the maximum canvas level the tool layout fades out, and it fades back in below it.
     */
    @Override
    public void onCanvasToggle(boolean isMaxLevel) {
        toolLayout.setVisibility(isMaxLevel ? View.GONE : View.VISIBLE);
        toolLayout.startAnimation(isMaxLevel ? fadeOutAnim : fadeInAnim);
    }


    /**
     * While hidden, keys go straight to the parent class. Otherwise the presenter sees every key
     * first. For back, the tool can consume it, and presenter content opens the delete dialog;
     * failing both, the cached image is cleared before default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isFragmentVisible()) {
            return super.onKeyDown(keyCode, event);
        }

        if (effectPresenter != null && effectPresenter.onKeyBack(keyCode)) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode && isFragmentVisible()) {
            if (decorateTool != null && decorateTool.onBackPressed()) {
                return true;
            }
            if (effectPresenter != null && effectPresenter.hasContent()) {
                showDeleteDialog();
                return true;
            }
            AppContext.getInstance().getBitmapCache().clear(bitmapKey);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the presenter's emoji ids, not the chosenUids field; without a presenter it returns
     * a new empty list.
     */
    public ArrayList<String> getChosenUids() {
        return effectPresenter != null ? effectPresenter.getEmojiIds() : new ArrayList<String>();
    }

    /**
     * True only when a presenter exists and reports overlay content; feeds the text flag in
     * fillReportParams.
     */
    boolean isFaceModeOn() {
        return effectPresenter != null && effectPresenter.hasOverlay();
    }


    /**
     * True only when a presenter exists and reports emoji content; feeds the filter flag in
     * fillReportParams.
     */
    boolean isFilterOn() {
        return effectPresenter != null && effectPresenter.hasEmoji();
    }

    /**
     * Reads the mode id from setting 81 and the path from setting 80. A missing, empty or
     * "default" path gives "default", a path of "empty" gives "empty", and any other path gives
     * the id as text, such as "5", or "-1" when the id is unset.
     */
    public String getFaceModeInfo() {

        // 读取人脸模型选中状态
        int nCurrentModeID = AppContext.getInstance().getAccount().getSettings().getInt(81, -1);
        String strCurrentModePath = AppContext.getInstance().getAccount().getSettings().getString(80, "default");
        String modeInfo = String.valueOf(nCurrentModeID);
        if (StringUtils.isEmpty(strCurrentModePath) || strCurrentModePath.equals("default")) {
            modeInfo = "default";
        } else if (strCurrentModePath.equals("empty")) {
            modeInfo = "empty";
        }
        return modeInfo;
    }

    /**
     * Sends the flags, ids and face mode to ReportParamFactory; the filter name comes from the
     * tool when present, and a null or empty name becomes "empty".
     */
    public void fillReportParams() {
        ReportParamFactory.setFilterFlag(isFilterOn() ? String.valueOf(1) : String.valueOf(0));
        ReportParamFactory.setChosenUids(getChosenUids());
        ReportParamFactory.setText(isFaceModeOn() ? String.valueOf(1) : String.valueOf(0));
        ReportParamFactory.setFaceModeInfo(getFaceModeInfo());

        if (decorateTool != null) {
            filterName = decorateTool.getFilterName();
        }

        if (!TextUtils.isEmpty(filterName)) {
            if (TextUtils.equals(filterName, "")) {
                filterName = "empty";
            }

        } else {
            filterName = "empty";
        }
        ReportParamFactory.setFilterName(filterName);
    }

    /**
     * Refreshes the shared report parameters first, so the JSON reflects the current edit state.
     */
    protected JSONObject buildReportJson(int reason) {
        fillReportParams();
        return ReportParamFactory.toJsonParams(reason);
    }

    public void saveParams() {
        DecorateStats.reportEffectRatio(effectName, getEffectKey(), getFaceModeKey());
    }

    /**
     * Does nothing for a non-positive time or empty text. It undoes hideEffectButtons, shows the
     * tip only while the save button is visible, and hides the tip again after time milliseconds.
     */
    public void showSaveTip(final String info, final int infoColor, final long time) {
        if (time <= 0 || StringUtils.isEmpty(info)) {
            return;
        }

        if (cancelButton != null && nextButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }

        if (effectPresenter != null && effectPresenter instanceof DecorateToolFragment) {
            ((DecorateToolFragment) effectPresenter).setButtonAlpha(1f);
            ((DecorateToolFragment) effectPresenter).setButtonsClickable(true);
        }

        if (saveTipText != null && saveButton.getVisibility() == View.VISIBLE) {
            saveTipText.setVisibility(View.VISIBLE);
            saveTipText.setTextColor(infoColor);
            saveTipText.setText(info);
        }

        if (musicButton != null && this instanceof DecorateVideoFragment) {
            musicButton.setVisibility(View.VISIBLE);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (saveTipText != null) {
                    saveTipText.setVisibility(View.GONE);
                }
            }
        }, time);
    }

    /**
     * False when the fragment is detached, so the intro-only branches are skipped then.
     */
    private boolean isFromRecordIntro() {
        return getActivity() != null && getActivity() instanceof RecordIntroduceActivity;
    }

    public void resetSaveButton() {
        if (saveButton != null) {
            saveButton.reset();
        }
    }

    /**
     * Because this returns true, onFragmentVisible and onFragmentInvisible toggle the parent
     * fragment's content view.
     */
    @Override
    protected boolean isTransparent() {
        return true;
    }
}
