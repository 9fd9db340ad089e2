/*
 * Runs the overseas login entry screen, which offers an existing-account login, an email login
 * flow and the privacy protocol page. In initContent it binds the views and sizes the login bar,
 * then checks launch state from the intent and token state: an account switch restarts the
 * process, frozen tokens show a blocking alert (request 102), and an upgrade flag opens the
 * upgrade prompt (request 13). The stateSaved flag is false only between onResume and
 * onSaveInstanceState, and it gates the click handlers that add fragments. The finish listener is
 * registered in initContent and removed in onDestroy, and onResume forwards to the main screen
 * once an account is ready.
 */
package com.lemon.faceu.overseas.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.camera.PrivateProtocolFragment;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.LoginByThirdEvent;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.notification.NotifyHelper;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.data.BackgroundCleaner;
import com.lemon.faceu.data.FuApplication;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceu.upgrade.UpgradeRemindFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.util.HashMap;

/**
 * Implements OnConfirmListener so a hosted flow fragment can fade the login buttons in or out
 * through onConfirmResult.
 */
@NBSInstrumented
public class OSChooseEntryActivity extends FuActivity implements FlowManagerFragment.OnConfirmListener, TraceFieldInterface {
    static final String TAG = OSChooseEntryActivity.class.getSimpleName();
    LinearLayout loginBar;
    View loginButtonContainer;
    View loginRoot;
    LinearLayout facebookLoginLayout;
    RelativeLayout emailLoginLayout;
    TextView serviceText;

    /**
     * Set when a frozen-token alert is shown. handleLaunchState checks it before starting the
     * upgrade prompt directly.
     */
    boolean kickedOff = false;
    /**
     * Once true, handleLaunchState skips its whole branch chain. A confirmed 102 alert then also
     * calls startUpgrade.
     */
    boolean upgradeShown = false;
    /**
     * Starts true, so clicks before the first onResume are ignored. A fragment transaction
     * committed after the state is saved is rejected by Android, so fragment-adding handlers
     * return early while this is set.
     */
    boolean stateSaved = true;


    /**
     * Makes the onPause report fire at most once per activity instance, however often the screen
     * pauses.
     */
    private boolean pauseLogged = false;


