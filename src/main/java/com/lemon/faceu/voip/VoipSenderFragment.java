/*
 * Caller-side call screen built on VoipVideoFragment. When content is created it inflates
 * sender-only cancel, recall and message buttons, sets callState to 0 and shows the name of the
 * first member id that VoipLogic returns. updateStatusVisibility maps callState 0–7 to one show
 * method, and each one toggles the shared views inherited from the base class (name, accept text,
 * status text, loading progress, bars). Recall publishes a new VoipStartEvent for
 * VoipStartReceiver to handle. Cancel and message stop the call through VoipLogic and finish the
 * activity. onCallFailed stores the reason that showRejected uses to choose its text and
 * statistics event.
 */
package com.lemon.faceu.voip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * to see what the state is in {@link VoipVideoFragment}
 */

public class VoipSenderFragment extends VoipVideoFragment {
    EffectsButton cancelButton;
    /**
     * Read only by showWaitingForAccept, where true hides the cancel button while waiting.
     */
    boolean hideCancelButton;
    EffectsButton recallButton;
    EffectsButton messageButton;

    /**
     * Member ids from VoipLogic. Index 0 supplies the shown name and the chat target, and the
     * whole list is reused as the names of a recall event.
     */
    ArrayList<String> friendIds;
    /**
     * Reset on content creation and on each recall, so the waiting time that onMemberJoin reports
     * counts from the latest dial.
     */
    long callStartTime;

    String displayName;

