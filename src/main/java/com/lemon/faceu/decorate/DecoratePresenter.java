/*
 * Runs an edit overlay on top of captured content, where the user adds three kinds of decoration:
 * free-hand strokes on a CanvasView, stickers picked from a child GalleryFragment, and a caption.
 * The caption lives either as an inline text bar (moveLayout) or as a rendered bitmap in a
 * TextTouchView, and it can be edited in a child TextFragment. onCreate reads the arguments,
 * onCreateView builds the view tree through initContent, and onStart reattaches restored child
 * fragments; subclasses complete the setup through bindContent, setThemeDark and setToolsVisible.
 * The tool buttons drive shared state held in editState, textMode, textSubMode, selectedEmoji and
 * galleryShown. Many handlers first call dismissPanels and then switch touchability so that only
 * the active tool receives touches. The parent fragment, cast to DecorateCallback, is told about
 * toolbar, canvas, panel and grid changes, and it reads the result through captureContent and the
 * has* queries.
 */
package com.lemon.faceu.decorate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.camera.CameraFilterBase;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.EmojiInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.EditTextUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.gallery.GalleryFragment;
import com.lemon.faceu.gridcamera.GridCameraManager;
import com.lemon.faceu.gridcamera.GridReEditCoverView;
import com.lemon.faceu.gridcamera.GridTemplate;
import com.lemon.faceu.report.EditPageReporter;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.view.CanvasView;
import com.lemon.faceu.view.ColorPicker;
import com.lemon.faceu.view.KeyDownEditText;
import com.lemon.faceu.view.MoveRelativeLayout;
import com.lemon.faceu.view.TextTouchView;
import com.lemon.faceu.view.TouchImageView;
import com.lemon.faceu.view.ViewConstants;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

/**
 * Subclasses must supply bindContent, setThemeDark and setToolsVisible; everything else, including
 * the child fragment bookkeeping, is shared here.
 */
@NBSInstrumented
public abstract class DecoratePresenter extends android.support.v4.app.Fragment implements TextFragment.TextFragmentListener, GalleryFragment.Callback {

    /**
     * Stays -1 until setMediaType is called, and reportTrack reports nothing for any value other
     * than 0 or 1.
     */
    private int mediaType = -1;

    View rootView;

    /**
     * Read from the "is_multi_grid" argument; when true, applyLayout shows the grid cover, and
     * several paths mark the ornament layout as covered again when an edit finishes.
     */
    boolean isMultiGrid;

    /**
     * Filled in the order paint, chartlet, text by findViews; togglePaintMode passes POSITION_0,
     * the sticker toggle passes POSITION_1 and the text paths pass POSITION_2 to ButtonAnimator
     * alongside this list.
     */
    ArrayList<Button> toolButtons;

    RelativeLayout rootLayout;

    // 编辑模式区域
    RelativeLayout toolsLayout;
    Button paintButton;
    EffectsButton chartletButton;
    EffectsButton textButton;

    /**
     * moveLayout is the inline caption bar: moveEdit is visible while typing and moveText while
     * the caption is placed, and the two are swapped by confirmText, editTextAgain and the editor
     * action listener.
     */
    MoveRelativeLayout moveLayout;
    TextView moveText;
    KeyDownEditText moveEdit;
    RelativeLayout contentLayout;
    /**
     * Parent of the caption and canvas views while no sticker panel is open; setChildMode moves
     * the caption into emojiLayout while the gallery is shown.
     */
    OrnamentLayout ornamentLayout;
    CanvasView canvasView;

    RelativeLayout toolLayout;

    /**
     * Only made visible and set up in multi-grid mode; its selections go to the parent through
     * gridListener and notifyGridChanged.
     */
    GridReEditCoverView gridCover;

    // 画笔模式
    Button undoButton;
    EffectsButton paintBackButton;
    ImageView paintIcon;
    ImageView undoIcon;
    ColorPicker colorPicker;

    RelativeLayout emojiLayout;
    FrameLayout galleryContainer;
    GalleryFragment galleryFragment;

    // 文字模式
    TextTouchView textView;

    /**
     * Non-null while a TextFragment is attached in the text container; openTextFragment only
     * creates one when this is null, and removeTextFragment clears it after committing the
     * removal.
     */
    TextFragment textFragment;
    // Whether the placed text still needs to be centered the first time
    boolean isFirst = true;

    /**
     * Cached copy of settings key 2, refreshed by showTextMode before it decides which text style
     * to open.
     */
    int savedTextState;
    /**
     * True when the content starts at the top of the screen (contentTop == 0); it picks the
     * non-black icon set and is passed to TextFragment as "is_align_top".
     */
    boolean alignTop;

    /**
     * Brush icon state: brushPixels keeps the icon's per-pixel alpha so that the colour picker can
     * repaint its RGB part, and brushBitmap is rebuilt from it each time.
     */
    int[] brushPixels;
    Bitmap brushBitmap;
    int brushWidth;
    int brushHeight;
    int paintBgRes;

