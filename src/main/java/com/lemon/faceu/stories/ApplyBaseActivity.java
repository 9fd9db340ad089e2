/*
 * Runs a three-page application screen: a Weibo authorization page, an apply page that shows the
 * authorized profile, and a finish page. The show*Page methods switch between them, and each shows
 * its own page and hides the other two. Tapping the authorize button publishes a start event on
 * the shared event pool. The result comes back through a listener that initContent registers and
 * onDestroy removes. It is parsed into weiboProfile, and a main-thread task then moves to the
 * apply page and loads the avatar. Subclasses supply the form in setupApplyViews and the
 * submission in submitApply.
 */
package com.lemon.faceu.stories;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.events.WeiboAuthResultEvent;
import com.lemon.faceu.common.events.WeiboAuthStartEvent;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public abstract class ApplyBaseActivity extends FuActivity {


    TitleBar titleBar;

    RelativeLayout allContent;

    RelativeLayout weiboAuthContent;
    TextView weiboAuthTip;
    Button weiboAuthConfirmButton;
    /**
     * The button is disabled before the event is published, so a second tap cannot start another
     * authorization while one is pending. Only a failed parse in the result listener, or a non-OK
     * result for code 1001 in onActivityResult, makes it clickable again.
     */
    View.OnClickListener weiboAuthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            weiboAuthConfirmButton.setClickable(false);
            WeiboAuthStartEvent event = new WeiboAuthStartEvent();
            event.activity = ApplyBaseActivity.this;
            // request code, answered in onActivityResult
            event.loginMode = 1001;
            EventPool.getInstance().publish(event);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    LinearLayout applyContent;
    TextView applyTip;

    ImageView weiboVerifiedIcon;
    ImageView weiboAvatar;
    TextView weiboName;
    RelativeLayout applyInfoLayout;
    Button applyButton;
    ProgressBar submitProgress;

    RelativeLayout applyFinishContent;
    ImageView applyFinishIcon;
    TextView applyFinishText;
    Button applyFinishBackButton;

    WeiboProfile weiboProfile;

    /**
     * weiboProfile is reassigned on every result, so a later result that fails to parse clears a
     * profile stored earlier. A parsed profile keeps the button disabled and hands the view work
     * to the main looper. A null parse re-enables the button so the user can retry.
     */
    EventListener weiboAuthEventListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            WeiboAuthResultEvent event = (WeiboAuthResultEvent)baseEvent;
            weiboProfile = WeiboProfile.parseJson(event.authCode);
            if (weiboProfile != null) {
                weiboAuthConfirmButton.setClickable(false);
                Log.i("ApplyBaseActivity", "profile url:" + weiboProfile.profileUrl);
                mainHandler.post(refreshProfileTask);
            } else {
                weiboAuthConfirmButton.setClickable(true);
            }
            return false;
        }
    };

    /**
     * Reads weiboProfile when it runs, not when it is posted. It switches to the apply page, shows
     * the name, and requests the large avatar, which comes back through avatarLoadCallback.
     */
    Runnable refreshProfileTask = new Runnable() {
        @Override
        public void run() {
            showApplyPage();
            weiboName.setText(weiboProfile.name);
            ImageDownloader.getInstance().loadBitmap(weiboProfile.avatarLarge, ImageOptions.getDefault(), avatarLoadCallback);
        }
    };

    /**
     * Bound to the main looper, so every Runnable posted here changes views on the UI thread
     * whichever thread posts it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callback does no view work itself; it re-posts that work to the main looper.
     */
    ImageLoader.BitmapListener avatarLoadCallback = new ImageLoader.BitmapListener() {
        @Override
        public void onBitmapLoaded(String s, final Bitmap bitmap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null bitmap leaves the avatar view unchanged, but the verified badge below
                    // is still set from the profile.
                    if (bitmap != null) {
                        Bitmap circle = BitmapUtil.cropBitmap(bitmap, false, true, bitmap.getWidth(), bitmap.getHeight());
                        weiboAvatar.setImageBitmap(circle);
                    }
                    // Only verified == 1 shows the badge. Any other value hides it with GONE,
                    // which also removes its layout space.
                    weiboVerifiedIcon.setVisibility(weiboProfile.verified == 1 ? View.VISIBLE : View.GONE);
                }
            });
        }
    };

    /**
     * Reaches submitApply only when a profile has been parsed; otherwise it shows a long toast.
     * The retry paths through result code 1002 call submitApply without this check.
     */
    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            if (weiboProfile == null) {
                Toast.makeText(ApplyBaseActivity.this, "\u672a\u83b7\u5f97\u5fae\u535a\u6388\u6743", Toast.LENGTH_LONG).show();
            } else {
                submitApply();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Read by showApplyFinishPage when it chooses the finish icon.
     */
    boolean successFlag = false;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_user_apply_base;
    }

    /**
     * Order matters here. The auth listener is registered first, then the views are looked up,
     * then the click listeners are attached, and only after that is the auth page shown as the
     * starting state.
     */
    @Override
    protected void initContent(FrameLayout frameLayout, Bundle bundle) {
        // removeListener in onDestroy must receive this same event name and listener instance.
        EventPool.getInstance().addListener("WeiboAuthResultEvent", weiboAuthEventListener);
        titleBar = (TitleBar)findViewById(R.id.title_bar);
        allContent = (RelativeLayout)findViewById(R.id.rl_all_content);

        weiboVerifiedIcon = (ImageView)findViewById(R.id.iv_weibo_content_v_icon);
        weiboAuthContent = (RelativeLayout)findViewById(R.id.rl_weibo_auth_content);
        weiboAuthTip = (TextView)findViewById(R.id.tv_weibo_auth_tip);
        weiboAuthConfirmButton = (Button)findViewById(R.id.btn_weibo_auth_comfirm);

        applyContent = (LinearLayout)findViewById(R.id.ll_apply_content);

        weiboAvatar = (ImageView)findViewById(R.id.iv_weibo_content_avatar);
        weiboName = (TextView)findViewById(R.id.tv_weibo_content_name);

        applyInfoLayout = (RelativeLayout) findViewById(R.id.rl_user_apply_info);

        applyButton = (Button)findViewById(R.id.btn_user_apply);
        submitProgress = (ProgressBar) findViewById(R.id.pb_user_apply_submitting);
        applyTip = (TextView)findViewById(R.id.tv_apply_tip);
        // Runs after the apply-page views are bound but before the finish-page views are, so a
        // subclass must not touch the applyFinish* fields inside setupApplyViews.
        setupApplyViews();

        applyFinishContent = (RelativeLayout)findViewById(R.id.rl_apply_finish_content);
        applyFinishBackButton = (Button)findViewById(R.id.btn_apply_finish_back);
        applyFinishIcon = (ImageView) findViewById(R.id.iv_apply_finish_icon);
        applyFinishText = (TextView) findViewById(R.id.tv_apply_finish);

        // Placeholder label until refreshProfileTask replaces it with the profile name.
        weiboName.setText(getString(R.string.str_authorize_weibo));
        weiboAuthConfirmButton.setOnClickListener(weiboAuthClickListener);
        applyButton.setOnClickListener(applyClickListener);
        // Nothing in this class makes the apply button clickable again.
        applyButton.setClickable(false);
        applyFinishBackButton.setOnClickListener(finishClickListener);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        showWeiboAuthPage();
    }

    public abstract void setupApplyViews();

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so no later auth result reaches the listener that
        // updates this activity's views.
        EventPool.getInstance().removeListener("WeiboAuthResultEvent", weiboAuthEventListener);
        super.onDestroy();
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    /**
     * For code 1001, RESULT_OK only keeps the authorize button disabled; the profile itself
     * arrives through the event listener. Any other result code re-enables the button. For code
     * 1002, a non-OK result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001: weibo authorization, 1002: retry of a failed submit
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                weiboAuthConfirmButton.setClickable(false);
            } else {
                weiboAuthConfirmButton.setClickable(true);
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                Log.i("ApplyBaseActivity", "retry_submit");
                submitApply();
            }
        }
        // Called after the local handling, so the base class still sees every result, including
        // the two codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragments report the same retry code 1002 here, so a retry confirmed from either an activity
     * result or a fragment result calls submitApply.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                Log.i("ApplyBaseActivity", "retry_submit");
                submitApply();
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    public abstract void submitApply();

    /**
     * All three show*Page methods do nothing unless all three page containers are bound, so
     * calling one before initContent has no effect.
     */
    void showWeiboAuthPage() {
        if (weiboAuthContent != null && applyContent != null && applyFinishContent != null) {
            titleBar.setVisibility(View.VISIBLE);
            weiboAuthContent.setVisibility(View.VISIBLE);
            applyContent.setVisibility(View.GONE);
            applyFinishContent.setVisibility(View.GONE);
            // Cleared so background taps do nothing outside the apply page.
            allContent.setOnClickListener(null);
        }
    }

    void showApplyPage() {
        if (weiboAuthContent != null && applyContent != null && applyFinishContent != null) {
            titleBar.setVisibility(View.VISIBLE);
            weiboAuthContent.setVisibility(View.GONE);
            applyContent.setVisibility(View.VISIBLE);
            applyFinishContent.setVisibility(View.GONE);
            // On the apply page, a tap on the background hides the soft keyboard for the form.
            allContent.setOnClickListener(applyContentClickListener);
        }
    }

    View.OnClickListener applyContentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            KeyboardUtils.hideKeyboardForView(ApplyBaseActivity.this, applyContent);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    void showApplyFinishPage() {
        if (weiboAuthContent != null && applyContent != null && applyFinishContent != null) {
            if (successFlag) {
                applyFinishIcon.setImageResource(R.drawable.ic_application_successful);
            } else {
                applyFinishIcon.setImageResource(R.drawable.ic_application_successful);
            }

            // INVISIBLE keeps the title bar's space in the layout, unlike the GONE used for the
            // hidden pages.
            titleBar.setVisibility(View.INVISIBLE);
            weiboAuthContent.setVisibility(View.GONE);
            applyContent.setVisibility(View.GONE);
            applyFinishContent.setVisibility(View.VISIBLE);
            allContent.setOnClickListener(null);
        }
    }

    /**
     * Posted to the main looper, so submitApply code may call it from another thread. The button
     * text is cleared while the progress bar is visible.
     */
    void showSubmitting() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (submitProgress != null) {
                    applyButton.setText("");
                    submitProgress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Undoes showSubmitting. Both methods post to the same handler, so their effects apply in the
     * order they were called.
     */
    void hideSubmitting() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (submitProgress != null) {
                    applyButton.setText(getString(R.string.str_submit));
                    submitProgress.setVisibility(View.GONE);
                }
            }
        });
    }
}