    EffectsButton.EffectsButtonListener cancelListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            onCancelClicked();
        }
    };

    /**
     * Mode 2 with callType 3 makes VoipStartReceiver report "from_recall", then either show a
     * network dialog or start the call through VoipLogic.
     */
    EffectsButton.EffectsButtonListener recallListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            layoutButtonsLarge();
            VoipStartEvent e = new VoipStartEvent();
            e.mode = 2;
            e.names = friendIds;
            // started from the recall page
            e.callType = 3;
            EventPool.getInstance().publish(e);

            StatisticsManager.getInstance().reportTo("voip_recall_page_clk_recall");
            callStartTime = System.currentTimeMillis();
        }
    };

    EffectsButton.EffectsButtonListener messageListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            openChattingPage();
            StatisticsManager.getInstance().reportTo("voip_recall_page_clk_msg");
        }
    };

    /**
     * Set by onCallFailed. showRejected maps 0 to refused, 1 to busy, 2 to an old receiver version
     * and 3 to no answer in time; any other value leaves the previous text and reports nothing.
     */
    int rejectReason;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        super.onContentCreated(rootView, savedInstanceState);
        isSender = true;
        // State 0 is the waiting-for-accept screen, which updateStatusVisibility shows.
        callState = 0;
        callStartTime = System.currentTimeMillis();

        RelativeLayout extraContent = (RelativeLayout) cameraRootView.findViewById(R.id.rl_extra_content);
        LayoutInflater.from(getActivity()).inflate(R.layout.voip_video_sender_extra_content, extraContent, true);
        statusContainer = (RelativeLayout) extraContent.findViewById(R.id.rl_shadow_background);
        cancelButton = (EffectsButton) extraContent.findViewById(R.id.btn_sender_extra_content_cancel);
        recallButton = (EffectsButton) extraContent.findViewById(R.id.btn_sender_extra_content_recall);
        messageButton = (EffectsButton) extraContent.findViewById(R.id.btn_sender_extra_content_message);

        cancelButton.setOnClickEffectButtonListener(cancelListener);
        recallButton.setOnClickEffectButtonListener(recallListener);
        messageButton.setOnClickEffectButtonListener(messageListener);

        friendIds = VoipLogic.getInstance().getMemberIds();
        // Without at least one member the name view keeps its layout text.
        if (friendIds != null && friendIds.size() > 0) {
            String targetId = friendIds.get(0);
            displayName = AppContext.getInstance().getAccount().getContactStorage().getContact(targetId).getDisplayName();
            nameTextView.setText(displayName);
        }
    }

    /**
     * Reports only two cases: cancel while waiting (state 0), or cancel on the rejected screen,
     * which is the only state where the recall button is visible. Other states stop silently.
     */
    void onCancelClicked() {
        VoipLogic.getInstance().requestStop();
        getActivity().finish();
        if (callState == 0) {
            StatisticsManager.getInstance().reportTo("voip_sender_wp_click_cancel");
        } else if (recallButton.getVisibility() == View.VISIBLE) {
            StatisticsManager.getInstance().reportTo("voip_recall_page_clk_cancel");
        }
    }

    @Override
    public void updateStatusVisibility() {
        super.updateStatusVisibility();
        // 0 waiting, 1 rejected, 2 connecting, 3 ended, 4 finished, 5 weak network, 6 interrupted,
        // 7 connect error; other values change nothing here.
        switch (callState) {
            case 0:
                showWaitingForAccept();
                break;
            case 1:
                showRejected();
                break;
            case 2:
                showConnecting();
                break;
            case 3:
                showCallEnded();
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

    /**
     * Closes the activity after 3 s through an anonymous Runnable. showCallEnded cannot cancel it;
     * only onDestroyView's removeCallbacksAndMessages drops it.
     */
    void showConnectError() {
        hideExtraButtons();
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_video_meeting_connect_error));

        setBarsVisible(true, false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        }, 3000);
    }

    /**
     * The only state that lays the buttons out large, matching what the recall listener does
     * before redialing.
     */
    void showWaitingForAccept() {
        cancelButton.setVisibility((hideCancelButton ? View.GONE : View.VISIBLE));
        recallButton.setVisibility(View.GONE);
        messageButton.setVisibility(View.GONE);

        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.VISIBLE);
        acceptTextView.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.GONE);
        acceptTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_waiting_for_accept));

        setBarsVisible(true, false);
        layoutButtonsLarge();
    }

    /**
     * Clears every overlay so only the bars remain over the video.
     */
    void showConnecting() {
        hideExtraButtons();
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);

        setBarsVisible(true, false);
    }

    void showCallEnded() {
        // Drops a pending finishActivityTask, such as the 3 s one from showInterrupted, so the
        // ended screen is not closed by it.
        handler.removeCallbacks(finishActivityTask);

        hideExtraButtons();
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.GONE);

        setBarsVisible(true, false);
        layoutButtonsSmall();
    }

    /**
     * Only rejected state shows all three buttons and hides the bars, giving the recall page.
     */
    void showRejected() {
        cancelButton.setVisibility(View.VISIBLE);
        recallButton.setVisibility(View.VISIBLE);
        messageButton.setVisibility(View.VISIBLE);

        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.VISIBLE);
        acceptTextView.setVisibility(View.VISIBLE);
        statusTextView.setVisibility(View.GONE);

        // Each known reason sets its own text and reports its own statistics event.
        switch (rejectReason) {
            case 0:
                acceptTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_refuse_video_meeting));
                StatisticsManager.getInstance().reportTo("voip_sender_wp_refuse");
                break;
            case 1:
                acceptTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_receiver_is_busy));
                StatisticsManager.getInstance().reportTo("voip_sender_wp_busing");
                break;
            case 2:
                acceptTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_receiver_version_is_old));
                StatisticsManager.getInstance().reportTo("voip_sender_wp_not_support");
                break;
            case 3:
                acceptTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_receiver_out_of_time));
                StatisticsManager.getInstance().reportTo("voip_sender_wp_not_accept");
                break;
        }

        // Unlike every other state, the bars are hidden and overlays closed, leaving the recall
        // page alone on screen.
        setBarsVisible(false, false);
        closeOverlays(true);
    }

    void showMeetingFinished() {
        hideExtraButtons();
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_video_meeting_finish));

        setBarsVisible(true, false);
    }

    void showWeakNetwork() {
        hideExtraButtons();
        // The only state that shows the loading progress, alongside the weak network text.
        loadingProgress.setVisibility(View.VISIBLE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_video_meeting_weak_network));

        setBarsVisible(true, false);
    }

    void showInterrupted() {
        hideExtraButtons();
        loadingProgress.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        acceptTextView.setVisibility(View.GONE);
        statusTextView.setVisibility(View.VISIBLE);
        statusTextView.setText(AppContext.getInstance().getContext().getResources().getString(R.string.str_video_meeting_interrupt));

        setBarsVisible(true, false);
        // Uses the shared finishActivityTask, so a later showCallEnded can still cancel the close.
        handler.postDelayed(finishActivityTask, 3000);
    }

    @Override
    public void onMemberJoin(String id, String name) {
        super.onMemberJoin(id, name);
        // Integer division drops fractions: 12 500 ms of waiting is reported as "12s".
        long duration = (System.currentTimeMillis() - callStartTime) / 1000;
        Map<String, String> attrs = new HashMap<>();
        attrs.put("length", String.valueOf(duration) + "s");
        StatisticsManager.getInstance().reportTo("voip_sender_wp_waiting_time", attrs, 1, new ReportType[0]);
    }

    @Override
    public void onCallFailed(String sessionId, String talkerId, int reason) {
        // Stored before delegating, so the reason is already set if the base handling leads to
        // showRejected.
        rejectReason = reason;
        super.onCallFailed(sessionId, talkerId, reason);
    }

    /**
     * Needs friendIds to hold at least one id. CLEAR_TOP brings back an existing ChattingUI
     * instead of stacking a second one.
     */
    void openChattingPage() {
        VoipLogic.getInstance().requestStop();
        getActivity().finish();
        Intent intent = new Intent(getContext(), ChattingUI.class);
        intent.putExtra("talkerId", friendIds.get(0));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes every pending Runnable, including both 3 s finish tasks, so none runs after the
        // view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    void hideExtraButtons() {
        cancelButton.setVisibility(View.GONE);
        messageButton.setVisibility(View.GONE);
        recallButton.setVisibility(View.GONE);
    }
}
