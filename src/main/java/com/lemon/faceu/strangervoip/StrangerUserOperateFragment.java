/*
 * Runs the entry screen of a stranger video match. It shows the user's own info, keeps the start
 * button in step with a match time window, and forwards effect, filter and face-slider events from
 * the base class to the host activity's EffectCallback. A CountdownTimer on the main looper calls
 * onTick. Each tick either shows the window hint and disables the button, or hides the hint and
 * enables the button unless a reject message is set. hasRejectMessage is shared by
 * initOperateContent, onFragmentResult and onTick. A start click shows a one-time confirm dialog
 * under request 10004 or goes straight to onStartMatch, which opens the video fragment under
 * request 10002. onFragmentResult handles the results for 10001, 10002 and 10004.
 */
package com.lemon.faceu.strangervoip;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.UserConfig;
import com.lemon.faceu.plugin.camera.effect.EffectCallback;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.view.PortalButton;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Entry screen of the stranger voip: own user info, target gender choice,
 * match time hint and the start button.
 */
public class StrangerUserOperateFragment extends StrangerVoipBaseFragment {


    /**
     * Enabled or disabled by onTick, by initOperateContent and by the 20002 match result; its
     * animation follows fragment visibility through setStartButtonActive.
     */
    PortalButton startButton;
    LinearLayout matchTimeContainer;
    TextView matchTimeText;
    TextView chooseSexText;
    TextView rejectText;
    RelativeLayout bottomContent;
    /**
     * Created in initOperateContent and stopped in onDestroyView, so no tick touches the views
     * after they are torn down.
     */
    CountdownTimer countdownTimer;

    /**
     * Formatted on the first tick outside the window and reused after that, so later changes to
     * settings keys 130 and 131 are not shown while this fragment lives.
     */
    String matchTimeRange;

    /**
     * Set in onAttach from the host activity. The overrides below pass events straight to it, and
     * only setEffectLevel checks it for null.
     */
    EffectCallback cameraCallback;
    /**
     * Only used for the toast in initOperateContent; the start flow does not read it.
     */
    boolean isApiSupported = true;
    /**
     * Nothing in this class sets it back to false, so once a reject message appears, onTick keeps
     * the start button disabled for the rest of this fragment's life.
     */
    boolean hasRejectMessage = false;