    /**
     * Does no stateSaved check because it adds no fragment. It only publishes a LoginByThirdEvent
     * carrying this activity and loginMode 10, and the login itself is left to whoever handles
     * that event.
     */
    View.OnClickListener existingAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            StatisticsManager.peekInstance()
                    .reportTo("login_click_existing_account",
                            ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
            final LoginByThirdEvent loginEvent = new LoginByThirdEvent();
            loginEvent.type = 2;   //FB
            loginEvent.activity = OSChooseEntryActivity.this;
            loginEvent.loginMode = 10;
            EventPool.getInstance().publish(loginEvent);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener emailLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // The tracing exit call must also run on this early return, so each enter is paired
            // with an exit.
            if (stateSaved) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            // Stretches the popup container to full size before the flow fragment is shown.
            // hasPopupWindow later looks in that same container.
            expandPopupContainer();

            final Bundle bundle = new Bundle();
            // Passes EmailCheckFragment's class under "class", with flags that hide the shadow and
            // status bar, as arguments for the FlowManagerFragment.
            bundle.putSerializable("class", EmailCheckFragment.class);
            bundle.putBoolean("hide_shadow", true);
            bundle.putBoolean("hide_status_bar", true);

            final FlowManagerFragment f = new FlowManagerFragment();
            f.setArguments(bundle);
            showFragment(f);

            StatisticsManager.peekInstance()
                    .reportTo("register_click_mail_login",
                            ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener serviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (stateSaved) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            showFragment(new PrivateProtocolFragment());
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Finishes this screen when a "FinishChooseEntryActivityEvent" is published, and returns
     * false.
     */
    EventListener finishEventListener = new EventListener() {
        @Override
        public boolean onEvent(final BaseEvent event) {
            Logger.i(TAG, "finish ChooseEntryActivity by event");
            finish();
            return false;
        }
    };


    @Override
    protected boolean isAccountRequired() {
        return false;
    }

    @Override
    protected int getContentLayoutId() {
       return R.layout.activity_login_overseas;
    }

    @Override
    protected void initContent(FrameLayout container, Bundle savedInstanceState) {
        setStatusBarHidden();

        loginRoot = findViewById( R.id.rl_login_root);
        loginButtonContainer = findViewById(R.id.rl_login_button_ctn);
        loginBar = (LinearLayout) findViewById(R.id.ll_activity_login_bar);
        facebookLoginLayout = (LinearLayout) findViewById(R.id.ll_login_fb);
        facebookLoginLayout.setOnClickListener(existingAccountListener);
        emailLoginLayout = (RelativeLayout) findViewById(R.id.rl_email_login);
        emailLoginLayout.setOnClickListener(emailLoginListener);
        serviceText = (TextView) findViewById(R.id.service_tv);
        serviceText.setOnClickListener(serviceListener);

        // Must run after loginBar is bound, because it reads and rewrites that view's layout
        // params.
        adjustLoginBarMargins();

        // Runs the token refresh task only when the app context reports that a refresh is needed.
        if (AppContext.getInstance().needsRefresh()) {
            QiniuTokenTask.refresh();
        }

        // The boolean result is ignored here. Its side effects (restart, alerts, upgrade prompt)
        // are what matter.
        handleLaunchState();
        initPlaceholder();

        StatisticsManager.peekInstance()
                .reportTo("show_choose_entry");

        // Must stay balanced with the removal in onDestroy, or the pool keeps a listener that
        // finishes a destroyed activity.
        EventPool.getInstance().addListener("FinishChooseEntryActivityEvent", finishEventListener);
        new BackgroundCleaner().start();
    }

    @Override
    protected void onDestroy() {
        EventPool.getInstance().removeListener("FinishChooseEntryActivityEvent", finishEventListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!pauseLogged) {
            pauseLogged = true;
            StatisticsManager.peekInstance()
                    .reportTo("show_register_login_pageregister_login_page_destroy",
                            ReportType.FACEU, ReportType.TOUTIAO);
        }
    }

    /**
     * Centres three 69dp icons by giving one eighth of the leftover width to each side margin. For
     * example, at a 1080px screen width with 69dp converting to 207px: (1080 - 3*207)/8 = 459/8 =
     * 57px, using integer division.
     */
    void adjustLoginBarMargins() {
        final int iconWidth = CommonUtils.dpToPx(69.0f); //resize the width to be 69dp
        final int horizontalMargin = (CommonUtils.getScreenWidth() - 3 * iconWidth) / 8;

        final RelativeLayout.LayoutParams loginBarLayoutParams = (RelativeLayout.LayoutParams) loginBar.getLayoutParams();
        loginBarLayoutParams.leftMargin = horizontalMargin;
        loginBarLayoutParams.rightMargin = horizontalMargin;
        loginBar.setLayoutParams(loginBarLayoutParams);
    }

    @Override
    protected void onResume() {
        // When an account is already ready, it publishes StartMainActivityEvent, finishes without
        // a transition animation, and still falls through to clear notifications and call super.
        if (AppContext.getInstance().isAccountReady()) {
            StartMainActivityEvent startMainEvent = new StartMainActivityEvent();
            startMainEvent.context = this;
            EventPool.getInstance().publish(startMainEvent);

            overridePendingTransition(0, 0);
            finish();
        }

        NotifyHelper.clearAll();
        // Cleared before super.onResume, so clicks are accepted again from this point.
        stateSaved = false;
        super.onResume();
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // 102 is the request code of the frozen-token alerts. Confirming one restarts the app,
        // then starts the upgrade if an upgrade had been flagged.
        if (102 == requestCode) {
            restartApp();

            if (upgradeShown) {
                startUpgrade();
            }
        }
    }

    /**
     * 在app启动时,根据不同状态进行处理(普通启动,异常启动）
     */
    boolean handleLaunchState() {
        boolean startExceptional = false;

        // Only the first matching branch runs. Account switch takes priority over frozen state 1,
        // then state 2, then the upgrade flag.
        if (!upgradeShown) {
            if (getIntent().getBooleanExtra("mainactivity:switch", false)) {
                Logger.d(TAG, "switch account");
                restartApp();
                startExceptional = true;
            } else if (1 == AppContext.getInstance().getTokenFrozenState()) {
                Logger.d(TAG, "other device");
                HashMap<String, String> parmas = new HashMap<>();
                parmas.put("enter_from", "force_offline");
                StatisticsManager.peekInstance()
                        .reportTo("show_register_login_page", parmas, ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);

                AlertDialogParams params = new AlertDialogParams();
                params.setContent(getString(R.string.str_account_kickoff));
                params.setCancelable(false);
                params.setPositiveText(getString(R.string.str_ok));
                startFragment(102, params);
                kickedOff = true;
                startExceptional = true;
            } else if (2 == AppContext.getInstance().getTokenFrozenState()) {
                Logger.d(TAG, "cert invalid");
                AlertDialogParams params = new AlertDialogParams();
                params.setContent(getString(R.string.str_account_info_overdue));
                params.setCancelable(false);
                params.setPositiveText(getString(R.string.str_ok));
                HashMap<String, String> parmas = new HashMap<>();
                parmas.put("enter_from", "force_offline");
                StatisticsManager.peekInstance()
                        .reportTo("show_register_login_page", parmas, ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
                startFragment(102, params);
                kickedOff = true;
            } else if (getIntent() != null && getIntent().getBooleanExtra("mainactivity:upgrade", false)) {
                Logger.d(TAG, "show upgrade dialog");
                upgradeShown = true;
                // Delays the upgrade prompt while a kick-off alert is pending. The 102 result
                // handler starts it afterwards.
                if (!kickedOff) {
                    startUpgrade();
                }
            }
        }

        return startExceptional;
    }

    private void startUpgrade() {
        // The upgrade status is set to 1 even when no prompt follows. Only an upgrade_arg of at
        // least 10 characters is saved and shown; a null, empty or shorter string stops here.
        UpgradeManager.setUpgradeStatus(1);
        String upgradeString = getIntent().getStringExtra("upgrade_arg");
        if (!TextUtils.isEmpty(upgradeString) && upgradeString.length() >= 10) {
            Logger.d(TAG, "set upgrade = %s", upgradeString);
            UpgradeManager.saveUpgradeInfo(upgradeString);
            startUpgradeFragment(upgradeString);
        }
    }

    /**
     * Finishes this screen, then flushes config storage and, if an account is ready, its settings,
     * so they are persisted before the process is killed. It then relaunches this activity in a
     * fresh task that clears the old one.
     */
    void restartApp() {
        finish();
        AppContext.getInstance().getConfigStorage().flush();
        if (AppContext.getInstance().isAccountReady()) {
            AppContext.getInstance().getAccount().getSettings().flush();
        }
        Intent i = new Intent(this, OSChooseEntryActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        com.h.b.b_2.eq(this);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    void expandPopupContainer() {
        View popupContainer = findViewById(R.id.fl_popup_windows_container);
        popupContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.i(TAG, "OnKeyDown keyCode: " + keyCode);
        // While a fragment occupies the popup container, every key (including back) is consumed
        // here, so the flow is not bypassed.
        if (hasPopupWindow()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    boolean hasPopupWindow() {
        return null != getSupportFragmentManager().findFragmentById(R.id.fl_popup_windows_container);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 with RESULT_OK opens MainActivity tagged with launch_case "login_page" and
        // closes this screen. Super is called for every result either way.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            boolean isNew = true;
            if (null != data) {
                isNew = data.getBooleanExtra("isNew", true);
            }
            final Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("launch_case", "login_page");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfirmResult(final boolean fadeout) {
        AlphaAnimation animation;
        // A fadeout of true takes alpha from 1 to 0; false takes it from 0 to 1.
        if (fadeout) {
            animation = new AlphaAnimation(1.0f, 0.0f);
        } else {
            animation = new AlphaAnimation(0.0f, 1.0f);
        }
        animation.setDuration(300);
        // Fill-after keeps the final alpha once the 300ms animation ends. Without it, the buttons
        // would snap back to full opacity.
        animation.setFillAfter(true);
        loginButtonContainer.startAnimation(animation);
    }

    private void startUpgradeFragment(String upgradeString) {
        Bundle args = new Bundle();
        args.putString("upgrade_arg", upgradeString);
        // The result returns as request 13 to the four-argument onFragmentResult below.
        startFragment(13, UpgradeRemindFragment.class, args);
    }

    private void initPlaceholder() {
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data, Bundle newData) {
        super.onFragmentResult(requestCode, resultCode, data, newData);

        if (13 == requestCode) {
            String installPath = null;
            String installMd5 = null;
            // Path and md5 are read from data first. When that path is empty and newData exists,
            // both values are taken from newData instead, so the md5 always comes from the same
            // bundle as the path.
            if (null != data) {
                installPath = data.getString("upgrade_install_path");
                installMd5 = data.getString("upgrade_install_md5");
            }

            if (TextUtils.isEmpty(installPath) && null != newData) {
                installPath = newData.getString("upgrade_install_path");
                installMd5 = newData.getString("upgrade_install_md5");
            }

            // Installs only when some bundle gave a non-empty path, passing whether the app is in
            // the foreground.
            if (!TextUtils.isEmpty(installPath)) {
                UpgradeManager.installApk(AppContext.getInstance().isAppForeground(), installPath, installMd5);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracing for this screen starts only after the base onCreate has run.
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        // Reports the start to the application state monitor before the base onStart. onStop
        // mirrors this with a stop report.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
    }

    @Override public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
