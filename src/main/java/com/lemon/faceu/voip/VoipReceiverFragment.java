/*
 * Drives the receiving side of a video call screen. On creation it inflates the accept, hang-up
 * and message controls into the camera view, shows the caller's display name taken from the first
 * member id, and sets callState to 0. updateStatusVisibility maps callState to one layout; the
 * request layout schedules timeoutTask to stop the call after 60 seconds, and accepting removes
 * that task. Accepting needs the camera to be ready and, on network state 1, a confirming dialog;
 * both accept paths set callState to 2 and request the call. Hanging up, a peer message, the
 * timeout or a confirmed leave-message prompt each end the screen, and onDestroyView clears every
 * pending handler task.
 */
package com.lemon.faceu.voip;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public class VoipReceiverFragment extends VoipVideoFragment {
    EffectsButton acceptButton;
    EffectsButton cancelButton;
    /**
     * Set by onCameraReady; accepting is refused with a tip until it is true.
     */
    boolean cameraReady = false;

    /**
     * Hang-up stops the call, closes the host activity, then reports the click.
     */
    EffectsButton.EffectsButtonListener cancelListener = new EffectsButton.EffectsButtonListener() {
        public void onEffectFinished() {
            VoipLogic.getInstance().requestStopVoip();
            VoipReceiverFragment.this.getHostActivity().finish();
            StatisticsManager.peekInstance().reportTo("voip_receiver_wp_clk_hangup");
        }
    };
    EffectsButton.EffectsButtonListener acceptListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            // Accepting before the camera starts only shows a 3-second tip and leaves the call
            // ringing.
            if (!cameraReady) {
                showTips("摄像头未启动!", 0x99000000, 3000, 0);
                return;
            }

            // Network state 1 goes through showDataUsageDialog, whose confirm button repeats the
            // accept steps below.
            if (NetworkUtils.getNetworkState(AppContext.getInstance().getContext()) == 1) {
                showDataUsageDialog();
            } else {
                // The timeout is removed first so it cannot hang up an accepted call; callState
                // must be 2 before updateStatusVisibility so the accepted layout is chosen.
                handler.removeCallbacks(timeoutTask);
                callState = 2;

                VoipLogic.getInstance().requestCallMessage();
                updateStatusVisibility();
                StatisticsManager.peekInstance().reportTo("voip_receiver_wp_clk_accept");
            }
        }
    };
    RelativeLayout messageLayout;
    RelativeLayout buttonLayout;

    View.OnClickListener messageListener = new View.OnClickListener() {
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            showLeaveMessageDialog();
            StatisticsManager.peekInstance().reportTo("voip_receiver_wp_clk_msg");
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    /**
     * Posted by showRequestState with a 60000 ms delay; stops the call when nobody answers in
     * time.
     */
    Runnable timeoutTask = new Runnable() {
        public void run() {
            VoipLogic.getInstance().requestStopVoip();
            VoipReceiverFragment.this.finish();
        }
    };
    /**
     * Member ids from VoipLogic; the first is the caller, used for the name label and for the chat
     * opened after a left message.
     */
    ArrayList<String> talkerIds;
    String talkerName;

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        super.onContentCreated(rootView, savedInstanceState);
        this.isSender = false;
        RelativeLayout extraContent = (RelativeLayout) this.cameraRootView.findViewById(R.id.rl_extra_content);
        LayoutInflater.from(this.getHostActivity()).inflate(R.layout.voip_video_receiver_extra_content, extraContent, true);
        this.statusContainer = (RelativeLayout) extraContent.findViewById(R.id.rl_shadow_background);
        this.cancelButton = ((EffectsButton) extraContent.findViewById(R.id.btn_receiver_extra_content_cancel));
        this.acceptButton = ((EffectsButton) extraContent.findViewById(R.id.btn_receiver_extra_content_accept));
        this.messageLayout = ((RelativeLayout) extraContent.findViewById(R.id.rl_receiver_extra_content_message));
        this.buttonLayout = ((RelativeLayout) extraContent.findViewById(R.id.rl_voip_video_receiver_btn_content));
        this.acceptButton.setOnClickEffectButtonListener(this.acceptListener);
        this.cancelButton.setOnClickEffectButtonListener(this.cancelListener);
        this.messageLayout.setOnClickListener(this.messageListener);
        this.talkerIds = VoipLogic.getInstance().getMemberIds();
        // With no member ids the name label keeps whatever text the layout gave it.
        if ((this.talkerIds != null) && (this.talkerIds.size() > 0)) {
            String talkerId = this.talkerIds.get(0);
            this.talkerName = AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId).getDisplayName();
            this.nameTextView.setText(this.talkerName);
        }
        // Starting in the request state means onStart's updateStatusVisibility shows the answer
        // buttons and starts the timeout.
        this.callState = 0;
    }

    /**
     * Asks before answering on mobile data: confirm repeats the accept steps and cancel repeats
     * the hang-up steps, each dismissing the dialog afterwards.
     */
    void showDataUsageDialog(){
        ConfirmDialog dialog;

        dialog = new ConfirmDialog(getContext());
        dialog.setConfirmText("接听");
        dialog.setCancelText("挂断");
        dialog.setConfirmListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {

                handler.removeCallbacks(timeoutTask);
                callState = 2;

                VoipLogic.getInstance().requestCallMessage();
                updateStatusVisibility();
                StatisticsManager.peekInstance().reportTo("voip_receiver_wp_clk_accept");
                dialogInterface.dismiss();
            }
        });

        dialog.setCancelListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                VoipLogic.getInstance().requestStopVoip();
                VoipReceiverFragment.this.getHostActivity().finish();
                StatisticsManager.peekInstance().reportTo("voip_receiver_wp_clk_hangup");
                dialogInterface.dismiss();
            }
        });

        dialog.setContent("移动数据网络下接听视频通话会消耗流量");
        dialog.show();
        // Window attributes are changed after show() so the dialog spans the full width.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);

    }
    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the layout whenever the fragment starts; in the request state each call posts
        // timeoutTask again, and removeCallbacks on accept drops every pending copy.
        this.updateStatusVisibility();
    }

    @Override
    public void onPeerMessage(String peerId, String message) {
        super.onPeerMessage(peerId, message);
        // Finishing is deferred through the handler instead of running inside the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                getHostActivity().finish();
            }
        });
    }

    @Override
    protected void onCameraReady() {
        super.onCameraReady();
        cameraReady = true;
    }

    @Override
    public void updateStatusVisibility() {
        super.updateStatusVisibility();
        switch (callState) {
            case 0:
                showRequestState();
                break;
            case 2:
                showAcceptedState();
                break;
            case 3:
                showReconnectState();
                break;
            case 4:
                showMeetingFinished();
                break;
            case 5:
                showWeakNetwork();
                break;
            case 6:
                showInterrupted();
                break;
            case 7:
                showConnectError();
                break;
            default:
                break;
        }
    }

    void showRequestState() {
        // Answer buttons stay hidden while the call view is paused.
        buttonLayout.setVisibility(paused ? View.GONE : View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.VISIBLE);
        acceptTextView.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.GONE);
        acceptTextView.setText(AppContext.getInstance().getContext().getResources()
                .getString(R.string.str_req_video_meeting));
        setBarsVisible(true, false);
        layoutButtonsLarge();
        // Arms the 60-second unanswered-call timeout.
        handler.postDelayed(timeoutTask, 60000);
    }

    void showAcceptedState() {
        buttonLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);
        setBarsVisible(true, false);
        layoutButtonsSmall();
    }

    void showReconnectState() {
        // Cancels a finish posted by showInterrupted, so a reconnect does not close the screen 3
        // seconds later.
        handler.removeCallbacks(finishActivityTask);
        buttonLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);
        setBarsVisible(true, false);
        layoutButtonsSmall();
    }

    void showMeetingFinished() {
        buttonLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources()
                .getString(R.string.str_video_meeting_finish));
        setBarsVisible(true, false);
    }

    void showWeakNetwork() {
        buttonLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        nameTextView.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources()
                .getString(R.string.str_video_meeting_weak_network));
        setBarsVisible(true, false);
    }

    void showInterrupted() {
        buttonLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources()
                .getString(R.string.str_video_meeting_interrupt));
        setBarsVisible(true, false);
        // Closes the screen after 3 seconds unless showReconnectState removes finishActivityTask
        // first.
        handler.postDelayed(finishActivityTask, 3000);
    }

    void showConnectError() {
        buttonLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources()
                .getString(R.string.str_video_meeting_connect_error));
        setBarsVisible(true, false);
        // An anonymous task cannot be removed by showReconnectState, so this close always runs
        // unless onDestroyView clears the handler first.
        handler.postDelayed(new Runnable() {
            public void run() {
                VoipReceiverFragment.this.getHostActivity().finish();
            }
        }, 3000);
    }

    /**
     * Opens a confirm prompt under request code 1001; onFragmentResult acts only on its positive
     * answer.
     */
    void showLeaveMessageDialog() {
        AlertDialogParams params = new AlertDialogParams();
        params.setContent(AppContext.getInstance().getContext()
                .getResources().getString(R.string.str_leave_a_message_tip));
        params.setNegativeText(this.getString(R.string.str_cancel));
        params.setPositiveText(this.getString(R.string.str_ok));
        startFragmentForResult(1001, params);
    }

    @Override
    public void onFragmentResult(int code, int resultCode, Bundle params, Bundle result) {
        // Only a positive answer to request 1001 ends the call and opens the chat with the first
        // member id, with a default message filled in.
        if (code == 1001 && resultCode == Activity.RESULT_OK) {
            VoipLogic.getInstance().requestStopVoip();
            getHostActivity().finish();
            Intent intent = new Intent(this.getHostActivity(), ChattingUI.class);
            // CLEAR_TOP brings an existing chat screen in the task to the front, closing the
            // activities above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("default_send_content", "\u73b0\u5728\u4e0d\u65b9\u4fbf\u89c6\u9891");
            intent.putExtra("talkerId", this.talkerIds.get(0));
            this.startActivity(intent);
        }
        super.onFragmentResult(code, resultCode, params, result);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending runnable and message, including timeoutTask and the
        // finish tasks, so none runs after the view is gone.
        handler.removeCallbacksAndMessages(null);
    }
}