    public StrangerUserOperateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement EffectCallback, or this cast throws
        // ClassCastException.
        this.cameraCallback = (EffectCallback) context;
        super.onAttach(context);
    }

    @Override
    public void resumeEffects() {
        // The bottom controls are hidden while a panel is open and shown again in stopEffects.
        super.resumeEffects();
        bottomContent.setVisibility(View.GONE);
    }

    @Override
    public void stopEffects() {
        super.stopEffects();
        bottomContent.setVisibility(View.VISIBLE);
    }


    /**
     * Reached from the base onFilterIdChanged; the id is handed to the host as onUseEffect.
     */
    @Override
    void setPeerId(long peer) {
        cameraCallback.onUseEffect(peer);
    }

    @Override
    void updateFilterList(FilterParams[] currentFilterInfo, int filter_target) {
        cameraCallback.onFilterDataChanged(currentFilterInfo, filter_target);
    }

    @Override
    void dispatchMessage(EffectInfo effectInfo) {
        cameraCallback.onMaterialSelected(effectInfo);
    }

    @Override
    int getOperateContentLayoutId() {
        return R.layout.frag_stranger_user_operate;
    }

    @Override
    void initOperateContent(FrameLayout opContent) {
        // Called by the base onContentCreated after this fragment's layout has been inflated into
        // opContent, so these lookups find the inflated views.
        startButton = (PortalButton) opContent.findViewById(R.id.btn_stranger_user_operate_start);
        chooseSexText = (TextView) opContent.findViewById(R.id.tv_stranger_user_operate_choose_sex);
        bottomContent = (RelativeLayout) opContent.findViewById(R.id.rl_bottom_content);
        // These views are found through voipRootView because they sit outside the operate container.
        matchTimeText = (TextView) voipRootView.findViewById(R.id.tv_not_in_match_time);
        matchTimeContainer = (LinearLayout) voipRootView.findViewById(R.id.ll_not_in_match_time_container);
        rejectText = (TextView) voipRootView.findViewById(R.id.tv_match_reject_container);
        startButton.setOnClickListener(startClickListener);
        // Disabled at first; a timer tick inside the match window enables it unless a reject
        // message is shown, and a 20002 match result disables it again.
        startButton.setEnabled(false);
        // Replaces the back listener that the base class installed in onContentCreated; this one
        // finishes the host activity.
        titleLayout.setBackClkLsn(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                getActivity().finish();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // Name, sex and avatar come from the current account; after an edit, onFragmentResult
        // refreshes only the name and sex.
        userInfoView.setName(AppContext.getInstance().getAccount().getNickname());
        userInfoView.setSex(AppContext.getInstance().getAccount().getSex());
        userInfoView.setAvatar(AppContext.getInstance().getAccount().getFigureUrl());
        userInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Request code 10001 is matched in onFragmentResult to show the save tip and
                // refresh the info view.
                startFragmentForResult(10001, EditInfoFragment.class, null);
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        chooseSexText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                startChildFragment(new ChooseTargetGenderFragment());
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        // Ticks are delivered on the main looper, so onTick can update views directly without
        // posting.
        countdownTimer = new CountdownTimer(Looper.getMainLooper(), timerCallback);
        countdownTimer.start(0, 60 * 1000);
        // JELLY_BEAN_MR2 is API level 18; older devices only get a long toast here.
        isApiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (!isApiSupported) {
            Toast.makeText(getContext(), getString(R.string.str_portal_api_limit), Toast.LENGTH_LONG).show();
        }
        // A non-empty string under settings key 138 shows the reject banner and sets
        // hasRejectMessage, which keeps every later tick from enabling the start button.
        String alertContent = AppContext.getInstance().getAccount().getSettings().getString(138, "");
        if (!StringUtils.isEmpty(alertContent)) {
            rejectText.setVisibility(View.VISIBLE);
            rejectText.setText(alertContent);
            hasRejectMessage = true;
        }
    }

    @Override
    void setEffectLevel(int codeType, int level) {
        // This is the only forward that checks for a missing callback before calling it.
        if (cameraCallback != null) {
            cameraCallback.onDistortionSize(codeType, level);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle resultBundle, Bundle sourceBundle) {
        // Name and sex are refreshed whatever the result code, so a cancelled edit also reloads
        // them; only RESULT_OK shows the save tip.
        if (requestCode == 10001) {//edit save
            if (resultCode == Activity.RESULT_OK) {//result code
                showTips(getString(R.string.str_save_success), -1, 1500, 0);
            }
            userInfoView.setName(AppContext.getInstance().getAccount().getNickname());
            userInfoView.setSex(AppContext.getInstance().getAccount().getSex());
        } else if (requestCode == 10002) {
            if (resultCode == 20001) {
                AlertDialogParams params = new AlertDialogParams();
                params.setPositiveText(getResources().getString(R.string.str_ok));
                params.setContent("当前没有匹配到萌友,您可以稍后重新开启传送");
                startFragmentForResult(10003, params.toProvider());
                StatisticsManager.peekInstance().reportTo("stranger_voip_match_timeout");
            } else if (resultCode == 20002) {
                // Re-reads key 138 instead of taking text from resultBundle; the same text fills
                // the banner and a dialog opened under request 10005.
                String alertContent = AppContext.getInstance().getAccount().getSettings().getString(138, "");
                hasRejectMessage = true;
                startButton.setEnabled(false);
                rejectText.setVisibility(View.VISIBLE);
                rejectText.setText(alertContent);
                AlertDialogParams params = new AlertDialogParams();
                params.setPositiveText(getResources().getString(R.string.str_ok));
                params.setContent(alertContent);
                startFragmentForResult(10005, params.toProvider());
            }
        } else if (requestCode == 10004) {
            // Request 10004 is the first-time confirm dialog: only RESULT_OK starts matching, and
            // both outcomes are reported with their type.
            String clickType = "";
            if (resultCode == Activity.RESULT_OK) {
                onStartMatch();
                clickType = "ok";
            } else {
                clickType = "cancel";
            }
            Map<String, String> map = new HashMap<>();
            map.put("type", clickType);
            StatisticsManager.peekInstance().reportTo("stranger_voip_frist_transfer_tips_click", map);
        }
        super.onFragmentResult(requestCode, resultCode, resultBundle, sourceBundle);
    }

    /**
     * Each tick recomputes the window status from the wall clock, so the button follows the window
     * without any other trigger.
     */
    CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            long curTimeStamp = System.currentTimeMillis();
            // Only -1 is handled as outside the window; every other status takes the else branch
            // and counts as inside.
            long matchTimeStatus = MatchTimeUtils.getMatchTimeStatus(curTimeStamp);
            if (matchTimeStatus == -1) {
                if (StringUtils.isEmpty(matchTimeRange)) {
                    int startTime = AppContext.getInstance().getAccount().getSettings().getInt(130, 0);
                    int endTime = AppContext.getInstance().getAccount().getSettings().getInt(131, 0);
                    // Settings values are split as minute counts: a start of 1290 gives 21 and 30
                    // and an end of 90 gives 01 and 30, so the hint reads "21:30 ~ 01:30". Missing
                    // keys default to 0 and give "00:00 ~ 00:00".
                    int start_hour = startTime / 60;
                    int start_min = startTime % 60;
                    int end_hour = endTime / 60;
                    int end_min = endTime % 60;
                    // Locale.ENGLISH keeps the digits ASCII whatever the device language.
                    matchTimeRange = String.format(Locale.ENGLISH, "%02d:%02d ~ %02d:%02d", start_hour, start_min, end_hour, end_min);
                }

                matchTimeText.setText(matchTimeRange);
                matchTimeContainer.setVisibility(View.VISIBLE);
                startButton.setEnabled(false);
                // Outside the window the host is told to skip tips and to treat the face as
                // absent; the else branch switches both back.
                cameraCallback.setSkipTips(true);
                cameraCallback.onNoFaceChanged(true);
            } else {
                matchTimeContainer.setVisibility(View.GONE);
                startButton.setEnabled(!hasRejectMessage);
                cameraCallback.setSkipTips(false);
                cameraCallback.onNoFaceChanged(false);
            }
        }
    };

    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            UserConfig userConfig = AppContext.getInstance().getAccount().getSettings();
            // Key 137 defaults to 1, so the first click shows the confirm dialog. It is set to 0
            // before the dialog opens, so later clicks go straight to onStartMatch even if the
            // user cancels.
            if (userConfig.getInt(137, 1) == 1) {
                userConfig.setInt(137, 0);
                AlertDialogParams tipsParams = new AlertDialogParams();
                tipsParams.setPositiveText(getResources().getString(R.string.str_ok));
                tipsParams.setNegativeText(getResources().getString(R.string.str_cancel));
                tipsParams.setContent("您将使用摄像头与陌生萌友视频聊天，准备好了吗?");
                startFragmentForResult(10004, tipsParams.toProvider());
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            onStartMatch();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Opens the video fragment under request 10002, whose result codes onFragmentResult handles,
     * then reports the current effect id, filter id and target gender.
     */
    void onStartMatch() {
        startFragmentForResult(10002, StrangerVoipVideoFragment.class, null);
        Map<String, String> param = new HashMap<>();
        //effectId
        param.put("effectId", String.valueOf(cameraCallback.getEffectId()));
        //filterId
        if (cameraCallback.getFilterDataList() != null) {
            // Every non-null entry writes the same key, so only the last non-null filter id in the
            // list is reported.
            for (FilterParams filterParams : cameraCallback.getFilterDataList()) {
                if (null != filterParams) {
                    param.put("filterId", String.valueOf(filterParams.filterId));
                }
            }
        }
        //filterTarget
        param.put("filterTarget", String.valueOf(AppContext.getInstance().getAccount().getSettings().getInt(127, 3)));
        // Key 127 defaults to 3, the same default that restoreFilterSettings uses for the gender
        // title.
        StatisticsManager.peekInstance().reportTo("stranger_voip_start_params", param);
    }

    @Override
    public void onDestroyView() {
        // The timer exists only once initOperateContent has run, hence the null check.
        if (countdownTimer != null) {
            countdownTimer.stop();
        }
        super.onDestroyView();
    }

    @Override
    protected void onFragmentVisible() {
        // The button animation runs only while the fragment is visible; it is started here before
        // the base class restores the title and panels.
        setStartButtonActive(true);
        super.onFragmentVisible();
    }

    @Override
    protected void onFragmentInvisible(FuFragment fragmentPercentage) {
        setStartButtonActive(false);
        super.onFragmentInvisible(fragmentPercentage);
    }

    /**
     * startButton is null before initOperateContent runs, so visibility callbacks that come
     * earlier do nothing.
     */
    void setStartButtonActive(boolean active) {
        if (startButton != null) {
            if (active)
                startButton.start();
            else {
                if (startButton != null) {
                    startButton.stopAnimation();
                }
            }
        }
    }
}