    /**
     * Shows the black overlay only while the flash animation runs and hides it again when the
     * animation ends.
     */
    Animation.AnimationListener twinkleListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (twinkleBg != null) {
                twinkleBg.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (twinkleBg != null) {
                twinkleBg.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Set in onAttach from the parent fragment; it stays null when there is no parent or the cast
     * fails, which is why every notify call checks it first.
     */
    DecorateCallback callback;
    /**
     * initTwinkling does nothing unless this is true when initContent runs.
     */
    boolean twinkleEnabled;

    /**
     * Implemented by the parent fragment, which receives panel, tool, toolbar, canvas, reset and
     * grid events from this overlay.
     */
    public interface DecorateCallback {
        void onPanelDismiss();
        void onToolsToggle(boolean shown);
        void onToolbarToggle(boolean shown);
        void onCanvasToggle(boolean shown);
        void onContentReset();
        void onGridChange(int index);
    }

    /**
     * These helpers forward to the callback only when one was found in onAttach, so they are safe
     * to call before attachment or without a parent.
     */
    void notifyGridChanged(int index) {
        if (callback != null) {
            callback.onGridChange(index);
        }
    }

    void notifyToolbarShown(boolean show) {
        if (callback != null) {
            callback.onToolbarToggle(show);
        }
    }

    void notifyCanvasShown(boolean show) {
        if (callback != null) {
            callback.onCanvasToggle(show);
        }
    }

    void notifyStateReady() {
        if (callback != null) {
            callback.onContentReset();
        }
    }

    /**
     * Overlay and animation used for the flash effect set up in initTwinkling.
     */
    ImageView twinkleBg;
    Animation twinkleAnim;

    Animation fadeInAnim;
    Animation fadeOutAnim;
    /**
     * Loaded once in onCreate and reused; the gallery pair is declared here, while the colour bar
     * pair animates the picker in togglePaintMode and the fade pair hides and shows the tool
     * layout around long-press painting.
     */
    Animation galleryShowAnim;
    Animation galleryHideAnim;
    Animation colorBarShowAnim;
    Animation colorBarHideAnim;
    Animation subtitleFadeOutAnim;

    /**
     * Child fragment manager of this fragment; the text and gallery fragments are committed
     * through it.
     */
    android.support.v4.app.FragmentManager fragmentManager;

    /**
     * Tracks the save/resume window, mirroring the support library's isStateSaved().
     */
    boolean stateSaved;

    // isStateSaved() is the support Fragment's own (final there): true between onSaveInstanceState
    // and the next resume, when transactions must not be committed.

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Set after super saves state, so that any transaction check made after this point sees
        // the saved state.
        stateSaved = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Animations and arguments are read before super.onCreate; when arguments are present they
        // override decorateType, isMultiGrid and contentRatio, otherwise contentRatio keeps its
        // screen-aspect default.
        fragmentManager = getChildFragmentManager();
        galleryShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_gallery_show);
        galleryHideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_gallery_hide);
        colorBarShowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_color_bar_show);
        colorBarHideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_color_bar_hide);
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        subtitleFadeOutAnim = AnimationUtils.loadAnimation(AppContext.getInstance().getContext(), R.anim.subtitle_fadeout);
        emojiViews = new ArrayList<>();
        if (getArguments() != null) {
            // Forwarded unchanged to TextFragment in openTextFragment.
            decorateType = getArguments().getInt("decorate_type");
            isMultiGrid = getArguments().getBoolean("is_multi_grid");
            // Used in applyLayout to derive contentHeight and contentTop.
            contentRatio = getArguments().getFloat("content_ratio");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The global layout listener is only removed by itself after the keyboard is measured, so
        // it is detached here in case the keyboard never appeared.
        if (contentLayout != null) {
            contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        }
        // View references are dropped so that a new view tree can rebind them through findViews on
        // the next onCreateView.
        canvasView = null;
        if (ornamentLayout != null) {
            ornamentLayout.removeAllViews();
            ornamentLayout = null;
        }
        if (moveLayout != null) {
            moveLayout.setOnEditContent(null);
            moveLayout = null;
        }
        moveEdit.setOnEditorActionListener(null);
        moveEdit.removeTextChangedListener(textWatcher);
        moveEdit = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // getParentFragment() may not implement DecorateCallback; the cast exception is caught
            // and logged, leaving callback null.
            callback = (DecorateCallback) getParentFragment();
        } catch (Exception e) {
            Logger.e("onAttach error", e.toString());
        }
        // Clears the no-limits layout flag and publishes a ThreeTabVisibleEvent with visible set
        // to false while this overlay is attached.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ThreeTabVisibleEvent ttveEvent = new ThreeTabVisibleEvent();
        ttveEvent.visible = false;
        EventPool.getInstance().publish(ttveEvent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Restores ADJUST_RESIZE, undoing the ADJUST_NOTHING mode set once the keyboard height
            // is known.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Called by initContent after findViews and before the brush bitmaps, listeners and layout are
     * prepared.
     */
    public abstract void bindContent(View contentView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout is inflated without attaching it to the container; initContent then
        // wires it fully before it is returned.
        rootView = inflater.inflate(R.layout.layout_dec_extra_content_base, container, false);
        initContent(rootView, savedInstanceState);

        return rootView;
    }

    /**
     * Order matters: findViews must run first because every later step reads the views,
     * loadBrushBitmap must run before bindListeners because the colour picker callback rewrites
     * brushPixels, and applyLayout must run before the keyboard block because moveEndY uses
     * contentTop.
     */
    public void initContent(View content, Bundle savedInstanceState) {
        findViews(content);
        bindContent(content);

        loadBrushBitmap();
        loadUndoBitmap();

        bindListeners();
        applyLayout();

        // Config key 2 holds the last text style: 1 (the default) for the inline bar, 0 after text
        // went through TextFragment. Key 3 holds the measured keyboard height, where 0 means
        // not yet measured.
        savedTextState = AppContext.getInstance().getAccount().getSettings().getInt(2, 1);
        keyboardHeight = AppContext.getInstance().getAccount().getSettings().getInt(3, 0);
        if (keyboardHeight != 0) {
            // Places the inline bar just above the keyboard. For example, with a 1920 px screen,
            // an 800 px keyboard, a 120 px toolbar and contentTop 0, moveEndY = 1920 - 800 - 120 -
            // 0 = 1000.
            moveEndY = CommonUtils.getScreenHeight() - keyboardHeight - toolbarHeight - contentTop;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight);
            lp.setMargins(0, moveEndY, 0, 0);
            moveLayout.setYLocation(moveEndY);
            moveLayout.setLayoutParams(lp);
            moveLayout.invalidate();
            layoutAdjusted = true;
            // Once the bar is positioned by hand, the window must not resize for the keyboard, or
            // the bar would move twice.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        initTwinkling(content);
    }

    /**
     * Covers the whole layout with a black view that is only visible during the flash animation,
     * via twinkleListener.
     */
    void initTwinkling(View content) {
        if (twinkleEnabled) {
            twinkleBg = (ImageView) content.findViewById(R.id.iv_frag_decorate_twinkling_bg);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            twinkleBg.setLayoutParams(lp);
            twinkleBg.setVisibility(View.GONE);
            twinkleBg.setBackgroundColor(getResources().getColor(R.color.black));
            twinkleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_camera_twinkling);
            twinkleAnim.setAnimationListener(twinkleListener);
            twinkleBg.startAnimation(twinkleAnim);
        }
    }

    /**
     * Rebinds child fragments after the fragment comes back, for example after a configuration
     * change: the text fragment is looked up by its container id, and a restored gallery is shown
     * or hidden to match galleryShown.
     */
    @Override
    public void onStart() {
        super.onStart();
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        textFragment = (TextFragment) fragmentManager.findFragmentById(R.id.fl_frag_decorate_text);
        android.support.v4.app.Fragment gallery = fragmentManager.findFragmentById(R.id.fl_frag_decorate_gallery);
        if (gallery == null) {
            // Keeps the GalleryFragment created by findViews; galleryAttached = false makes
            // openGallery add it with replace instead of show.
            if (galleryFragment == null) {
                galleryFragment = new GalleryFragment();
            }
            galleryAttached = false;
        } else {
            // This fragment is attached
            galleryAttached = true;
            // Uses the same child manager through the field; the local variable of the same name
            // above is only used for the lookups.
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
            galleryFragment = (GalleryFragment) fragmentManager.findFragmentById(R.id.fl_frag_decorate_gallery);
            if (galleryShown) {
                chartletButton.setSelected(true);
                fragmentTransaction.show(galleryFragment);
            } else {
                chartletButton.setSelected(false);
                fragmentTransaction.hide(galleryFragment);
            }
            fragmentTransaction.commit();
        }
        // Tells the parent that the overlay has finished setting up its children.
        notifyStateReady();
    }

    /**
     * Looks up every view of the base layout; bindContent, bindListeners and applyLayout all
     * assume these fields are non-null afterwards.
     */
    protected void findViews(View view) {
        rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root_view);
        toolsLayout = (RelativeLayout) view.findViewById(R.id.rl_frag_decorate_tools);

        textButton = (EffectsButton) view.findViewById(R.id.btn_frag_decorate_dialog);
        chartletButton = (EffectsButton) view.findViewById(R.id.btn_frag_decorate_chartlet);
        paintButton = (Button) view.findViewById(R.id.btn_frag_decorate_paint);
        undoButton = (Button) view.findViewById(R.id.btn_frag_decorate_paint_undo);
        paintBackButton = (EffectsButton) view.findViewById(R.id.btn_frag_decorate_paint_back);
        moveLayout = (MoveRelativeLayout) view.findViewById(R.id.rl_frag_decorate_move);
        moveEdit = (KeyDownEditText) view.findViewById(R.id.et_frag_decorate_move);
        moveText = (TextView) view.findViewById(R.id.tv_frag_decorate_move);
        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_frag_decorate_content);
        ornamentLayout = (OrnamentLayout) view.findViewById(R.id.rl_frag_decorate_ornament);

        colorPicker = (ColorPicker) view.findViewById(R.id.iv_frag_decorate_colorview);

        canvasView = (CanvasView) view.findViewById(R.id.dt_frag_decorate_canvas);

        textView = (TextTouchView) view.findViewById(R.id.iv_frag_decorate_text);

        emojiLayout = (RelativeLayout) view.findViewById(R.id.rl_frag_decorate_emoji);
        toolLayout = (RelativeLayout) view.findViewById(R.id.rl_frag_decorate_tool);
        galleryContainer = (FrameLayout) view.findViewById(R.id.fl_frag_decorate_gallery);
        paintIcon = (ImageView) view.findViewById(R.id.iv_frag_decorate_paint);
        undoIcon = (ImageView) view.findViewById(R.id.iv_frag_decorate_undo);
        gridCover = (GridReEditCoverView) view.findViewById(R.id.view_grid_reedit_cover);

        // Pressing back inside the edit field goes through keyDownListener to confirmText.
        moveEdit.setKeyDownLsn(keyDownListener);

        toolButtons = new ArrayList<>();
        toolButtons.add(paintButton);
        toolButtons.add(chartletButton);
        toolButtons.add(textButton);

        // A new, not yet attached gallery is created with each view tree; onStart replaces it with
        // the restored instance if the child manager still holds one.
        galleryFragment = new GalleryFragment();

    }

    TextWatcher textWatcher;

    public void bindListeners() {
        // Caps the inline caption at 34 units as counted by EditTextUtils; the watcher is kept so
        // that onDestroyView can remove it.
        textWatcher = EditTextUtils.createLengthLimitWatcher(moveEdit, 34);
        moveEdit.addTextChangedListener(textWatcher);
        chartletButton.setOnClickEffectButtonListener(emojiButtonListener);
        textButton.setOnClickEffectButtonListener(textButtonListener);
        paintButton.setOnClickListener(paintClickListener);
        undoButton.setOnClickListener(undoClickListener);
        paintBackButton.setOnClickEffectButtonListener(backButtonListener);
        ornamentLayout.setOnClkScreen(ornamentListener);
        moveLayout.setOnEditContent(new MoveRelativeLayout.OnContentEditListener() {
            @Override
            public void onEditContent() {
                editTextAgain();
            }
        });
        textView.setTouchOnClk(textTouchListener);
        // Repaints both the canvas paint and the paint button icon with the chosen colour.
        colorPicker.setColorPickerCallBack(new ColorPicker.ColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                canvasView.setPaintColor(color);

                // Keeps each pixel's alpha and replaces its RGB with the picked colour; the
                // addition never carries because the two masks do not overlap. For example, pixel
                // 0x80FFFFFF and colour 0xFFFF0000 give 0x00FF0000 + 0x80000000 = 0x80FF0000.
                for (int i = 0; i < brushPixels.length; i++) {
                    int brushColor = brushPixels[i];
                    brushPixels[i] = color & 0x00ffffff;
                    brushPixels[i] += brushColor & 0xff000000;
                }
                brushBitmap = Bitmap.createBitmap(brushPixels, brushWidth, brushHeight, Bitmap.Config.ARGB_8888);
                paintButton.setBackgroundDrawable(new BitmapDrawable(getResources(), brushBitmap));
            }
        });
        // Finishes inline typing on the IME Done action or on an Enter key-down from a hardware
        // key event.
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // event can be null for IME actions, so the key code is only read when an event is
                // present.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    dismissPanels();
                    KeyboardUtils.hideKeyboardForText(getActivity(), moveEdit);
                    // An empty caption removes the bar and resets textMode to 2 (no caption); a
                    // non-empty one is copied into moveText and animated back by enterTextEdit.
                    if (StringUtils.isEmpty(moveEdit.getText().toString())) {
                        moveLayout.setVisibility(View.INVISIBLE);
                        editState = 0;
                        textMode = 2;
                        textSubMode = 1;
                        ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_2);
                        setEmojiTouchable(true);
                        editing  = false;
                    } else {
                        moveText.setText(moveEdit.getText().toString());
                        moveText.setVisibility(View.VISIBLE);
                        moveEdit.setVisibility(View.INVISIBLE);
                        enterTextEdit();
                        textMode = 0;
                        AppContext.getInstance().getAccount().getSettings().setInt(2, 1);
                        textSubMode = 1;
                        setEmojiTouchable(true);
                    }
                    paintButton.setVisibility(View.VISIBLE);
                    chartletButton.setVisibility(View.VISIBLE);
                    setToolsVisible(true);
                    handled = true;
                }
                return handled;
            }
        };
        moveEdit.setOnEditorActionListener(editorListener);
        canvasView.setListeners(canvasPaintListener, canvasColorListener, canvasWidthListener);
    }

    /**
     * Draws the content area into a new bitmap that is as wide as the screen and contentHeight
     * tall, filtered for smooth edges; it returns null when hasContent finds nothing placed, so
     * callers must handle null.
     */
    public Bitmap captureContent() {
        Bitmap screenCap = null;
        if (hasContent()) {
            screenCap = Bitmap.createBitmap(CommonUtils.getScreenWidth(), contentHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenCap);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            contentLayout.draw(canvas);
        } else {
            screenCap = null;
        }
        return screenCap;
    }

    /**
     * Animates the inline bar over 300 ms from moveEndY (above the keyboard) back to moveStartY,
     * with touches on the bar and ornaments disabled until the animation ends.
     */
    public void enterTextEdit() {
        ornamentLayout.setIsCovered(isMultiGrid);
        dismissPanels();
        setEmojiTouchable(false);
        KeyboardUtils.hideKeyboardForText(getActivity(), moveEdit);
        ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_2);
        moveLayout.setTouchAble(false);
        ornamentLayout.setTouchAble(false);

        // At fraction t the top margin is moveEndY - t * (moveEndY - moveStartY); for example,
        // with 1000 and 600 the margin at t = 0.5 is 800.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setTarget(moveLayout);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moveLayout.getLayoutParams();
                lp.setMargins(0, (int) (moveEndY - (float) valueAnimator.getAnimatedValue() * (moveEndY - moveStartY)), 0, 0);
                moveLayout.setLayoutParams(lp);
                // The bar's recorded Y is set to its final rest position on every frame, so
                // MoveRelativeLayout sees the destination, not the intermediate margin.
                moveLayout.setYLocation(moveStartY);
            }
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ornamentLayout.setClickable(false);
                setEmojiTouchable(false);
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                editing = false;
                moveLayout.setTouchAble(true);
                ornamentLayout.setClickable(true);
                ornamentLayout.setTouchAble(true);
                editState = 0;
                setEmojiTouchable(true);
            }
        });

        valueAnimator.setDuration(300).start();
    }

    /**
     * Slides the caption bitmap into place over 300 ms along the distance reported by the
     * TextTouchView, applying only the step since the previous frame through translateBy.
     */
    public void animateTextIn() {
        dismissPanels();
        setEmojiTouchable(false);
        textView.setStartLocation(contentTop);
        textView.setVisibility(View.VISIBLE);
        final float distanceX = textView.getDistanceX();
        final float distanceY = textView.getDistanceY();

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setTarget(textView);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Only strictly positive steps below 1 are applied. For example, frames at 0.2 and
                // then 0.5 with distanceX 300 translate by 300 * 0.3 = 90.
                if ((float) valueAnimator.getAnimatedValue() - animLastValue > 0f &&
                        (float) valueAnimator.getAnimatedValue() - animLastValue < 1f) {
                    moveDx = distanceX * ((float) valueAnimator.getAnimatedValue() - animLastValue);
                    moveDy = distanceY *  ((float) valueAnimator.getAnimatedValue() - animLastValue);
                    textView.translateBy(moveDx, moveDy);
                }
                // Remembers this frame's fraction so that the next frame moves only by the
                // difference.
                animLastValue = (Float) valueAnimator.getAnimatedValue();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ornamentLayout.setClickable(false);
                textView.setTouchAble(false);
                setEmojiTouchable(false);
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ornamentLayout.setClickable(true);
                // Reset to 0 so that the next slide-in starts measuring from the beginning.
                animLastValue = 0.0f;
                editState = 0;
                setEmojiTouchable(true);
                textView.setTouchAble(true);
            }
        });
        valueAnimator.setDuration(300).start();
    }

    /**
     * Receives the result of TextFragment: success with empty text clears the caption, success
     * with text shows the rendered bitmap, and failure returns to inline typing with the text and
     * colour the fragment had.
     */
    @Override
    public void onTextResult(boolean success, String str, int color, Bitmap bitmap) {
        dismissPanels();
        // Key 3 is read again because the keyboard height may have been stored after initContent
        // ran.
        keyboardHeight = AppContext.getInstance().getAccount().getSettings().getInt(3, 0);
        moveEndY = CommonUtils.getScreenHeight() - keyboardHeight - toolbarHeight - contentTop;
        // The bar is only repositioned once; layoutAdjusted blocks repeats after initContent or
        // the layout listener have done it.
        if (!layoutAdjusted && keyboardHeight != 0) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(moveLayout.getWidth(), moveLayout.getHeight());
            lp.setMargins(0, moveEndY, 0, 0);
            moveLayout.setYLocation(moveEndY);
            moveLayout.setLayoutParams(lp);
            moveLayout.invalidate();
            layoutAdjusted = true;
        }
        // The fragment is removed before the views are updated, so that its toolbar and tool
        // callbacks fire first.
        removeTextFragment();
        textContent = str;
        if (success) {
            if (StringUtils.isEmpty(str)) {
                textView.setVisibility(View.GONE);
                moveLayout.setVisibility(View.INVISIBLE);
                editState = 0;
                textMode = 2;
                textSubMode = 0;
                setEmojiTouchable(true);
                ornamentLayout.setClickable(true);
            } else {
                moveLayout.setVisibility(View.INVISIBLE);
                textColor = color;
                textView.setBitmap(bitmap);
                // Only the first bitmap is centred; later edits keep the position the user moved
                // it to.
                if (isFirst) {
                    textView.centerBitmap();
                    isFirst = false;
                }
                animateTextIn();
                AppContext.getInstance().getAccount().getSettings().setInt(2, 0);
                textMode = 1;
                textSubMode = 1;
            }
            chartletButton.setVisibility(View.VISIBLE);
            paintButton.setVisibility(View.VISIBLE);
            textButton.setVisibility(View.VISIBLE);
            setToolsVisible(true);
            ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_2);
            if (callback != null) {
                callback.onToolsToggle(false);
            }
        } else {
            // Failure path: the inline field receives the previous text and the keyboard, while
            // the other tool buttons are hidden until typing ends.
            ornamentLayout.setIsCovered(false);
            moveEdit.setText(textContent);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(moveLayout.getWidth(), moveLayout.getHeight());
            lp.setMargins(0, moveEndY, 0, 0);
            moveLayout.setLayoutParams(lp);
            KeyboardUtils.showKeyboardDefault(moveEdit);
            textView.setVisibility(View.GONE);
            moveLayout.setVisibility(View.VISIBLE);
            moveText.setVisibility(View.INVISIBLE);
            moveEdit.setVisibility(View.VISIBLE);
            chartletButton.setVisibility(View.GONE);
            paintButton.setVisibility(View.GONE);
            setToolsVisible(false);
            setEmojiTouchable(false);
            // Removes the right margin of the text button while it is the only button shown.
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) textButton.getLayoutParams();
            lp2.rightMargin = 0;
            textButton.setLayoutParams(lp2);
            textColor = color;
            AppContext.getInstance().getAccount().getSettings().setInt(2, 1);
            textMode = 0;
            textSubMode = 0;
            editState = 2;
            if (callback != null) {
                callback.onToolsToggle(true);
            }
        }
    }

    /**
     * Turns caption text into a bitmap: the font size comes from getBubbleHeight, text of display
     * length up to 18 is drawn on one line, and longer text is broken into two lines at
     * getMaxPrefixLength. Empty text returns null and leaves textColor unchanged.
     */
    public Bitmap renderText(String textContent, int color) {
        dismissPanels();
        Bitmap textBitmap = null;

        if (!StringUtils.isEmpty(textContent)) {
            this.textColor = color;
            // The same value is used as the font size and as the baseline of single-line text.
            int baseSize = EditTextUtils.getBubbleHeight(textContent);
            Paint textPaint = new Paint();
            textPaint.setColor(color);
            textPaint.setTextSize(baseSize);
            textPaint.setAntiAlias(true);
            textPaint.setShadowLayer(5, 0, 0, 0x26000000);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

            int length = EditTextUtils.getDisplayLength(textContent);
            // Short text is drawn on one line, longer text is split into two centered lines
            if (length <= 18) {
                // The bitmap is exactly the text width by the font's top-to-bottom height, so the
                // text is drawn at x = 0 with no padding.
                textBitmap = Bitmap.createBitmap(EditTextUtils.getTextWidth(textPaint, textContent),
                        (int) (fontMetrics.bottom - fontMetrics.top), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(textBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawText(textContent, 0, baseSize, textPaint);
            } else {
                // The width comes from the prefix alone, so the second line must not be wider than
                // the first.
                int splitChars = EditTextUtils.getMaxPrefixLength(textContent);
                String prefix = textContent.substring(0, splitChars);
                textBitmap = Bitmap.createBitmap(EditTextUtils.getTextWidth(textPaint, prefix),
                        (int) (fontMetrics.bottom - fontMetrics.top) * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(textBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawText(prefix, 0, EditTextUtils.getTextHeight(textPaint), textPaint);
                String suffix = textContent.substring(splitChars);

                // Centres the second line under the first: with a 400 px prefix and a 300 px
                // suffix, deltaX = (400 - 300) / 2 = 50.
                int deltaX = (EditTextUtils.getTextWidth(textPaint, prefix) - EditTextUtils.getTextWidth(textPaint, suffix)) / 2;
                int deltaY = (int) (fontMetrics.descent - fontMetrics.ascent) + EditTextUtils.getTextHeight(textPaint);
                canvas.drawText(suffix, deltaX, deltaY, textPaint);
            }
        }
        return textBitmap;
    }

    /**
     * Removes the TextFragment and brings the tool layout back; it returns early after the state
     * has been saved, because commit() then throws IllegalStateException.
     */
    public void removeTextFragment() {
        // Leaves textFragment set when returning here, so a later call can still remove it.
        if (isStateSaved()) {
            return;
        }
        if (textFragment == null) {
            Logger.i("Movie.FragmentDecorate", "TextFragment is null");
            return;
        }
        ornamentLayout.setIsCovered(isMultiGrid);
        dismissPanels();
        editing = false;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(textFragment);
        fragmentTransaction.commit();
        textFragment = null;
        toolLayout.setVisibility(View.VISIBLE);
        notifyToolbarShown(true);
        if (callback != null) {
            callback.onToolsToggle(false);
        }
    }

    /**
     * Opens the full TextFragment with the current text, colour and position; repeated calls while
     * one is attached do nothing beyond resetting state flags.
     */
    public void openTextFragment(float locationX, float locationY, boolean anim) {
        dismissPanels();
        editing = true;
        setEmojiTouchable(false);
        editState = 2;
        ornamentLayout.setClickable(false);
        if (textFragment == null) {
            textFragment = new TextFragment();
            Bundle bundle = new Bundle();
            bundle.putString("textContent", textContent);
            bundle.putInt("colorStr", textColor);
            bundle.putFloat("locationX", locationX);
            // The zero pair (0, 0) is passed through as a default position; any other Y is shifted
            // into screen space. For example, locationY 200 with contentTop 150 becomes 350.
            bundle.putFloat("locationY", (locationY != 0.0f || locationX != 0.0f) ? (contentTop + locationY) : 0.0f);
            bundle.putBoolean("anim", anim);
            bundle.putBoolean("audioShowed", audioShowed);
            bundle.putString("time", getTimeText());
            bundle.putInt("decorate_type", decorateType);
            bundle.putBoolean("is_align_top", alignTop);
            textFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fl_frag_decorate_text, textFragment);
            // commitAllowingStateLoss is used here, so the open can go through even after state
            // was saved, unlike the removal path.
            fragmentTransaction.commitAllowingStateLoss();

            toolLayout.setVisibility(View.INVISIBLE);
            notifyToolbarShown(false);
            if (callback != null) {
                callback.onToolsToggle(true);
            }
        }
    }

    /**
     * Returns "0" here; subclasses in the package can override it to change the "time" argument
     * given to TextFragment.
     */
    String getTimeText() {
        return "0";
    }

    /**
     * Called when the placed inline caption is tapped: it puts the caption back into the edit
     * field with the cursor at the end and animates the bar above the keyboard.
     */
    public void editTextAgain() {
        ornamentLayout.setIsCovered(false);
        dismissPanels();
        animateTextEditOut();
        String text = moveText.getText().toString();
        moveEdit.setText(text);
        moveEdit.setSelection(moveEdit.getText().toString().length());
        moveEdit.setVisibility(View.VISIBLE);
        moveText.setVisibility(View.INVISIBLE);
        AppContext.getInstance().getAccount().getSettings().setInt(2, 1);
        textMode = 0;
        textSubMode = 0;
    }

    /**
     * The reverse of enterTextEdit: it takes the bar's current Y as moveStartY, slides it to
     * moveEndY over 300 ms, and shows the keyboard only when the animation ends.
     */
    public void animateTextEditOut() {
        dismissPanels();
        setEmojiTouchable(false);
        if (callback != null) {
            callback.onToolsToggle(true);
        }
        editState = 2;
        ButtonAnimator.collapseToSelected(toolButtons, ButtonAnimator.POSITION_2);
        // The start point is captured here, so enterTextEdit later returns the bar to where the
        // user left it.
        moveStartY = (int) moveLayout.getY();
        moveLayout.setTouchAble(false);
        ornamentLayout.setTouchAble(false);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setTarget(moveLayout);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) moveLayout.getLayoutParams();
                // Margin = moveStartY + t * (moveEndY - moveStartY); for example, from 600 to 1000
                // at t = 0.25 it is 700.
                int animatedY = (int) ((float) animation.getAnimatedValue() * (moveEndY - moveStartY) + moveStartY);
                lp.setMargins(0, animatedY, 0, 0);
                moveLayout.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ornamentLayout.setClickable(false);
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // editing becomes true only after the slide, so sticker taps are ignored while
                // typing.
                editing = true;
                ornamentLayout.setClickable(true);
                moveLayout.setTouchAble(true);
                ornamentLayout.setTouchAble(true);
                KeyboardUtils.showKeyboardDefault(moveEdit);
            }
        });
        animator.setDuration(300).start();
    }

    /**
     * Acts only while the inline field is being typed in (textSubMode 0), and is reached from the
     * back key and from taps on the screen; empty text removes the caption, other text is placed
     * through enterTextEdit.
     */
    public void confirmText() {
        if (textSubMode == 0) {
            Editable text = moveEdit.getText();
            String ts = text.toString();
            if (StringUtils.isEmpty(ts)) {
                moveLayout.setVisibility(View.INVISIBLE);
                editState = 0;
                textMode = 2;
                textSubMode = 0;
                ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_2);
                setEmojiTouchable(true);
                ornamentLayout.setIsCovered(isMultiGrid);
            } else {
                enterTextEdit();
                moveText.setText(moveEdit.getText().toString());
                moveText.setVisibility(View.VISIBLE);
                moveEdit.setVisibility(View.INVISIBLE);
                AppContext.getInstance().getAccount().getSettings().setInt(2, 1);
                textMode = 0;
                textSubMode = 1;
            }
            KeyboardUtils.hideKeyboardForText(getActivity(), moveEdit);
            chartletButton.setVisibility(View.VISIBLE);
            paintButton.setVisibility(View.VISIBLE);
            setToolsVisible(true);
            editing = false;
            if (callback != null) {
                callback.onToolsToggle(false);
            }
        }
    }

    /**
     * State machine of the text button. textMode 2 means no caption, 0 means the inline bar and 1
     * means the bitmap caption; textSubMode 0 means still editing and 1 means placed. It returns
     * early after the state has been saved.
     */
    public void showTextMode() {
        if (isStateSaved()) {
            return;
        }
        ornamentLayout.setIsCovered(false);
        dismissPanels();
        editState = 2;
        canvasView.setTouchAble(false);
        moveLayout.setTouchAble(true);
        chartletButton.setSelected(false);
        paintButton.setSelected(false);
        if (textMode == 2) {
            savedTextState = AppContext.getInstance().getAccount().getSettings().getInt(2, 1);
            // The last style stored in key 2 decides the first open: 0 goes straight to
            // TextFragment, anything else starts inline typing.
            if (savedTextState == 0) {
                openTextFragment(0.0f, 0.0f, true);
                AppContext.getInstance().getAccount().getSettings().setInt(2, 0);
                textMode = 1;
                textSubMode = 0;
            } else {
                ButtonAnimator.collapseToSelected(toolButtons, ButtonAnimator.POSITION_2);
                setEmojiTouchable(false);
                moveLayout.setVisibility(View.VISIBLE);
                moveEdit.setVisibility(View.VISIBLE);
                moveText.setVisibility(View.GONE);
                AppContext.getInstance().getAccount().getSettings().setInt(2, 1);
                textMode = 0;
                textSubMode = 0;

                // If the keyboard height is not known yet, the window resizes and the layout
                // listener measures the keyboard once it appears.
                if (keyboardHeight == 0) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                }
                KeyboardUtils.showKeyboardDefault(moveEdit);
                if (callback != null) {
                    callback.onToolsToggle(true);
                }
            }
        } else if (textMode == 0) {
            moveLayout.setVisibility(View.INVISIBLE);
            if (textSubMode == 0) {
                textContent = moveEdit.getText().toString();
                openTextFragment(0.0f, 0.0f, false);
                AppContext.getInstance().getAccount().getSettings().setInt(2, 0);
                textMode = 1;
                textSubMode = 0;
            } else if (textSubMode == 1) {
                textContent = moveText.getText().toString();
                Bitmap bitmap = renderText(textContent, textColor);
                textView.setVisibility(View.VISIBLE);
                textView.setBitmap(bitmap);
                isFirst = false;
                textView.setLocation(moveLayout.getY());
                textView.setTouchAble(true);
                moveLayout.setVisibility(View.INVISIBLE);
                AppContext.getInstance().getAccount().getSettings().setInt(2, 0);
                textMode = 1;
                textSubMode = 1;
                editState = 0;
            }
        } else if (textMode == 1) {
            // Converts a placed bitmap caption back into the inline bar at the bitmap's left-point
            // Y; other bitmap sub-states are left unchanged.
            if (textSubMode == 1) {
                textView.setVisibility(View.GONE);
                moveLayout.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(moveLayout.getWidth(), moveLayout.getHeight());
                lp.setMargins(0, (int) textView.getLeftPoint().y, 0, 0);
                moveLayout.setYLocation((int) textView.getLeftPoint().y);
                moveLayout.setLayoutParams(lp);
                moveText.setText(textContent);
                moveEdit.setVisibility(View.INVISIBLE);
                moveText.setVisibility(View.VISIBLE);
                AppContext.getInstance().getAccount().getSettings().setInt(2, 1);
                textMode = 0;
                textSubMode = 1;
                editState = 0;
            }
        }
    }

    /**
     * Applies the flag to every placed sticker view; with no stickers it does nothing.
     */
    public void setEmojiTouchable(boolean isTouchable) {
        for (TouchImageView iv : emojiViews) {
            iv.setTouchAble(isTouchable);
        }
    }

    /**
     * Shows the sticker panel: the text view is moved into emojiLayout, and the gallery is added
     * with replace when it is new or not yet attached, or shown again when it is attached.
     */
    public void openGallery() {
        galleryShown = true;
        setChildMode(true);
        setEmojiTouchable(false);
        textView.setTouchAble(false);
        editState = 1;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (galleryFragment == null) {
            galleryFragment = new GalleryFragment();
            fragmentTransaction.replace(R.id.fl_frag_decorate_gallery, galleryFragment);
            galleryAttached = true;
        } else {
            if (galleryAttached) {
                fragmentTransaction.show(galleryFragment);
                // An attached gallery gets the normal layout when no sticker is selected, and edit
                // mode with the content bounds when a sticker is being edited.
                if (selectedEmoji == -1) {
                    galleryFragment.restoreNormalLayout();
                } else {
                    galleryFragment.setEditMode(isMultiGrid, contentTop, contentHeight);
                }
            } else {
                fragmentTransaction.replace(R.id.fl_frag_decorate_gallery, galleryFragment);
                galleryAttached = true;
            }
        }
        ornamentLayout.setIsCovered(false);
        galleryFragment.refreshIfEmpty();
        galleryFragment.setCanRefresh(true);
        fragmentTransaction.commit();
        notifyToolbarShown(false);
    }

    /**
     * Hides the gallery and returns touches to stickers and text; it returns early after the state
     * has been saved, because commit() would throw.
     */
    public void closeGallery() {
        if (isStateSaved()) {
            return;
        }
        ornamentLayout.setIsCovered(isMultiGrid);
        galleryShown = false;
        setChildMode(false);
        setEmojiTouchable(true);
        textView.setTouchAble(true);
        editState = 0;
        if (galleryFragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(galleryFragment);
            fragmentTransaction.commit();
            galleryFragment.setCanRefresh(false);
            galleryFragment.refreshAdapter();
            notifyToolbarShown(true);
        }
    }

    /**
     * Resets each sticker's list index to its position after a reorder, so that indexes passed to
     * the touch listeners still address emojiViews correctly.
     */
    public void rebindEmojis() {
        for (int index = 0; index < emojiViews.size(); ++index) {
            emojiViews.get(index).setListIndex(index);
            emojiViews.get(index).setTouchOnClk(emojiTouchListener);
        }
    }

    /**
     * Opens or closes the sticker panel, with four cases: no selection or a selected sticker, each
     * with the chartlet button on or off. Closing with a selection animates the sticker back and
     * clears selectedEmoji.
     */
    public void toggleEmojiPanel() {
        if (isStateSaved()) {
            return;
        }
        // -1 means no sticker is selected, so the panel is only opened or closed.
        if (selectedEmoji == -1) {
            if (chartletButton.isSelected()) {
                chartletButton.setSelected(false);
                if (galleryShown) {
                    closeGallery();
                }
                ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_1);
                moveLayout.setTouchAble(true);
                notifyToolbarShown(true);
                if (callback != null) {
                    callback.onToolsToggle(false);
                }
            } else {
                if (!galleryShown) {
                    openGallery();
                }
                moveLayout.setTouchAble(false);
                ButtonAnimator.collapseToSelected(toolButtons, ButtonAnimator.POSITION_1);
                chartletButton.setSelected(true);
                notifyToolbarShown(false);
                if (callback != null) {
                    callback.onToolsToggle(true);
                }
            }
        } else {
            // With a selected sticker, a set chartlet button means closing: editing ends, the
            // sticker animates back and the selection is cleared.
            if (chartletButton.isSelected()) {
                emojiViews.get(selectedEmoji).setEditing(false);
                chartletButton.setSelected(false);
                if (galleryShown) {
                    closeGallery();
                }
                emojiViews.get(selectedEmoji).animateBack();
                ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_1);
                moveLayout.setTouchAble(true);
                notifyToolbarShown(true);
                if (callback != null) {
                    callback.onToolsToggle(false);
                }
                selectedEmoji = -1;
            } else {
                if (!galleryShown) {
                    openGallery();
                }
                ButtonAnimator.collapseToSelected(toolButtons, ButtonAnimator.POSITION_1);
                chartletButton.setSelected(true);
                moveLayout.setTouchAble(false);
                emojiViews.get(selectedEmoji).setTouchAble(true);
                notifyToolbarShown(false);
                if (callback != null) {
                    callback.onToolsToggle(true);
                }
            }
        }
        // On every path that gets past the saved-state check, painting and the other tool
        // selections are turned off and the paint icon is reset.
        canvasView.setTouchAble(false);
        textButton.setSelected(false);
        paintButton.setSelected(false);
        paintButton.setBackgroundResource(paintBgRes);
    }

    /**
     * Moves the caption view in use (moveLayout while it is visible, otherwise textView) into
     * emojiLayout while the panel is open and back into ornamentLayout when it closes, so that the
     * caption keeps its place among the stickers.
     */
    void setChildMode(boolean visible) {
        if (visible) {
            if (moveLayout.getVisibility() == View.VISIBLE) {
                // Text
                if (moveLayout.getParent() != null) {
                    ornamentLayout.removeView(moveLayout);
                }
                // With a selected sticker, the caption is inserted at emojiViews.size() - 1
                // instead of appended, so it is not added after the last child.
                if (selectedEmoji == -1) {
                    if (moveLayout.getParent() == null) {
                        emojiLayout.addView(moveLayout);
                    }
                } else {
                    if (moveLayout.getParent() == null) {
                        emojiLayout.addView(moveLayout, emojiViews.size() - 1);
                    }
                }
            } else {
                // Edit
                if (textView.getParent() != null) {
                    ornamentLayout.removeView(textView);
                }
                if (selectedEmoji == -1) {
                    if (textView.getParent() == null) {
                        emojiLayout.addView(textView);
                    }
                } else {
                    if (textView.getParent() == null) {
                        emojiLayout.addView(textView, emojiViews.size() - 1);
                    }
                }
            }
        } else {
            if (moveLayout.getVisibility() == View.VISIBLE) {
                // Text
                if (moveLayout.getParent() != null) {
                    emojiLayout.removeView(moveLayout);
                }
                if (moveLayout.getParent() == null) {
                    ornamentLayout.addView(moveLayout, 3);
                }
            } else {
                // Edit
                if (textView.getParent() != null) {
                    emojiLayout.removeView(textView);
                }
                if (textView.getParent() == null) {
                    ornamentLayout.addView(textView, 2);
                }
            }
        }
    }

    /**
     * Gallery pick: with no selection it creates a sticker view, appends it to the list and the
     * layout, and selects it; with a selection it swaps the selected sticker's bitmap in place.
     */
    @Override
    public void onItemSelected(EmojiInfo emojiInfo, Bitmap bitmap, int pos) {
        dismissPanels();
        if (selectedEmoji == -1) {
            ViewConstants ivCons = new ViewConstants(getActivity(), isMultiGrid, contentTop, contentHeight);
            ivCons.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ivCons.setBitmap(bitmap);
            ivCons.setEmojiId(emojiInfo.getId());
            ivCons.setFirstLocation(bitmap);
            ivCons.setEditing(true);
            ivCons.setTouchAble(true);
            ivCons.setTouchOnClk(emojiTouchListener);
            ivCons.setTouchMoveLsn(emojiMoveListener);
            ivCons.setDownMoveLsn(emojiDownListener);
            emojiViews.add(ivCons);
            emojiLayout.addView(ivCons);
            // A new sticker always goes at the end, so its index equals the list size minus one.
            selectedEmoji = emojiViews.size() - 1;
            ivCons.setListIndex(selectedEmoji);
            editState = 0;
        } else {
            emojiViews.get(selectedEmoji).setEditing(true);
            emojiViews.get(selectedEmoji).setBitmap(bitmap);
            emojiViews.get(selectedEmoji).setFirstLocation(bitmap);
            editState = 1;
        }
        // A pick at position 0 also closes the panel through toggleEmojiPanel.
        if (pos == 0) {
            toggleEmojiPanel();
        }
    }

    /**
     * Removes the selected sticker from the layout, then clears the selection and closes the
     * panel.
     */
    @Override
    public void onDelete() {
        dismissPanels();
        if (selectedEmoji != -1) {
            // The view is removed by selectedEmoji but the list entry is removed from the end; the
            // selection paths shown (new pick or tap) put the selected sticker last.
            emojiLayout.removeView(emojiViews.get(selectedEmoji));
            emojiViews.remove(emojiViews.size() - 1);
        }
        selectedEmoji = -1;
        toggleEmojiPanel();
    }

    /**
     * Back from the gallery simply toggles the panel, with no change to the stickers.
     */
    @Override
    public void onReturn() {
        toggleEmojiPanel();
    }

    public Button getPaintButton() {
        return paintButton;
    }

    /**
     * Sets the paint colour to opaque white and builds a white copy of the brush icon that keeps
     * only its alpha, so that the colour picker can tint it later.
     */
    public void loadBrushBitmap() {
        canvasView.setPaintColor(0xffffffff);
        brushBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.camera_btn_brush_color);
        brushWidth = brushBitmap.getWidth();
        brushHeight = brushBitmap.getHeight();
        brushPixels = new int[brushWidth * brushHeight];
        brushBitmap.getPixels(brushPixels, 0, brushBitmap.getWidth(), 0, 0, brushBitmap.getWidth(), brushBitmap.getHeight());
        // For example, pixel 0x40123456 becomes 0x00FFFFFF + 0x40000000 = 0x40FFFFFF.
        for (int i = 0; i < brushPixels.length; i++) {
            int brushColor = brushPixels[i];
            brushPixels[i] = 0x00ffffff;
            brushPixels[i] += brushColor & 0xff000000;
        }
        brushBitmap = Bitmap.createBitmap(brushPixels, brushWidth, brushHeight, Bitmap.Config.ARGB_8888);
    }

    Bitmap undoBitmap;
    int[] undoPixels;
    int undoWidth;
    int undoHeight;

    /**
     * Keeps the undo icon's raw pixels; the stroke-end and undo listeners overwrite their RGB with
     * the last stroke colour and keep the alpha.
     */
    public void loadUndoBitmap() {
        undoBitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.camera_btn_undo_color);
        undoWidth = undoBitmap.getWidth();
        undoHeight = undoBitmap.getHeight();
        undoPixels = new int[undoWidth * undoHeight];
        undoBitmap.getPixels(undoPixels, 0, undoWidth, 0, 0, undoWidth, undoHeight);
    }

    /**
     * Enters paint mode (editState 3) or leaves it, toggling the colour bar, the canvas touch and
     * all other touch targets together, and always hides the keyboard.
     */
    public void togglePaintMode() {
        chartletButton.setSelected(false);
        textButton.setSelected(false);
        if (paintButton.isSelected()) {
            editState = 0;
            paintIcon.setVisibility(View.GONE);
            undoIcon.setVisibility(View.GONE);
            paintBackButton.setVisibility(View.GONE);
            colorPicker.startAnimation(colorBarHideAnim);
            colorPicker.setVisibility(View.INVISIBLE);
            undoButton.setVisibility(View.GONE);
            ornamentLayout.setTouchAble(true);
            paintButton.setSelected(false);
            canvasView.setTouchAble(false);
            moveLayout.setTouchAble(true);
            textView.setTouchAble(true);
            setEmojiTouchable(true);
            paintButton.setBackgroundResource(paintBgRes);
            ButtonAnimator.expandAll(toolButtons, ButtonAnimator.POSITION_0);
        } else {
            editState = 3;
            colorPicker.startAnimation(colorBarShowAnim);
            colorPicker.setVisibility(View.VISIBLE);
            paintIcon.setVisibility(View.VISIBLE);
            paintBackButton.setVisibility(View.VISIBLE);
            canvasView.setTouchAble(true);
            moveLayout.setTouchAble(false);
            textView.setTouchAble(false);
            setEmojiTouchable(false);
            ornamentLayout.setTouchAble(false);
            paintButton.setSelected(true);
            paintButton.setBackgroundDrawable(new BitmapDrawable(getResources(), brushBitmap));
            ButtonAnimator.collapseToSelected(toolButtons, ButtonAnimator.POSITION_0);
            // The undo button only appears if strokes exist, after a 300 ms delay; the runnable
            // checks the selection again so that leaving paint mode quickly keeps it hidden.
            if (canvasView.getDrawPath().size() > 0) {
                Handler undoHandler = new Handler();
                undoHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (paintButton != null && paintButton.isSelected()) {
                            undoIcon.setVisibility(View.VISIBLE);
                            undoButton.setVisibility(View.VISIBLE);
                        }
                    }
                }, 300L);
            } else {
                undoButton.setVisibility(View.GONE);
            }
        }
        KeyboardUtils.hideKeyboardForText(getActivity(), moveEdit);
    }

    /**
     * True only after the views are bound and at least one of the following holds: the caption bar
     * or caption bitmap is visible, a stroke exists, or a sticker is placed.
     */
    public boolean hasContent() {
        return (moveLayout != null && textView != null && canvasView != null && emojiViews != null)
                && (moveLayout.getVisibility() == View.VISIBLE || textView.getVisibility() == View.VISIBLE
                || canvasView.getDrawPath().size() > 0 || emojiViews.size() > 0);
    }

    /**
     * Asks the parent to close any panel it shows; it is called at the start of most user actions
     * here.
     */
    void dismissPanels() {
        if (callback != null) {
            callback.onPanelDismiss();
        }
    }

    /**
     * Sizes the content area from contentRatio and derives the caption positions and icon theme
     * from it.
     */
    void applyLayout() {
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.width = CommonUtils.getScreenWidth();
        // contentHeight = screenWidth / contentRatio; for example, 1080 / 0.75 = 1440. A square
        // ratio uses the camera's top margin, a tall one starts at 0, and a wide one is centred
        // vertically: with 1080 / (4/3) = 810 on a 1920 px screen, contentTop = (1920 - 810) / 2 =
        // 555.
        contentHeight = (int) (CommonUtils.getScreenWidth() / contentRatio);
        if (contentRatio == 1.0f) {
            contentTop = CameraFilterBase.cameraTopMargin;
        } else if (contentRatio < 1.0f) {
            contentTop = 0;
        } else {
            contentTop = (CommonUtils.getScreenHeight() - contentHeight) / 2;
        }
        textView.setUpLayoutHeight(contentHeight);
        contentParams.height = contentHeight;
        contentParams.topMargin = contentTop;
        contentLayout.setLayoutParams(contentParams);

        if (isMultiGrid) {
            gridCover.setVisibility(View.VISIBLE);
            ornamentLayout.setIsCovered(isMultiGrid);
            gridCover.setLayoutParams(contentParams);
            GridTemplate gridTemplate = GridCameraManager.getInstance().getGridStruct();
            gridCover.setup(getContext(), gridTemplate, gridListener, contentParams.width, contentParams.height);
        } else {
            gridCover.setVisibility(View.GONE);
        }
        moveLayout.setParentHeight(contentHeight);
        // Rest position of the bar at 0.618 of the content height, centred on the toolbar. For
        // example, 1440 * 0.618 - 120 / 2 = 889.92 - 60, which truncates to 829.
        moveStartY = (int) (contentHeight * goldenRatio - toolbarHeight / 2);
        // Content starting at the very top selects the non-black icon resources below and the
        // argument passed to setThemeDark.
        alignTop = contentTop == 0;
        paintBgRes = alignTop ? R.drawable.camera_btn_brush_normal : R.drawable.camera_btn_brush_normal_black;
        paintButton.setBackgroundResource(paintBgRes);
        chartletButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_maps_normal : R.drawable.camera_btn_maps_normal_black);
        textButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_text_normal : R.drawable.camera_btn_text_normal_black);
        undoIcon.setBackgroundResource(alignTop ? R.drawable.camera_btn_undo : R.drawable.camera_btn_undo_black);
        paintIcon.setBackgroundResource(alignTop ? R.drawable.camera_btn_brush_normal : R.drawable.camera_btn_brush_normal_black);
        paintBackButton.setBackgroundResource(alignTop ? R.drawable.camera_btn_paint_back : R.drawable.camera_btn_paint_back_black);
        setThemeDark(alignTop);
    }

    /**
     * Receives alignTop from applyLayout after the base icons are set.
     */
    abstract void setThemeDark(boolean dark);

    public void setGridTouchable(boolean touchable) {
        if (gridCover != null) {
            gridCover.setTouchAble(touchable);
        }
    }

    public void setLimit(boolean limit) {
        moveLayout.setLimit(limit);
        textView.setLimit(limit);
    }

    /**
     * Consumes the back key only while the gallery is shown, closing it through toggleEmojiPanel;
     * in every other case it returns false.
     */
    public boolean onKeyBack(int keyCode) {
        boolean intercept = false;
        if (KeyEvent.KEYCODE_BACK == keyCode && galleryShown) {
            toggleEmojiPanel();
            intercept = true;
        }
        return intercept;
    }

    /**
     * The caption counts in either form; both views must be bound, otherwise this returns false.
     */
    public boolean hasOverlay() {
        return moveLayout != null && textView != null
                && (moveLayout.getVisibility() == View.VISIBLE
                || textView.getVisibility() == View.VISIBLE);
    }

    public boolean hasPaint() {
        return canvasView != null && canvasView.getDrawPath().size() > 0;
    }

    public boolean hasEmoji() {
        return emojiViews != null && emojiViews.size() > 0;
    }

    /**
     * Ids come in emojiViews order, in which the most recently selected sticker is last; with no
     * stickers the result is an empty list, never null.
     */
    public ArrayList<String> getEmojiIds() {
        ArrayList<String> emojiIds = new ArrayList<>();
        if (emojiViews != null && emojiViews.size() > 0) {
            for (ViewConstants emojiView : emojiViews) {
                emojiIds.add(emojiView.getEmojiId());
            }
        }
        return emojiIds;
    }

    public void onResetPending() {}
    public void onRestorePending() {}

    /**
     * mediaType 0 reports as a picture page when this is a DecorateTimeFragment and as a video
     * page otherwise; 1 reports as an album page, and any other value or an empty id reports
     * nothing.
     */
    public void reportTrack(String elementId) {
        if (!StringUtils.isEmpty(elementId)) {
            EditPageReporter.EditPageType editPageType = null;
            if (mediaType == 0) {
                if (this instanceof DecorateTimeFragment) {
                    editPageType = EditPageReporter.EditPageType.PIC;
                } else {
                    editPageType = EditPageReporter.EditPageType.VIDEO;
                }
            } else if (mediaType == 1) {
                editPageType = EditPageReporter.EditPageType.ALBUM_PIC_AND_VIDEO;
            }

            if (editPageType != null) {
                EditPageReporter.reportEditPageClick(elementId, editPageType);
            }
        }
    }

    public void setMediaType(int type) {
        mediaType = type;
    }

    /**
     * Buttons whose alpha is exactly 0 are skipped, so hidden buttons stay hidden while the others
     * fade.
     */
    public void setButtonAlpha(float alpha) {
        if (paintButton != null) {
            if (paintButton.getAlpha() != 0f) {
                paintButton.setAlpha(alpha);
            }
        }
        if (textButton != null) {
            if (textButton.getAlpha() != 0f) {
                textButton.setAlpha(alpha);
            }
        }
        if (chartletButton != null) {
            if (chartletButton.getAlpha() != 0f) {
                chartletButton.setAlpha(alpha);
            }
        }
        if (paintBackButton != null) {
            if (paintBackButton.getAlpha() != 0f) {
                paintBackButton.setAlpha(alpha);
            }
        }
    }

    /**
     * Each button is checked for null, so this can be called before the views exist or after they
     * are released.
     */
    public void setButtonsClickable(boolean clickable) {
        if (paintButton != null) {
            paintButton.setClickable(clickable);
        }
        if (textButton != null) {
            textButton.setClickable(clickable);
        }
        if (chartletButton != null) {
            chartletButton.setClickable(clickable);
        }
        if (paintBackButton != null) {
            paintBackButton.setClickable(clickable);
        }
    }



    /**
     * Called when text editing starts or ends, to show or hide the subclass's own tools.
     */
    abstract void setToolsVisible(boolean visible);

    int decorateType;

    /**
     * 0 means not measured; otherwise it holds the pixel height read from settings key 3 or
     * measured by the layout listener.
     */
    int keyboardHeight = 0;

    /**
     * moveStartY is the bar's rest Y inside the content and moveEndY its Y above the keyboard; the
     * text animations move between the two.
     */
    int moveStartY = 0;

    int moveEndY = 0;

    /**
     * Set once the bar has been placed above a known keyboard height, so that onTextResult does
     * not place it again.
     */
    boolean layoutAdjusted = false;

    /**
     * Tapping the bitmap caption into edit mode hides it and opens TextFragment at its left point,
     * storing the fragment style in key 2.
     */
    TouchImageView.TouchListener textTouchListener = new TouchImageView.TouchListener() {
        @Override
        public void onModeChanged(int index) {
            dismissPanels();
            setEmojiTouchable(false);
            textView.setVisibility(View.GONE);
            openTextFragment(textView.getLeftPoint().x, textView.getLeftPoint().y, true);
            AppContext.getInstance().getAccount().getSettings().setInt(2, 0);
            editState = 2;
            textMode = 1;
            textSubMode = 0;
        }

        @Override
        public void onTouchClick() {
            dismissPanels();
        }
    };

    // Measures the soft keyboard height once it is shown and places the text bar above it
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The keyboard height is the root height minus the visible display frame; for example,
            // 1920 - 1120 = 800.
            Rect rect = new Rect();
            contentLayout.getWindowVisibleDisplayFrame(rect);
            int layoutHeight = contentLayout.getRootView().getHeight();
            int keyboardHeight = layoutHeight - (rect.bottom - rect.top);

            // Heights up to a quarter of the root are ignored so that small inset changes are not
            // taken for the keyboard; for example, 800 > 1920 / 4 = 480 passes.
            if (keyboardHeight > (layoutHeight / 4)) {
                contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
                DecoratePresenter.this.keyboardHeight = keyboardHeight;
                moveEndY = CommonUtils.getScreenHeight() - keyboardHeight - toolbarHeight - contentTop;
                // The bar height here is the same 40 dp as toolbarHeight.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(40.0f));
                lp.setMargins(0, moveEndY, 0, 0);
                moveLayout.setYLocation(moveEndY);
                moveLayout.setLayoutParams(lp);
                moveLayout.invalidate();
                layoutAdjusted = true;

                // Persisting the height lets initContent and onTextResult place the bar without
                // measuring again.
                AppContext.getInstance().getAccount().getSettings().setInt(3, keyboardHeight);

                // After measuring, the window stops resizing so that the bar stays where it was
                // placed.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        }
    };

    // 动画辅助变量
    float animLastValue = 0.0f;

    // 动画辅助变量
    float moveDx;
    /**
     * moveDx and moveDy hold the last per-frame step applied in animateTextIn.
     */
    float moveDy;

    /**
     * Taps on empty screen close the sticker panel while it is open (editState 1) or confirm
     * inline typing (editState 2 with textMode 0); taps on the caption and other states are
     * ignored.
     */
    OrnamentLayout.OnScreenClickListener ornamentListener = new OrnamentLayout.OnScreenClickListener() {
        @Override
        public void onScreenClick(boolean isSubtitle) {
            if (!isSubtitle) {
                switch (editState) {
                    case 1: {
                        toggleEmojiPanel();
                        break;
                    }
                    case 2: {
                        // 点击字幕
                        if (textMode == 0) {
                            confirmText();
                        }
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    };

    /**
     * Default aspect is screen width over height, used when no "content_ratio" argument is given.
     */
    float contentRatio = (float) CommonUtils.getScreenWidth() / CommonUtils.getScreenHeight();

    float goldenRatio = 0.618f;

    ArrayList<ViewConstants> emojiViews;

    /**
     * Computed once per class load from the display density; it is used for bar placement in every
     * layout calculation.
     */
    static final int toolbarHeight = CommonUtils.dpToPx(40.0f);
    int contentHeight;

    int contentTop;

    GridReEditCoverView.OnItemSelectListener gridListener = new GridReEditCoverView.OnItemSelectListener() {
        @Override
        public void onItemSelected(int position) {
            notifyGridChanged(position);
        }
    };

    /**
     * Text button listener
     * Enter text editing mode
     */
    EffectsButton.EffectsButtonListener textButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            com.h.b.b_2.ag(AppContext.getInstance().getContext(), "decorate_text");
            // The report is skipped unless setMediaType has given 0 or 1; showTextMode runs either
            // way.
            reportTrack("text");
            showTextMode();
        }
    };

    /**
     * Emoji button listener
     * Toggle the sticker panel
     */
    EffectsButton.EffectsButtonListener emojiButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            com.h.b.b_2.ag(AppContext.getInstance().getContext(), "decorate_emoij");
            reportTrack("emoji");
            toggleEmojiPanel();
        }
    };

    /**
     * A sticker tap moves that sticker to the end of the list and to the top of the layout,
     * reindexes all stickers, selects it and opens the panel; it is ignored while caption typing
     * is active.
     */
    TouchImageView.TouchListener emojiTouchListener = new TouchImageView.TouchListener() {
        @Override
        public void onModeChanged(int pos) {
            if (!editing) {
                dismissPanels();
                ViewConstants clicked = emojiViews.get(pos);
                // Removing and then appending shifts the later stickers down by one, which is why
                // rebindEmojis must follow.
                emojiViews.remove(pos);
                emojiViews.add(clicked);
                emojiLayout.removeView(clicked);
                emojiLayout.addView(clicked);
                rebindEmojis();
                selectedEmoji = emojiViews.size() - 1;
                clicked.setEditing(true);
                clicked.animateToEditing();
                toggleEmojiPanel();
                clicked.setTouchAble(true);

                if (callback != null) {
                    callback.onToolsToggle(true);
                }
            }
        }

        @Override
        public void onTouchClick() {
            dismissPanels();
        }
    };


    /**
     * Dragging a sticker clears the selection, so toggleEmojiPanel then acts on the no-selection
     * case.
     */
    ViewConstants.TouchMoveListener emojiMoveListener = new ViewConstants.TouchMoveListener() {
        @Override
        public void onTouchMove() {
            selectedEmoji = -1;
            toggleEmojiPanel();
        }
    };

    /**
     * A valid position animates that sticker back and drops the selection; -1 toggles the panel
     * instead.
     */
    ViewConstants.DownMoveListener emojiDownListener = new ViewConstants.DownMoveListener() {
        @Override
        public void onDownMove(int pos) {
            dismissPanels();
            if (pos != -1) {
                emojiViews.get(pos).animateBack();
                selectedEmoji = -1;
            } else {
                toggleEmojiPanel();
            }
        }
    };

    /**
     * Reports the action, then switches paint mode on or off.
     */
    View.OnClickListener paintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            StatisticsManager.peekInstance().reportTo("decorate_color", ReportType.UM);
            reportTrack("painting");
            togglePaintMode();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * A long press while painting fades out the tool layout and tells the parent that the canvas
     * is full screen.
     */
    CanvasView.TouchHoldListener canvasPaintListener = new CanvasView.TouchHoldListener() {

        @Override
        public void onLongPress() {
            dismissPanels();
            toolLayout.startAnimation(fadeOutAnim);
            toolLayout.setVisibility(View.INVISIBLE);
            notifyCanvasShown(true);
        }
    };

    /**
     * At the end of each stroke, the tool layout comes back if it was hidden, and the undo button
     * is tinted with the stroke colour.
     */
    CanvasView.StrokeEndListener canvasColorListener = new CanvasView.StrokeEndListener() {
        @Override
        public void onStrokeEnd(int pixelColor) {
            dismissPanels();
            if (toolLayout.getVisibility() == View.INVISIBLE) {
                toolLayout.startAnimation(fadeInAnim);
                toolLayout.setVisibility(View.VISIBLE);
                notifyCanvasShown(false);
            }
            // A colour of 0 hides undo; other colours show it.
            if (pixelColor == 0) {
                undoButton.setVisibility(View.GONE);
                undoIcon.setVisibility(View.GONE);
            } else {
                undoIcon.setVisibility(View.VISIBLE);
                // The undo icon is only rebuilt when the colour differs from the previous
                // stroke's, which saves bitmap work on repeated strokes.
                if (paintColor != pixelColor) {
                    for (int i = 0; i < undoPixels.length; i++) {
                        int color = undoPixels[i];
                        color = color & 0xff000000;
                        color = color + (0x00ffffff & pixelColor);
                        undoPixels[i] = color;
                    }
                    undoBitmap = Bitmap.createBitmap(undoPixels, undoWidth, undoHeight, Bitmap.Config.ARGB_8888);
                    undoButton.setBackgroundDrawable(new BitmapDrawable(getResources(), undoBitmap));
                }
                undoButton.setVisibility(View.VISIBLE);
            }
            // Set on the canvas after each stroke end, together with the remembered colour.
            canvasView.holdPending = true;
            paintColor = pixelColor;
        }
    };

    /**
     * Shows undo only while the canvas reports a non-zero colour.
     */
    CanvasView.UndoColorListener canvasWidthListener = new CanvasView.UndoColorListener() {
        @Override
        public void onUndoColor(int pixelColor) {
            dismissPanels();
            if (pixelColor == 0) {
                undoButton.setVisibility(View.GONE);
            } else {
                undoButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Colour of the last finished stroke; it decides whether the undo icon must be tinted again.
     */
    int paintColor;

    EffectsButton.EffectsButtonListener backButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            togglePaintMode();
        }
    };

    /**
     * Removes the last stroke, then tints the undo icon with the colour of the stroke now on top,
     * or hides the icon when none remain.
     */
    View.OnClickListener undoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            dismissPanels();
            canvasView.undo();
            if (canvasView.getDrawPath().size() > 0) {
                int pixelColor = canvasView.getLastColor();
                for (int i = 0; i < undoPixels.length; i++) {
                    int color = undoPixels[i];
                    color = color & 0xff000000;
                    color = color + (0x00ffffff & pixelColor);
                    undoPixels[i] = color;
                }
                undoBitmap = Bitmap.createBitmap(undoPixels, undoWidth, undoHeight, Bitmap.Config.ARGB_8888);
                undoButton.setBackgroundDrawable(new BitmapDrawable(getResources(), undoBitmap));
                undoIcon.setVisibility(View.VISIBLE);
            } else {
                undoIcon.setVisibility(View.GONE);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * The back key in the edit field confirms or clears the caption instead of leaving the page.
     */
    KeyDownEditText.KeyDownListener keyDownListener = new KeyDownEditText.KeyDownListener() {

        @Override
        public void onBackKeyPressed() {
            confirmText();
        }

        @Override
        public void onFinishComposing() {

        }
    };

    /**
     * 0 means idle, 1 the sticker panel, 2 text editing and 3 painting; ornamentListener branches
     * on it.
     */
    int editState = 0;

    // 状态变量
    boolean editing = false;
    // 状态变量
    boolean audioShowed = false;
    /**
     * textMode starts at 2 (no caption) and textSubMode at 0; together they select the branch
     * taken in showTextMode.
     */
    int textMode = 2;
    int textSubMode = 0;
    String textContent;
    /**
     * Index in emojiViews of the sticker being edited, or -1 when none is.
     */
    int selectedEmoji = -1;
    /**
     * galleryAttached records whether the gallery was added to the child manager, and galleryShown
     * whether it is currently visible; onStart and openGallery use both.
     */
    boolean galleryAttached = false;
    boolean galleryShown = false;
    /**
     * Colour passed to TextFragment and renderText; it starts as white.
     */
    int textColor = Color.WHITE;

}
