/*
 * Lets the user pick a sex, sends it with HttpSceneEditSexInfo, then continues to
 * StrangerVoipActivity. selectSex records the pick in sex and recolours the screen, and the
 * confirm button sends that value. sexCallback handles the reply on the main thread through
 * mainHandler. On success the account and the saved login record are updated and the activity
 * closes. On failure the confirm button is restored for another try.
 */
package com.lemon.faceu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.download.HttpSceneEditSexInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.strangervoip.StrangerVoipActivity;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.view.AnimButton;
import com.lemon.faceu.view.ColorBg;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class ChooseSexActivity extends FuActivity implements TraceFieldInterface {

    TitleBar titleBar;
    TextView femaleText;
    TextView maleText;
    TextView tipText;
    AnimButton femaleButton;
    AnimButton maleButton;
    RelativeLayout confirmLayout;
    Button confirmButton;
    ColorBg colorBackground;
    ProgressBar loadingBar;


    /**
     * Starts at 0, which matches neither button, so the first tap always passes the change check
     * in selectSex.
     */
    int sex = 0;  // 1 男  2 女

    /**
     * Created in initContent on the main looper, and used by sexCallback to move result handling
     * onto the UI thread.
     */
    Handler mainHandler;
    HttpSceneEditSexInfo.EditSexListener sexCallback = new HttpSceneEditSexInfo.EditSexListener() {
        @Override
        public void onResult(final boolean isSuccess, final int sex) {
            // Posting runs the view and navigation work on the main thread, whichever thread
            // delivers the result.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (isSuccess) {
                        // The new value goes into the in-memory account. When a stored login
                        // record exists for the same uid, it goes into that record too, which is
                        // saved back.
                        AppContext.getInstance().getAccount().setSex(sex);
                        LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                        if (loginInfo != null) {
                            loginInfo.setSex(sex);
                            LoginHelper.saveLoginInfo(loginInfo);
                        }

                        // finish removes this screen, so going back from StrangerVoipActivity does
                        // not return to the picker.
                        startActivity(new Intent(ChooseSexActivity.this, StrangerVoipActivity.class));
                        finish();

                    } else {
                        // Undoes what the confirm click did (disabled button, empty label, visible
                        // spinner) so the user can try again.
                        confirmButton.setEnabled(true);
                        confirmButton.setText(getString(R.string.str_ok));
                        loadingBar.setVisibility(View.GONE);
                        showTips(getString(R.string.str_edit_sex_failed), -1, 1500, 0);
                    }
                }
            });
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_choose_sex;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected void initContent(FrameLayout rootView, Bundle savedInstanceState) {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        femaleText = (TextView) findViewById(R.id.tv_choose_sex_female);
        maleText = (TextView) findViewById(R.id.tv_choose_sex_male);
        tipText = (TextView) findViewById(R.id.tv_choose_sex_tip);
        femaleButton = (AnimButton) findViewById(R.id.btn_choose_sex_female);
        maleButton = (AnimButton) findViewById(R.id.btn_choose_sex_male);
        confirmLayout = (RelativeLayout) findViewById(R.id.rl_choose_sex_sure);
        confirmButton = (Button) findViewById(R.id.btn_choose_sex_sure);
        colorBackground = (ColorBg) findViewById(R.id.view_choose_sex_color_bg);
        loadingBar = (ProgressBar) findViewById(R.id.pb_choose_sex_loading);

        mainHandler = new Handler(Looper.getMainLooper());

        maleButton.setScaleSize(1.08f);
        femaleButton.setScaleSize(1.08f);
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                selectSex(1);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                selectSex(2);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // Leaving by the navigation icon finishes without sending anything.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // The button stays disabled until sexCallback answers, so repeated taps cannot
                // start extra requests.
                confirmButton.setEnabled(false);
                confirmButton.setText("");
                loadingBar.setVisibility(View.VISIBLE);

                // Sends whichever value selectSex last stored in sex.
                new HttpSceneEditSexInfo(sex, sexCallback).start();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // Runs after all listeners are set and puts the screen into its nothing-chosen state.
        afterInitContent();
    }

    /** Nothing is chosen yet: the confirm row waits for a pick and shows no spinner. */
    void afterInitContent() {
        confirmLayout.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Tapping the already chosen button does nothing, and any other pick repaints the screen. Any
     * value other than 1 takes the female branch. For example, selectSex(1) then selectSex(2)
     * switches from green to pink, and a second selectSex(2) is ignored.
     */
    void selectSex(int sex) {
        if (this.sex != sex) {
            this.sex = sex;

            // Both hint labels are hidden on the first pick and nothing in this class shows them
            // again, while the confirm row becomes visible.
            femaleText.setVisibility(View.INVISIBLE);
            maleText.setVisibility(View.INVISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);

            // Each branch marks its own button pressed and the other not chosen, and swaps which
            // one animates. It also sets the tip text and colour and moves the divider of the
            // colour background to one end.
            if (sex == 1) {
                tipText.setText(getString(R.string.str_make_sure_you_are_male));
                tipText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.app_green));
                confirmButton.setBackgroundResource(R.drawable.bg_button_style_green);

                maleButton.setBackgroundResource(R.drawable.ic_male_pressed);
                maleButton.setAnim(false);
                femaleButton.setBackgroundResource(R.drawable.ic_female_not_choose);
                femaleButton.setAnim(true);

                colorBackground.animateDividerToStart();
            } else {
                tipText.setText(getString(R.string.str_make_sure_you_are_female));
                tipText.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.app_pink));
                confirmButton.setBackgroundResource(R.drawable.bg_button_style_pink);


                maleButton.setBackgroundResource(R.drawable.ic_male_not_choose);
                maleButton.setAnim(true);
                femaleButton.setBackgroundResource(R.drawable.ic_female_pressed);
                femaleButton.setAnim(false);

                colorBackground.animateDividerToEnd();
            }
        }
    }


    /**
     * The lifecycle overrides below only report to the NBS tracing agent around the FuActivity
     * calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(this.getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(this.getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(this.getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
