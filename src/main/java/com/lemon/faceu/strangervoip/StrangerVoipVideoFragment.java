/*
 * Runs a stranger video chat screen that moves through four states held in matchState:
 * transferring while StrangerMatchLogic searches, opening once a user is matched, calling once the
 * video session starts, and purchase when a paid match cannot be afforded. Match progress arrives
 * through matchCallbackImpl, which mostly posts work onto handler before touching views.
 * restartMatch is the single reset point: it charges when needed, tears down the VoipFilter and
 * call state, resets the UI and starts a new search under a 40 s timeout. During a call, camera
 * frames flow through frameCallback into the shared recorder, while videoViewInfos and videoViews
 * keep the small-window geometry and its overlay views in step with the VoipFilter drawing.
 */
package com.lemon.faceu.strangervoip;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.download.FriendSearchRequest;
import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.common.recorder.RecorderHolder;
import com.lemon.faceu.common.voipfilter.VoipFilter;
import com.lemon.faceu.common.voipfilter.VoipFilter.UserLayout;
import com.lemon.faceu.openglfilter.gpuimage.group.DefaultFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.plugin.camera.effect.CameraController;
import com.lemon.faceu.plugin.camera.effect.CuteCameraFragment;
import com.lemon.faceu.plugin.camera.misc.FilterParams;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.strangervoip.StrangerMatchLogic.MatchedUser;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.view.AnimButton;
import com.lemon.faceu.view.CircleImageView;
import com.lemon.faceu.view.WaveBg;
import com.lemon.faceu.voip.VoipCallInfo;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceu.voip.interaction2.DetectTipLayout;
import com.lemon.faceu.voip.interaction2.InteractionAdapter;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class StrangerVoipVideoFragment extends StrangerVoipBaseFragment {
    RelativeLayout matchingContainer;
    LinearLayout transferringContainer;
    RelativeLayout openingContainer;
    RelativeLayout callingContainer;
    RelativeLayout floatViewContainer;
    View interactionMsgContainer;
    RecyclerView interactionRecyclerView;
    LinearLayoutManager layoutManager;
    EffectsButton microphoneButton;
    LinearLayout addFriendButton;
    ImageView addFriendIcon;
    TextView addFriendText;
    AnimButton nextButton;
    ProgressBar loadingProgress;
    TextView videoStatusText;
    LinearLayout statusContainer;
    ImageView matcherSexIcon;
    CircleImageView matcherAvatar;
    TextView matcherNameText;
    StrangerUserInfoView matcherInfoView;
    RelativeLayout strangerNextContainer;
    RelativeLayout openingNextContainer;
    AnimButton openingNextButton;

    TextView connectTipsText;

    /**
     * Holds one of the four state constants below; every other piece of logic branches on it, so
     * each transition must set it before any posted work can check it.
     */
    int matchState;
    final int transferringState = 1;
    final int openingState = 2;
    final int callingState = 3;
    final int purchaseState = 4;
    /**
     * True when the last restart came from the user choosing next, false when the peer left;
     * resetMatchUi picks the transferring text from it.
     */
    boolean isFreshTransfer = true;
    /**
     * Set when video becomes ready and the match type is not 3; while true and the match is not
     * yet charged, leaving early by next or by destroying the view charges the match at once.
     */
    boolean payArmed = false;

    VoipFilter videoLayout;
    /**
     * Overlay views keyed by uid, SELF included, kept in step with videoViewInfos; both maps are
     * replaced together in resetMatchUi.
     */
    Map<String, DetectTipLayout> videoViews;
    final String SELF = "self";

    // 窗口位和大小
    Map<String, UserLayout> videoViewInfos;
    /**
     * Toggled by tapping the empty area; it picks the bottom gap used for small windows in
     * calcVideoPositions (13 dp when hidden, 63 dp when shown).
     */
    boolean bottomVideoHidden = false;
    /**
     * Non-null only between onVideoReady(true) and the next restartMatch; frameCallback and
     * cameraCallback do nothing while it is null.
     */
    com.lemon.faceu.common.recorder.Recorder videoRenderer;
    StrangerMatchLogic matchManager;

    View videoRootView;
    CameraController cameraController;

    CountdownTimer matchTimeoutTimer;
    CountdownTimer payTimer;
    boolean inCall = false;
    boolean micOn = true;

    /**
     * Must match SELF by value, since calcVideoPositions and applyVideoViewLayouts compare keys
     * against it with equals.
     */
    String selectedUid = "self"; // self 表示显示自己，否则显示这个id的大图

    InteractionAdapter interactionAdapter;
    View emptyClickView;
    RelativeLayout operationContainer;

    long callStartTime;
    long matchStartTime;
    boolean pendingVideoStartFired;
    PendingVideoStartRunnable pendingVideoStart;

    int networkType;
    TextView connectMainTipsText;
    WaveBg waveBg;
    /**
     * Set from the report result during a call; the next drawFrame clears it and captures that
     * frame, so exactly one screenshot is taken per report.
     */
    boolean screenshotPending;
    String reportImageName;
    String reportImageToken;

    /**
     * Frame size recorded by onSizeChanged, used to size the glReadPixels buffer for the report
     * screenshot.
     */
    int frameHeight;
    int frameWidth;

    /**
     * Tapping the empty area flips bottomVideoHidden and fades the operation bar, title and
     * effect/filter buttons out or in over 250 ms.
     */
    View.OnClickListener toggleVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            bottomVideoHidden = !bottomVideoHidden;
            // On hide the video layout is refreshed from fadeAnimationListener once the fade ends,
            // so the small window drops to its lower spot only after the controls are gone.
            if (bottomVideoHidden) {
                Animation hideAnima = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
                hideAnima.setAnimationListener(fadeAnimationListener);
                hideAnima.setDuration(250);
                operationContainer.startAnimation(hideAnima);
                titleLayout.startAnimation(hideAnima);
                operationContainer.setVisibility(View.INVISIBLE);
                titleLayout.setVisibility(View.INVISIBLE);

                animateBottomBars(hideAnima, View.INVISIBLE);
            } else {
                Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                showAnim.setDuration(250);
                operationContainer.startAnimation(showAnim);
                titleLayout.startAnimation(showAnim);
                operationContainer.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);

                animateBottomBars(showAnim, View.VISIBLE);
                // On show the layout is refreshed at once, lifting the small window above the
                // returning controls.
                refreshVideoLayout();
            }
            NBSEventTraceEngine.onClickEventExit();
        }

    };
    Animation.AnimationListener fadeAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            refreshVideoLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Attached in handleMatchStatus as the purchase dialog's cancel button: it writes 3 into
     * setting 127, restores filters and restarts matching as a fresh transfer before closing the
     * dialog.
     */
    DialogInterface.OnClickListener buyClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppContext.getInstance().getAccount().getSettings().setInt(127, 3);
            restoreFilterSettings();
            restartMatch(true);
            dialog.dismiss();
        }
    };

    /**
     * Applies the same animation and visibility to both bar buttons and shows or hides their tips
     * to match; either fragment may be null, in which case it is skipped.
     */
    private void animateBottomBars(Animation hideAnima, int state) {
        if (filterFragment != null) {
            filterFragment.getEffectsButton().startAnimation(hideAnima);
            filterFragment.setButtonsVisibility(state);
            if (state == View.VISIBLE) {
                filterFragment.updateTipVisibility();
            } else {
                filterFragment.hideTip();
            }
        }
        if (effectFragment != null) {
            effectFragment.getEffectsButton().startAnimation(hideAnima);
            effectFragment.setButtonVisibility(state);
            if (state == View.VISIBLE) {
                effectFragment.refreshNewTip();
            } else {
                effectFragment.hideNewTip();
            }
        }
    }

    /**
     * Attached as the purchase dialog's confirm button: it opens PayFragment with request code
     * 1000, whose result onFragmentResult turns into a restart.
     */
    DialogInterface.OnClickListener cancelBuyClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            startFragmentForResult(1000, PayFragment.class, null);
        }
    };
    /**
     * Opens ReportFragment with request code 1001, passing the current matched user's uid and
     * name; the result may arm a screenshot in onFragmentResult.
     */
    View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            Bundle bundle = new Bundle();
            MatchedUser matchedUser = matchManager.getMatchedUser();
            bundle.putString("uid", matchedUser.mUid);
            bundle.putString("nickname", matchedUser.name);
            startFragmentForResult(1001, ReportFragment.class, bundle);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * The tip is shown only while setting 134 is 0 and that setting is then written to 1, so it
     * shows once per account; the friend request is sent on every tap.
     */
    View.OnClickListener addFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            if (AppContext.getInstance().getAccount().getSettings().getInt(134, 0) == 0) {
                showTips("如果对方也加了你，你们就能成为好友",
                        0x99000000, 3000, 0);
                AppContext.getInstance().getAccount().getSettings().setInt(134, 1);
            }

            new FriendSearchRequest(matchManager.getMatchedUser().mUid, 7, "", addFriendCallback).start();

            StatisticsManager.peekInstance().reportTo("stranger_voip_click_add_friend");
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    /**
     * Results are dropped when the uid is empty or no longer equals the current matched user, so a
     * reply that arrives after moving to the next stranger cannot change the new user's button.
     */
    FriendSearchRequest.FriendSearchCallback addFriendCallback = new FriendSearchRequest.FriendSearchCallback() {
        @Override
        public void onFriendAdded(String uid, final boolean added) {
            if (StringUtils.isEmpty(uid))
                return;
            if (uid.equals(matchManager.getMatchedUser().mUid)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAddFriendState(added);
                    }
                });
            }
        }
    };
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            restartMatch(true);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener openingNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            restartMatch(true);
            StatisticsManager.peekInstance().reportTo("stranger_voip_opening_click_next");
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Fires when matchTimeoutTimer runs out, 40 s after a search starts without a match, and
     * closes the screen with result 20001.
     */
    CountdownTimer.TimerListener finishTimeoutCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            setResult(20001);
            finish();
        }
    };

    /**
     * Fires 3000 ms after video becomes ready and asks the match logic to charge; the statistics
     * event is sent only when chargeMatch reports that it charged.
     */
    CountdownTimer.TimerListener payTimeoutCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            if (matchManager.chargeMatch()) {
                Map<String, String> variables = new HashMap<>();
                variables.put("type", "看到对方3s时扣费");
                StatisticsManager.peekInstance().reportTo("stranger_voip_pay_type", variables);
            }
        }
    };

    // 麦克风按钮开关逻辑
    EffectsButton.EffectsButtonListener micToggleListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // The new state goes to the recorder's audio and to the button's selected look, so the
            // button shows selected while the mic is on.
            micOn = !micOn;
            videoRenderer.setAudioEnabled(micOn);
            microphoneButton.setSelected(micOn);
            if (micOn) {
                StatisticsManager.peekInstance().reportTo("stranger_voip_microphone_open");
            } else {
                StatisticsManager.peekInstance().reportTo("stranger_voip_microphone_close");
            }
        }
    };

    /**
     * Only an item whose callStatus is 6 is resent; its status is set to 8 before sending and the
     * list redrawn, so a second tap on the same item does nothing.
     */
    InteractionAdapter.OnRetryListener interactionItemListener = new InteractionAdapter.OnRetryListener() {
        @Override
        public void onRetry(int position) {
            VoipCallInfo callInfo = interactionAdapter.getItem(position);
            if (callInfo != null && callInfo.callStatus == 6) {
                callInfo.callStatus = 8;
                VoipLogic.getInstance().sendInteraction(callInfo);
                interactionAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The view tag holds the uid that became the big picture; both VoipFilter and the overlay
     * layout are told, and the camera gets a no-face flag whenever the peer rather than SELF fills
     * the screen.
     */
    View.OnClickListener switchVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // Without a VoipFilter there is no video to swap, so the click trace is closed and the
            // tap ignored.
            if (videoLayout == null) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            selectedUid = (String) v.getTag();
            videoLayout.switchUid(selectedUid);
            refreshVideoLayout();
            cameraController.onNoFaceChanged(!selectedUid.equals(SELF));
            Map<String, String> variables = new HashMap<>();
            if (!selectedUid.equals(SELF)) {
                variables.put("self", "true");
            } else {
                variables.put("self", "false");
            }
            // Account sex 1 and 2 report to separate events; any other value sends nothing.
            if (AppContext.getInstance().getAccount().getSex() == 1) {
                StatisticsManager.peekInstance()
                        .reportTo("voip_com_male_window_switch", variables, 1, new ReportType[0]);
            } else if (AppContext.getInstance().getAccount().getSex() == 2) {
                StatisticsManager.peekInstance()
                        .reportTo("voip_com_female_window_switch", variables, 1, new ReportType[0]);
            }
            NBSEventTraceEngine.onClickEventExit();
        }

    };

    com.lemon.faceu.common.recorder.Recorder.RecorderListener videoRendererListener = new com.lemon.faceu.common.recorder.Recorder.RecorderListener() {
    };

    /**
     * Links camera events to the call; each method checks inCall so nothing happens while
     * matching.
     */
    CuteCameraFragment.CameraStateListener cameraCallback = new CuteCameraFragment.CameraStateListener() {
        @Override
        public void onCameraReady() {
            if (videoRenderer == null) {
                return;
            }
            // If the camera restarts mid-call, the audio is turned back on and frameCallback
            // re-added so frames keep reaching the recorder.
            if (inCall) {
                videoRenderer.setAudioEnabled(true);
                cameraController.onAddEffect(frameCallback);
            }
        }

        @Override
        public void onPreviewStart() {

        }

        @Override
        public void onFaceDetected() {
            if (inCall) {
                setSelfDetectTip(false);
            }
        }

        @Override
        public void onEffectToggled(boolean on) {
            if (inCall && on) {
                setSelfDetectTip(true);
            }
        }
    };

    /**
     * Sink added to the camera pipeline in onVideoReady; each camera frame goes through drawFrame
     * into the shared recorder.
     */
    Recorder frameCallback = new Recorder() {
        @Override
        public void start() {

        }

        @Override
        public Semaphore drawFrame(int texIn, long timestamp, boolean isOES) {
            if (videoRenderer == null) {
                return null;
            }
            if (screenshotPending) {
                screenshotPending = false;
                // Reads the whole frame as RGBA, four bytes per pixel, so a 720 x 1280 frame needs
                // 3,686,400 bytes.
                ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);
                GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                uploadScreenshot(pixelBuffer, frameWidth, frameHeight);
            }
            return videoRenderer.acquireLock(texIn, timestamp, isOES);
        }

        @Override
        public void stop() {

        }

        @Override
        public File getOutputFile() {
            return null;
        }

        @Override
        public void onSizeChanged(int w, int h) {
            frameHeight = h;
            frameWidth = w;
            if (videoRenderer != null) {
                videoRenderer.setSize(w, h);
            }
        }

        // When the call session ends, the old VoipFilter is released and a fresh one added to the
        // camera; the refresh is posted so the overlay layout catches up with it.
        @Override
        public void onSessionEnd() {
            if (videoLayout != null) {
                videoLayout.markReleased();
                videoLayout.destroy();
            }
            videoLayout = new VoipFilter();
            cameraController.onAddFilter(videoLayout);
            // Status 1 of the recorder puts the new filter into its loading look.
            if (videoRenderer != null && videoRenderer.getStatus() == 1) {
                videoLayout.setLoading(true);
            }
            handler.post(refreshVideoRunnable);
        }
    };

    /**
     * Syncs videoViewInfos with the users who have joined the call, then redraws the layout; it is
     * posted from onSessionEnd and also run directly by startCalling and onVideoReady.
     */
    Runnable refreshVideoRunnable = new Runnable() {
        @Override
        public void run() {
            // 刷新videoLayout中的窗户数据
            int viewSize = videoViewInfos.size();
            // 所有参与者更新数据
            List<String> joinedUsers = VoipLogic.getInstance().getJoinedUsers();
            String lastAdded = null;
            for (String uid : joinedUsers) {
                // The account's own uid is skipped because the local picture is already held under
                // SELF; each new peer starts with a 720 x 1280 normal-rotation layout until real
                // sizes are known.
                if (!videoViewInfos.containsKey(uid)
                        && !AppContext.getInstance().getAccount().getUid().equals(uid)) {
                    lastAdded = uid;
                    UserLayout userLayout = new UserLayout();
                    // 默认竖屏
                    userLayout.width = 720;
                    userLayout.height = 1280;
                    userLayout.rotation = Rotation.NORMAL;
                    videoViewInfos.put(uid, userLayout);
                }
            }

            // When at least one peer was added, the last one added becomes the big picture, so a
            // peer that just joined fills the screen and SELF drops to a small window.
            if (viewSize != videoViewInfos.size()) {
                if (!StringUtils.isEmpty(lastAdded)) {
                    selectedUid = lastAdded;
                }
            }
            refreshVideoLayout();
        }
    };

    /**
     * Posted by showNextButtonTemporarily 2000 ms after the opening next button appears, to slide
     * it away.
     */
    Runnable hideNextRunnable = new Runnable() {
        @Override
        public void run() {
            Animation hideAnim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.anim_skip_btn_hide);
            openingNextContainer.startAnimation(hideAnim);
            openingNextContainer.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Match and call events from StrangerMatchLogic; most bodies post onto handler before touching
     * views, which is also why several re-check isContentDestroyed.
     */
    VoipCallView matchCallbackImpl = new VoipCallView() {
        @Override
        public void onBegin() {
            matchStartTime = System.currentTimeMillis();
        }

        @Override
        public void showNickname(final String nickname) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isContentDestroyed()) {
                        connectTipsText.setText(nickname);
                    }
                }
            });
        }

        @Override
        public void showMatching() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isContentDestroyed()) {
                        restoreFilterSettings();
                    }
                }
            });
        }

        @Override
        public void setSexSelected(final int selected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleMatchStatus(selected);
                }
            });
        }

        @Override
        public void showMatchedUser(final MatchedUser user) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StrangerVoipVideoFragment.this.showMatchedUser(user);
                }
            });
        }

        @Override
        public void showError(final int errcode, final String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMatchError(errcode, msg);
                }
            });
        }

        // This callback ends the current meeting: showMeetingInterrupted shows the interrupted
        // text and restarts matching 2 s later.
        @Override
        public void showAvatar(String token) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMeetingInterrupted();
                }
            });

        }

        @Override
        public void setCallDuration(final long ms) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateCallTime(ms);
                }
            });
        }

        @Override
        public void showVoipCall(final VoipCallInfo callInfo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    appendInteractionMsg(callInfo);
                }
            });

        }

        // Resets matching, restoring both panels and restarting as a non-fresh transfer.
        @Override
        public void showRoomUsers(String roomId, List<String> list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resetMatch();
                }
            });

        }

        // Moves into the calling state and sets up the SELF window.
        @Override
        public void hideMatching() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startCalling();
                }
            });
        }

        // Not posted directly: it schedules a PendingVideoStartRunnable 3000 ms ahead, replacing
        // the previous one, and the runnable then decides between starting video and restarting.
        @Override
        public void setMuted(boolean isReady) {
            pendingVideoStartFired = false;
            pendingVideoStart = new PendingVideoStartRunnable(isReady);
            handler.postDelayed(pendingVideoStart, 3000);
        }

        // Treated as skipping the opening: matching restarts as a non-fresh transfer.
        @Override
        public void showCallStarted() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onOpeningSkipped();
                }
            });
        }
    };

    /**
     * Tips and statistics fire only in the calling state and only when the state really changes;
     * for example with networkType 2 an event of 1 shows the mobile-network tip, reports "wifi to
     * 4g" and stores 1.
     */
    EventListener networkChangeListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent callback) {
            int networkState = ((NetworkStateChangeEvent) callback).state;
            Logger.i("StrangerVoipVideoFragment", "matchstatus %d, state %d, networkstate %d",
                    matchState, networkState, networkType);
            if (matchState != callingState) {
                return true;
            }
            if (networkType == networkState) {
                return true;
            }

            // 视频聊天时才会弹窗提示当前网络变化
            String changeType = null;
            if ((networkType == 2 || networkType == 0) && networkState == 1) {
                showTips(getString(R.string.str_wifi_to_mobile_network), 0xFF1CDCAD, 2000, 0);
                changeType = "wifi to 4g";
            }
            if ((networkType == 1 || networkType == 0) && networkState == 2) {
                showTips(getString(R.string.str_mobile_network_to_wifi), 0xFF1CDCAD, 2000, 0);
                changeType = "4g to wifi";
            }
            if (!StringUtils.isEmpty(changeType)) {
                Map<String, String> variables = new HashMap<>();
                variables.put("change", changeType);
                StatisticsManager.peekInstance().reportTo("stranger_voip_calling_network_changes", variables);
            }
            // 只更新不为0的值
            if (networkState != 0) {
                networkType = networkState;
            }
            return false;
        }
    };

    EventListener reportEventListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent callback) {
            setResult(20002);
            finish();
            return false;
        }
    };

    /**
     * Delayed by 3000 ms from setMuted and cancelled by cancelPendingVideoStart; when it runs it
     * stops the wave loading and hands the ready flag to onVideoReady.
     */
    class PendingVideoStartRunnable implements Runnable {
        boolean ready;

        public PendingVideoStartRunnable(boolean ready) {
            this.ready = ready;
        }

        @Override
        public void run() {
            waveBg.finishLoading();
            pendingVideoStartFired = true;
            onVideoReady(ready);
        }
    }

    /**
     * The root view is kept before super runs because later layout maths measure it; the screen
     * starts in the transferring state.
     */
    @Override
    protected void onContentCreated(View rootView, Bundle savedInstance) {
        videoRootView = rootView;
        super.onContentCreated(rootView, savedInstance);

        VoipLogic.getInstance().setInteractionReady(true);
        matchState = transferringState;
    }

    /**
     * Binds every view and listener, and creates the match logic, both timers and the event
     * listeners; the listeners are removed again in onDestroyView.
     */
    @Override
    void initOperateContent(FrameLayout rootView) {
        matchingContainer = (RelativeLayout) rootView.findViewById(R.id.rl_matching_container);
        transferringContainer = (LinearLayout) rootView.findViewById(R.id.ll_transferring_container);
        openingContainer = (RelativeLayout) rootView.findViewById(R.id.ll_opening_container);
        callingContainer = (RelativeLayout) rootView.findViewById(R.id.rl_calling_voip_container);
        floatViewContainer = (RelativeLayout) rootView.findViewById(R.id.rl_activity_float_view_container);
        interactionMsgContainer = rootView.findViewById(R.id.interaction_msg_container);
        interactionRecyclerView = (RecyclerView) rootView.findViewById(R.id.interaction_recylist);
        microphoneButton = (EffectsButton) rootView.findViewById(R.id.btn_microphone);
        addFriendButton = (LinearLayout) rootView.findViewById(R.id.btn_add_friend);
        addFriendIcon = (ImageView) rootView.findViewById(R.id.iv_stranger_voip_add);
        addFriendText = (TextView) rootView.findViewById(R.id.tv_stranger_voip_add);
        nextButton = (AnimButton) rootView.findViewById(R.id.btn_stranger_next);
        videoStatusText = (TextView) rootView.findViewById(R.id.tv_fragment_voip_video_status);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.pb_fragment_voip_video_loading);
        statusContainer = (LinearLayout) rootView.findViewById(R.id.ll_status_voip);
        matcherSexIcon = (ImageView) rootView.findViewById(R.id.iv_matcher_sex);
        matcherNameText = (TextView) rootView.findViewById(R.id.tv_matcher_nname);
        matcherAvatar = (CircleImageView) rootView.findViewById(R.id.iv_stranger_avatar);
        matcherInfoView = (StrangerUserInfoView) rootView.findViewById(R.id.sv_matcher_info);
        strangerNextContainer = (RelativeLayout) rootView.findViewById(R.id.rl_stranger_next);
        openingNextContainer = (RelativeLayout) rootView.findViewById(R.id.rl_opening_next);
        openingNextButton = (AnimButton) rootView.findViewById(R.id.ab_opening_next_btn);

        connectTipsText = (TextView) rootView.findViewById(R.id.tv_connect_tips);
        emptyClickView = rootView.findViewById(R.id.stranger_voip_empty_clk);
        operationContainer = (RelativeLayout) rootView.findViewById(R.id.stranger_voip_operation_container);
        connectMainTipsText = (TextView) rootView.findViewById(R.id.tv_connect_main_tips);

        waveBg = (WaveBg) rootView.findViewById(R.id.wave_bg);

        rootView.findViewById(R.id.btn_stranger_voip_report).setOnClickListener(reportClickListener);
        microphoneButton.setOnClickEffectButtonListener(micToggleListener);

        addFriendButton.setOnClickListener(addFriendClickListener);
        emptyClickView.setOnClickListener(toggleVideoListener);
        nextButton.setOnClickListener(nextClickListener);
        openingNextButton.setOnClickListener(openingNextClickListener);
        titleLayout.setBackIcon(R.drawable.ic_stranger_out);
        userInfoView.setVisibility(View.GONE);
        matcherInfoView.showEmptyView();

        // Stacking from the end keeps the newest interaction messages at the bottom of the list.
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(true);
        interactionRecyclerView.setLayoutManager(layoutManager);
        interactionAdapter = new InteractionAdapter();
        interactionAdapter.setRetryListener(interactionItemListener);
        interactionRecyclerView.setAdapter(interactionAdapter);

        matchManager = new StrangerMatchLogic();

        // Both timers run their callbacks on the main looper, so timeout handling may touch views
        // directly.
        matchTimeoutTimer = new CountdownTimer(Looper.getMainLooper(), finishTimeoutCallback);
        payTimer = new CountdownTimer(Looper.getMainLooper(), payTimeoutCallback);

        EventPool.getInstance().addListener("NetworkStateChangeEvent", networkChangeListener);
        EventPool.getInstance().addListener("StrangeVoipReportEvent", reportEventListener);

    }

    /**
     * While the effects panel is open the bar buttons are disabled, the next button hidden and
     * taps on the empty area ignored; the layout is refreshed 300 ms later.
     */
    @Override
    public void resumeEffects() {
        super.resumeEffects();
        effectFragment.setButtonEnabled(false);
        filterFragment.setButtonEnabled(false);
        strangerNextContainer.setVisibility(View.GONE);
        emptyClickView.setClickable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVideoLayout();
            }
        }, 300);
    }

    /**
     * Reverses resumeEffects and also refreshes the layout 300 ms later.
     */
    @Override
    public void stopEffects() {
        super.stopEffects();
        effectFragment.setButtonEnabled(true);
        filterFragment.setButtonEnabled(true);
        strangerNextContainer.setVisibility(View.VISIBLE);
        emptyClickView.setClickable(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshVideoLayout();
            }
        }, 300);
    }

    @Override
    void setPeerId(long peerId) {
        cameraController.onUseEffect(peerId);
    }

    @Override
    void updateFilterList(FilterParams[] filterParams, int curpos) {
        cameraController.onFilterDataChanged(filterParams, curpos);
    }

    @Override
    void dispatchMessage(EffectInfo effectInfo) {
        cameraController.onMaterialSelected(effectInfo);
    }

    /**
     * The host activity must implement CameraController; any other activity fails at this cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        cameraController = (CameraController) activity;
    }

    /**
     * Pauses the wave animation and lets the screen sleep while another fragment covers this one.
     */
    @Override
    protected void onFragmentInvisible(FuFragment showFragment) {
        waveBg.setBreathingPaused(true);
        super.onFragmentInvisible(showFragment);
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Keeps the screen on, rebinds camera events and, when still transferring, restarts if setting
     * 127 (default 3) no longer equals the match type in use, for example after returning from the
     * pay screen.
     */
    @Override
    protected void onFragmentVisible() {
        waveBg.setBreathingPaused(false);
        super.onFragmentVisible();
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cameraController.setCameraListener(cameraCallback);
        int matchType = AppContext.getInstance().getAccount().getSettings().getInt(127, 3);
        if (matchState == transferringState && matchManager.getMatchType() != matchType) {
            restartMatch(true);
        }

    }

    @Override
    int getOperateContentLayoutId() {
        return R.layout.stranger_voip_video_layout;
    }

    /**
     * Disables the voip engine; a search still in progress is cancelled with its timeout and
     * resumed in onStart.
     */
    @Override
    public void onStop() {
        VoipLogic.getInstance().requestEngineDisable();
        super.onStop();
        if (matchState == transferringState) {
            matchTimeoutTimer.stop();
            matchManager.cancelMatch();
            matchManager.stopMatchTask();
        }

    }

    /**
     * Re-enables the engine and starts a fresh search if the screen was left mid-search.
     */
    @Override
    public void onStart() {
        super.onStart();
        VoipLogic.getInstance().requestEngineEnable();
        if (matchState == transferringState) {
            restartMatch(true);
        }
    }

    /**
     * Teardown order matters: a pending charge is settled first, listeners and delayed runnables
     * are removed before views go away, and the camera is returned to a default filter group with
     * no listener or no-face flag.
     */
    @Override
    public void onDestroyView() {
        if (payArmed && !matchManager.isCharged()) {
            if (matchManager.chargeMatch()) {
                Map<String, String> variables = new HashMap<>();
                variables.put("type", "看到3秒内主动切扣费");
                StatisticsManager.peekInstance().reportTo("stranger_voip_pay_type", variables);
            }
        }
        payTimer.stop();
        EventPool.getInstance().removeListener("NetworkStateChangeEvent", networkChangeListener);
        EventPool.getInstance().removeListener("StrangeVoipReportEvent", reportEventListener);
        if (waveBg != null) {
            waveBg.stop();
        }
        handler.removeCallbacks(hideNextRunnable);
        if (pendingVideoStart != null) {
            handler.removeCallbacks(pendingVideoStart);
        }
        super.onDestroyView();
        // The transferring case is already cancelled by onStop, so only the other states are
        // cancelled here.
        if (matchState != transferringState) {
            matchTimeoutTimer.stop();
            matchManager.cancelMatch();
            matchManager.stopMatchTask();
        }

        VoipLogic.getInstance().setInteractionReady(false);
        VoipLogic.getInstance().setStrangerMatchRoomId(null);
        if (videoLayout != null) {
            videoLayout.markReleased();
            videoLayout.destroy();
            videoLayout = null;
        }
        cameraController.onClearFilters();
        cameraController.onAddFilter(new DefaultFilterGroup());
        cameraController.setCameraListener(null);
        cameraController.onNoFaceChanged(false);
        if (matchManager != null) {
            matchManager.clearCallback();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isTransparent() {
        return false;
    }

    /**
     * Dispatches the four request codes: 1000 pay, 1001 report, 1002 error dialog and 1003
     * mobile-network dialog.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle resultBundle, Bundle modifiedBundle) {
        super.onFragmentResult(requestCode, resultCode, resultBundle, modifiedBundle);
        if (requestCode == 1000) { // 支付
            // Leaving the pay screen without RESULT_OK writes 3 into setting 127, and matching
            // restarts either way.
            if (resultCode != Activity.RESULT_OK) {
                AppContext.getInstance().getAccount().getSettings().setInt(127, 3);
            }
            restartMatch(true);
        } else if (requestCode == 1001) { // 举报
            if (resultCode == Activity.RESULT_OK && resultBundle != null) {
                reportImageName = modifiedBundle.getString("imgName", null);
                reportImageToken = modifiedBundle.getString("imgToken", null);

                String nickname = modifiedBundle.getString("nickname", "");
                if (!StringUtils.isEmpty(reportImageName)
                        && !StringUtils.isEmpty(reportImageToken)
                        && matchState == callingState) {
                    // A screenshot is armed only in the calling state and only with both an image
                    // name and token, which the upload later uses.
                    screenshotPending = true;
                }


                showTips("已举报" + nickname + ",工作人员会审核处理", 0x99000000, 3000, 0);
            }
        } else if (requestCode == 1002) { // 重连对话框
            finish();
        } else if (requestCode == 1003) { // 切换网络对话框
            String click;
            if (resultCode == Activity.RESULT_OK) {
                // Confirming clears matchEnabled so restartMatch skips the mobile-network question
                // for later restarts; cancelling closes the screen.
                StrangerMatchLogic.matchEnabled = false;
                click = "ok";
                matchTimeoutTimer.start(40 * 1000);
                matchManager.startMatch(matchCallbackImpl);
            } else {
                click = "cancel";
                finish();
            }

            Map<String, String> variables = new HashMap<>();
            variables.put("click", click);
            StatisticsManager.peekInstance().reportTo("stranger_voip_networktips_click", variables);
        }
    }

    /**
     * The one way back to searching; isDueToNext is true when the user chose next, which allows an
     * early charge and the fresh-transfer text.
     */
    void restartMatch(boolean isDueToNext) {
        // Charging is done before payArmed is cleared below, so leaving a paid match within 3 s
        // still charges it.
        if (isDueToNext && payArmed && !matchManager.isCharged()) {
            if (matchManager.chargeMatch()) {
                Map<String, String> variables = new HashMap<>();
                variables.put("type", "看到3秒内主动切扣费");
                StatisticsManager.peekInstance().reportTo("stranger_voip_pay_type", variables);
            }
        }
        payTimer.stop();
        payArmed = false;
        inCall = false;
        bottomVideoHidden = false;
        // Dropping the recorder reference makes frameCallback and cameraCallback inert until the
        // next call is ready.
        videoRenderer = null;
        micOn = true;
        isFreshTransfer = isDueToNext;
        microphoneButton.setSelected(micOn);
        if (videoLayout != null) {
            videoLayout.markReleased();
            videoLayout.destroy();
            videoLayout = null;
        }
        cameraController.onAddFilter(new DefaultFilterGroup());
        cameraController.onNoFaceChanged(false);

        resetMatchUi();

        // On network state 1, while matchEnabled is set, the user is asked through request 1003
        // before searching; otherwise the search starts now with its 40 s timeout.
        if (StrangerMatchLogic.matchEnabled && NetworkUtils.getNetworkState(AppContext.getInstance().getContext()) == 1) {
            AlertDialogParams alertDialogParams = new AlertDialogParams();
            alertDialogParams.setPositiveText(getResources().getString(R.string.str_ok));
            alertDialogParams.setNegativeText(getResources().getString(R.string.str_cancel));
            alertDialogParams.setContent("在移动网络环境下会影响视频聊天的质量，并产生手机流量，是否继续传送?");
            startFragmentForResult(1003, alertDialogParams.toProvider());
        } else {
            matchTimeoutTimer.start(40 * 1000);
            matchManager.startMatch(matchCallbackImpl);
        }

    }

    /**
     * Returns views and state to transferring; new maps drop every window layout and overlay of
     * the previous call, and any pending video start is cancelled so it cannot start a call that
     * has ended.
     */
    void resetMatchUi() {
        setBarsState(View.INVISIBLE);
        effectFragment.hideNewTip();
        filterFragment.hideTip();
        cancelPendingVideoStart();

        matchState = transferringState;
        videoViewInfos = new ConcurrentHashMap<>();
        videoViews = new HashMap<>();
        if (floatViewContainer != null) {
            floatViewContainer.removeAllViews();
        }
        if (isFreshTransfer) {
            connectMainTipsText.setText("传送中...");
        } else {
            connectMainTipsText.setText("萌友已离开\n重新传送中...");
        }
        matcherAvatar.setImageResource(R.drawable.ic_stranger_voip_nobody);

        callingContainer.setVisibility(View.GONE);
        floatViewContainer.setVisibility(View.INVISIBLE);
        matchingContainer.setVisibility(View.VISIBLE);
        openingContainer.animate().cancel();
        transferringContainer.animate().cancel();
        transferringContainer.setAlpha(1);
        openingContainer.setAlpha(0);
        titleLayout.setVisibility(View.VISIBLE);
        waveBg.startBreathing();
    }

    /**
     * Moves to the opening state, fades the transferring block out and slides the opening block
     * in, fills in the matched user and reports how long the search took.
     */
    void showMatchedUser(final MatchedUser user) {
        if (isContentDestroyed()) {
            return;
        }
        matchTimeoutTimer.stop();
        matchState = openingState;
        final int offsetY = CommonUtils.dpToPx(50);
        transferringContainer.animate().setDuration(300)
                .alpha(0).translationY(offsetY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A restart during the 300 ms fade leaves the state other than opening, so
                        // the opening block is then not shown.
                        if (isContentDestroyed() || matchState != openingState) {
                            return;
                        }
                        // restore
                        transferringContainer.setTranslationY(0);
                        openingContainer.setTranslationY(offsetY);
                        openingContainer.animate().setDuration(300).alpha(1)
                                .translationY(0)
                                .start();
                        showNextButtonTemporarily();
                        waveBg.startLoading();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();

        if (user != null) {
            matcherNameText.setText(user.name);
            // Sex 1 picks the male icon and avatar; any other value gets the female ones until the
            // real avatar loads.
            matcherSexIcon.setImageResource(user.sex == 1 ? R.drawable.ic_user_info_male : R.drawable.ic_user_info_female);
            matcherAvatar.setImageResource(user.sex == 1 ? R.drawable.chat_avatar_male : R.drawable.chat_avatar_female);
            if (!StringUtils.isEmpty(user.avatarUrl)) {
                ImageLoader.BitmapListener listener = new ImageLoader.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(final String url, final Bitmap bitmap) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The URL check drops a bitmap that arrives for another user after
                                // the match changed; a loaded avatar fades from 0.2 to full alpha
                                // over 1 s.
                                if (bitmap != null && !StringUtils.isEmpty(user.avatarUrl) && user.avatarUrl.equals(url)) {
                                    matcherAvatar.setAlpha(0.2f);
                                    matcherAvatar.setImageBitmap(bitmap);
                                    matcherAvatar.animate()
                                            .alpha(1).setDuration(1000)
                                            .start();
                                }
                            }
                        });
                    }
                };
                ImageDownloader.getInstance().loadBitmap(user.avatarUrl, ImageOptions.getDefault(), listener);
            }

            addFriendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_button_style_green));
            addFriendIcon.setImageResource(R.drawable.stranger_voip_add);
            addFriendText.setText("加" + (user.sex == 1 ? "他" : "她"));
            addFriendText.setTextColor(getResources().getColor(R.color.white));

            matcherInfoView.setName(user.name);
            matcherInfoView.setSex(user.sex);
            matcherInfoView.setAvatar(user.avatarUrl);

        }

        // Whole seconds since onBegin, truncated; 12,500 ms reports "12".
        long seconds = (System.currentTimeMillis() - matchStartTime) / 1000;
        Map<String, String> variables = new HashMap<>();
        variables.put("time", String.valueOf(seconds));
        StatisticsManager.peekInstance().reportTo("stranger_voip_match_waiting_time", variables);

    }

    /**
     * Called with View.INVISIBLE on reset and 0 (View.VISIBLE) when video is ready; each fragment
     * refreshes its tip after the change.
     */
    private void setBarsState(int state) {
        if (effectFragment != null){
            effectFragment.setButtonVisibility(state);
            effectFragment.refreshNewTip();
        }
        if (filterFragment != null) {
            filterFragment.setButtonsVisibility(state);
            filterFragment.updateTipVisibility();
        }
    }

    /**
     * A value of 0 shows the purchase dialog, stops the search timeout and parks in the purchase
     * state; 1 closes the screen; other values change nothing.
     */
    void handleMatchStatus(int selected) {
        if (isContentDestroyed()) {
            return;
        }
        if (selected == 0) {
            ConfirmDialog confirmDialog = new ConfirmDialog(getContext());
            confirmDialog.setConfirmText("购买");
            confirmDialog.setCancelText("暂不筛选");
            confirmDialog.setContent("当前萌豆不足,需要购买萌豆才能继续使用筛选哟");
            confirmDialog.setCancelListener(buyClickListener);
            confirmDialog.setConfirmListener(cancelBuyClickListener);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
            matchTimeoutTimer.stop();
            matchState = purchaseState;
        } else if (selected == 1) {
            finish();
        }
    }

    /**
     * Enters the calling state and, if absent, adds a full-size SELF overlay and layout sized to
     * the root view; running refreshVideoRunnable then adds the peers and may make the newest peer
     * the big picture.
     */
    void startCalling() {
        callStartTime = CommonUtils.currentTimeMillis();
        matchState = callingState;
        if (!videoViewInfos.containsKey(SELF)) {
            DetectTipLayout textureView = new DetectTipLayout(videoRootView.getContext());
            textureView.setTag(SELF);
            textureView.addDetectTipView();
            textureView.resizeDetectTip(true);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    videoRootView.getWidth(), videoRootView.getHeight());
            floatViewContainer.addView(textureView, lp);

            UserLayout userLayout = new UserLayout();
            userLayout.width = videoRootView.getWidth();
            userLayout.height = videoRootView.getHeight();
            videoViewInfos.put(SELF, userLayout);
            videoViews.put(SELF, textureView);
        }


        refreshVideoRunnable.run();
        StatisticsManager.peekInstance().reportTo("stranger_voip_calling_success");
    }

    /**
     * After the 3 s wait, a ready session wires the camera into the recorder and shows the call
     * UI; a not-ready one restarts as if the user chose next.
     */
    void onVideoReady(boolean isReady) {
        if (isReady) {
            videoRenderer = RecorderHolder.getRecorder();
            inCall = true;
            cameraController.onAddEffect(frameCallback);
            refreshVideoRunnable.run();
            cameraController.onNoFaceChanged(true);
            callingContainer.setVisibility(View.VISIBLE);
            setBarsState(0);
            floatViewContainer.setVisibility(View.VISIBLE);
            operationContainer.setVisibility(View.VISIBLE);
            matchingContainer.setVisibility(View.GONE);
            // The stranger is seen: a match of a chosen sex is charged in 3 s, or on leaving sooner.
            payArmed = matchManager.getMatchType() != 3;
            payTimer.start(3000);
        } else {
            restartMatch(true);
        }
    }

    void updateCallTime(long ms) {
        cameraController.setCallDuration(ms);
    }

    /**
     * Follow-up work runs only when updateItemStatus appends the message.
     */
    void appendInteractionMsg(final VoipCallInfo callInfo) {
        // Scrolling to the item count keeps the newest message at the end in view.
        if (interactionAdapter.updateItemStatus(callInfo)) {
            layoutManager.scrollToPosition(interactionAdapter.getItemCount());
        }
    }

    /**
     * Shows the interrupted status, then 2 s later restores both panels and restarts as a
     * non-fresh transfer, unless the content was destroyed meanwhile.
     */
    void showMeetingInterrupted() {
        statusContainer.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        videoStatusText.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(R.string.str_video_meeting_interrupt));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isContentDestroyed()) {
                    return;
                }
                showEffectPanel();
                showFilterPanel();
                restartMatch(false);
            }
        }, 2000);
    }

    void onOpeningSkipped() {
        restartMatch(false);
        StatisticsManager.peekInstance().reportTo("stranger_voip_opening_skiped");
    }

    void resetMatch() {
        showEffectPanel();
        showFilterPanel();
        restartMatch(false);
    }

    /**
     * Only the SELF entry is touched; its overlay must exist in videoViews, which startCalling
     * ensures by adding both entries together.
     */
    void setSelfDetectTip(boolean show) {
        for (Map.Entry<String, UserLayout> entry : videoViewInfos.entrySet()) {
            if (entry.getKey().equals(SELF)) {
                DetectTipLayout layout = videoViews.get(entry.getKey());
                layout.setDetectTipVisible(show);
            }
        }
    }

    /**
     * Error -10000 closes with result 20002; 2021 shows the server's own message and any other
     * code a generic network message, and that dialog's result (1002) always closes the screen.
     */
    void showMatchError(int errcode, String errmsg) {
        if (isContentDestroyed()) {
            return;
        }
        matchTimeoutTimer.stop();
        if (errcode == -10000) {
            setResult(20002);
            finish();
        } else {
            String msg = errcode == 2021 ? errmsg : "当前网络可能未连接，请连接Wi-Fi后重新传送";
            AlertDialogParams alertDialogParams = new AlertDialogParams();
            alertDialogParams.setPositiveText(getResources().getString(R.string.str_ok));
            alertDialogParams.setContent(msg);
            startFragmentForResult(1002, alertDialogParams.toProvider());
        }
    }


    @Override
    public void onBarVisibilityChanged(boolean isVisible) {
        super.onBarVisibilityChanged(isVisible);
        refreshVideoLayout();
    }

    /**
     * Does nothing without a VoipFilter; otherwise it computes positions, lays out the overlays to
     * match and hands the same map and selection to the filter that draws the video.
     */
    void refreshVideoLayout() {
        if (videoLayout != null) {
            calcVideoPositions();
            applyVideoViewLayouts();
            videoLayout.updateLayouts(videoRootView.getWidth(),
                    videoRootView.getHeight(),
                    videoViewInfos, selectedUid);
        }
    }

    /**
     * The big picture is drawn by VoipFilter, so its overlay is made full size, hidden and
     * unclickable; each small window gets a clickable overlay 7 dp larger on every side than its
     * drawn area, created on first use.
     */
    void applyVideoViewLayouts() {
        for (Map.Entry<String, UserLayout> entry : videoViewInfos.entrySet()) {
            if (entry.getKey().equals(selectedUid)) {
                DetectTipLayout textureView = videoViews.get(entry.getKey());
                if (textureView != null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoRootView.getWidth(),
                            videoRootView.getHeight());
                    textureView.setLayoutParams(lp);
                    textureView.setOnClickListener(null);
                    textureView.setShadowVisible(false);
                    textureView.setVisibility(View.GONE);
                }
                continue;
            }
            UserLayout info = entry.getValue();
            int margin = CommonUtils.dpToPx(7);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
            lp.width = info.drawWidth + margin * 2;
            lp.height = info.drawHeight + margin * 2;
            lp.leftMargin = info.x - margin;
            lp.topMargin = info.y - margin;

            DetectTipLayout textureView = videoViews.get(entry.getKey());
            if (textureView == null) {
                textureView = new DetectTipLayout(getActivity());
                textureView.setTag(entry.getKey());
                videoViews.put(entry.getKey(), textureView);
                floatViewContainer.addView(textureView, lp);
            } else {
                textureView.setLayoutParams(lp);
            }

            textureView.setVisibility(View.VISIBLE);
            textureView.setOnClickListener(switchVideoClickListener);
            textureView.setShadowVisible(true);
            // The SELF overlay gets its small-size detect tip once it becomes a small window.
            if (entry.getKey().equals(SELF)) {
                textureView.resizeDetectTip(false);
                textureView.addDetectTipView();
            }

            // 互动消息放在小窗口上方
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) interactionMsgContainer
                    .getLayoutParams();
            // Keeps the message list 9 dp above the small window: with a 1920 px root, a window
            // top of 1155 and 3 px per dp the bottom margin is 792 px.
            params.bottomMargin = videoRootView.getHeight() - info.y
                    + CommonUtils.dpToPx(9);
            interactionMsgContainer.setLayoutParams(params);
        }
    }

    /**
     * The selected uid fills the root view; every other window is 30% of the root width, placed 15
     * dp from the left above a bottom gap.
     */
    void calcVideoPositions() {
        for (Map.Entry<String, UserLayout> entry : videoViewInfos.entrySet()) {
            final UserLayout layout = entry.getValue();
            if (entry.getKey().equals(selectedUid)) {
                layout.drawWidth = videoRootView.getWidth();
                layout.drawHeight = videoRootView.getHeight();
                layout.y = 0;
                layout.x = 0;
            } else {
                // A nonzero value from getCurrentId replaces the gap with itself plus 15 dp.
                int bottomOffset = getCurrentId();
                int basicVideoTop;
                if (bottomVideoHidden) {
                    basicVideoTop = CommonUtils.dpToPx(13);
                } else {
                    basicVideoTop = CommonUtils.dpToPx(63);
                }
                int basicEdge = CommonUtils.dpToPx(15);
                layout.drawWidth = (int) (videoRootView.getWidth() * 0.3f);
                // For 90 and 270 degree rotations width and height swap in the aspect ratio;
                // multiplying before dividing keeps precision, and the divisor must not be zero. A
                // 720 x 1280 normal peer in a 1080 px root gives 324 x 576.
                if (Rotation.ROTATION_270 == layout.rotation
                        || Rotation.ROTATION_90 == layout.rotation) {
                    layout.drawHeight = layout.drawWidth * layout.width / layout.height;
                } else {
                    layout.drawHeight = layout.drawWidth * layout.height / layout.width;
                }
                layout.x = basicEdge;
                if (bottomOffset != 0) {
                    basicVideoTop = bottomOffset + basicEdge;
                }
                // With a 1920 px root, the 63 dp gap at 3 px per dp (189 px) and a 576 px window,
                // the top is 1155 px.
                layout.y = videoRootView.getHeight()
                        - basicVideoTop - layout.drawHeight;
                if (layout.y + layout.drawHeight + basicVideoTop > videoRootView.getHeight()) {
                    layout.y = videoRootView.getHeight()
                            - basicVideoTop - layout.drawHeight;
                }


            }

            Logger.i("StrangerVoipVideoFragment", "calcVideoViewPosAndSize vw: %d, vh: %d, px: %d, py: %d",
                    layout.drawWidth,
                    layout.drawHeight,
                    layout.x,
                    layout.y);
        }
    }

    @Override
    void setEffectLevel(int level, int colorLevel) {
        if (cameraController != null) {
            cameraController.onDistortionSize(level, colorLevel);
        }
    }

    /**
     * Only a true result changes the button, to the gray sent look; false leaves it unchanged.
     */
    void updateAddFriendState(boolean added) {
        if (added) {
            addFriendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_button_style_gray));
            addFriendIcon.setImageResource(R.drawable.stranger_voip_added);
            addFriendText.setText("已发送请求");
            addFriendText.setTextColor(getResources().getColor(R.color.app_btn_green_normal));
        }
    }

    /**
     * Turns the RGBA buffer into a bitmap, flips it vertically because GL rows start at the
     * bottom, compresses it as JPEG with 1024 * 100 bytes as the size bound and returns the
     * written file's path, or null without a file.
     */
    String saveScreenshot(ByteBuffer buffer, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer.array()));
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);

        float scale = 1.0f;

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) (width * scale), (int) (height * scale), matrix, false);

        byte[] bytes = BitmapUtil.compressToBytesInRange(bitmap, Bitmap.CompressFormat.JPEG, 1024 * 100, 0);
        File file = FileUtil.createUniquePngFile(PathConfig.downloadPath);
        BitmapUtil.writeBytesToFile(bytes, file);
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Saves the frame on the io scheduler and uploads it with the report name and token on the
     * computation scheduler; the local file is deleted on each upload outcome.
     */
    void uploadScreenshot(final ByteBuffer buffer, final int width, final int height) {
        io.reactivex.Observable.just(true)
                .map(new io.reactivex.functions.Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return saveShot((Boolean) o);
                    }

                    public String saveShot(Boolean aBoolean) {
                        return saveScreenshot(buffer, width, height);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        uploadReport((String) o);
                    }

                    public void uploadReport(final String path) {
                        if (StringUtils.isEmpty(path)) {
                            Logger.i("StrangerVoipVideoFragment", "screen shot failed");
                            return;
                        }
                        UploadListener listener = new UploadListener() {
                            @Override
                            public void onUploadSuccess(String s) {
                                Logger.i("StrangerVoipVideoFragment", "upload report image success");
                                FileUtil.deleteFile(new File(path));
                            }

                            @Override
                            public void onUploadProgress(String s) {
                                Logger.i("StrangerVoipVideoFragment", "upload report image fail token overdue");
                                FileUtil.deleteFile(new File(path));
                            }

                            @Override
                            public void onUploadFailure(String s) {
                                Logger.i("StrangerVoipVideoFragment", "upload report image fail");
                                FileUtil.deleteFile(new File(path));
                            }
                        };
                        UploadManager.getInstance().upload(
                                0,
                                path,
                                reportImageName,
                                reportImageToken,
                                null,
                                listener,
                                null);
                    }
                });
    }

    /**
     * Clears any earlier hide and animation so repeated calls restart the 2000 ms window from now.
     */
    void showNextButtonTemporarily() {
        handler.removeCallbacks(hideNextRunnable);
        openingNextContainer.clearAnimation();
        openingNextContainer.setVisibility(View.VISIBLE);
        handler.postDelayed(hideNextRunnable, 2000);
    }

    /**
     * Only the most recent PendingVideoStartRunnable is removed, which suffices because setMuted
     * replaces the field each time.
     */
    void cancelPendingVideoStart() {
        if (pendingVideoStart != null)
            handler.removeCallbacks(pendingVideoStart);
    }

    /**
     * Skipped while either panel is open; otherwise both buttons are 38 dp squares 13 dp from the
     * bottom, the effect button 14 dp from the left and the filter button right of btn_switch_face
     * with 73 dp (21 + 14 + 38) left margin.
     */
    @Override
    protected void layoutPanelsCorner() {
        if (effectFragment.isEffectPanelOpen() || filterFragment.isFilterBarShown()) {
            return;
        }

        RelativeLayout.LayoutParams effectParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(38),
                CommonUtils.dpToPx(38));
        effectParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        effectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        effectParams.bottomMargin = CommonUtils.dpToPx(13);
        effectParams.leftMargin = CommonUtils.dpToPx(14);
        effectContainer.setLayoutParams(effectParams);

        RelativeLayout.LayoutParams filterParams = new RelativeLayout.LayoutParams(CommonUtils.dpToPx(38),
                CommonUtils.dpToPx(38));
        filterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        filterParams.addRule(RelativeLayout.RIGHT_OF, R.id.btn_switch_face);
        filterParams.bottomMargin = CommonUtils.dpToPx(13);
        filterParams.leftMargin = CommonUtils.dpToPx(21) + CommonUtils.dpToPx(14) + CommonUtils.dpToPx(38);
        filterContainer.setLayoutParams(filterParams);
    }

}
