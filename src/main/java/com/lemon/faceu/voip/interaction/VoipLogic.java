/*
 * Runs a video call session as a state machine whose steps all execute on a private handler
 * thread. Public request methods and incoming events only post work to that handler; performAction
 * checks a (state, action) rule, moves the machine, and execute runs the step for the new state
 * (opening the call screen, starting the recorder, creating or joining the room, stopping,
 * refusing). Incoming system and chat events are matched against the current session's group id
 * and then update communicationStatus, notify the VoipCallback and usually drive the machine
 * toward stop. A per-session interaction thread loads effects and reports back through
 * interactionCallback, with timeoutTimer ending each effect. release() resets the shared session
 * state so a later handleStart begins clean.
 */
package com.lemon.faceu.voip.interaction;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import com.lemon.faceu.common.events.GroupSysMsgEvent;
import com.lemon.faceu.common.events.VoipChatEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.messaging.MessageStore;
import com.lemon.faceu.common.messaging.MessageStoreHolder;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VoipMsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.recorder.Recorder;
import com.lemon.faceu.common.recorder.RecorderConfig;
import com.lemon.faceu.common.recorder.RecorderHolder;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.voip.VoipActivity;
import com.lemon.faceu.voip.VoipCallInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voip模块总逻辑类
 */
public class VoipLogic {

    public static final String EVENT_GROUP_SYS_MSG = "GroupSysMsgEvent";
    public static final String EVENT_VOIP_CHAT_MESSAGE = "VoipChatEvent";
    public static final String VOIP_TAG = "VoipLogic";
    /**
     * Message codes handled by VoipHandler; MSG_PERFORM_CALL is also the pending "no answer"
     * timeout posted by handleStart.
     */
    public static final int MSG_PERFORM_CALL = 0;
    public static final int MSG_CALL_SUCCESS = 1;
    public static final int MSG_CALL_CANCELED = 2;
    public static final int MSG_PERFORM_CONNECTED = 3;
    /**
     * Delay in milliseconds before an unanswered call is failed: 40 * 1000 = 40000 ms.
     */
    public static final int VOIP_MAX_TIMEOUT = 40 * 1000;
    /**
     * Lazily created single instance returned by getInstance.
     */
    static com.lemon.faceu.voip.interaction.VoipLogic instance;
    StateMachine stateMachine;
    com.lemon.faceu.voip.interaction.VoipInteractionThread interactionThread;
    VoipCallback statusListener;
    Handler handler;
    Vibrator vibrator;
    /**
     * Last status written through updateStatus or handleChatEvent; onStopVoip picks its teardown
     * branch from it, and release resets it to -1.
     */
    int communicationStatus;
    VoipMsgInfo voipMsgInfo;
    MsgInfo msgInfo;
    ArrayList<String> memberIds;
    ArrayList<String> joinedUsers;
    /**
     * Keyed by room id from setRoomJoined; createVoipRoom treats any entry for the group id as
     * already joined, whatever the stored boolean.
     */
    HashMap<String, Boolean> joinedRooms;
    long startTime, endTime;
    Recorder voipEngine;
    String strangerMatchRoomId;
    boolean running;
    /**
     * Starts true and is set false only by handleStart's call branch, so it reads false only while
     * a started session has not been released.
     */
    boolean released = true;
    boolean interactionReady = false;
    String voipTag;
    int startStatus;
    /**
     * Bridges callbacks from the interaction thread onto the handler thread so the load handlers
     * run in the same thread as the rest of the session logic.
     */
    VoipInteractionThread.InteractionCallback interactionCallback = new VoipInteractionThread.InteractionCallback() {
        @Override
        public void onEffectStart(final VoipCallInfo callInfo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onInteractionLoadBegin(callInfo);
                }
            });
        }

        @Override
        public void onEffectResult(final VoipCallInfo callInfo, final int retCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onInteractionLoadFinish(callInfo, retCode);
                }
            });
        }

        @Override
        public void onEffectSkipped(final VoipCallInfo callInfo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onInteractionLoadDirect(callInfo);
                }
            });
        }

        // An empty effect queue is treated like an expired effect timer, so the listener gets the
        // same -1 duration update.
        @Override
        public void onQueueEmpty() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onVoipTimeout();
                }
            });
        }
    };
    /**
     * Fires when an effect's display time runs out: ends the effect for the listener, then lets
     * the interaction thread continue with its queue.
     */
    CountdownTimer timeoutTimer = new CountdownTimer(Looper.myLooper(), new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            onVoipTimeout();
            interactionThread.notifyDelayFinished();
        }
    });
    /**
     * Accepts only chat events with the matching id and defers their handling to the handler
     * thread; returning true marks the event as consumed.
     */
    EventListener voipChatListener = new EventListener() {
        @Override
        public boolean onEvent(final BaseEvent event) {
            if (!EVENT_VOIP_CHAT_MESSAGE.equals(event.getId())) {
                return false;
            }

            final VoipChatEvent chatEvent = (VoipChatEvent) event;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleChatEvent(chatEvent);
                }
            });
            return true;
        }
    };
    EventListener groupSysListener = new EventListener() {
        @Override
        public boolean onEvent(final BaseEvent event) {
            if (!EVENT_GROUP_SYS_MSG.equals(event.getId())) {
                return false;
            }

            final String groupSysMessage = ((GroupSysMsgEvent) event).message;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleGroupSysMsg(groupSysMessage);
                }
            });
            return true;
        }
    };
    RecorderConfig engineListener =  new RecorderConfig() {};
    MediaPlayer mediaPlayer;
    AssetFileDescriptor ringDescriptor = null;
    String ringUri = "assets://ring.mp3";
    boolean ringPlaying = false;

    /**
     * Builds the transition table as addRule(state, action, next) and starts the dedicated handler
     * thread that every posted request runs on.
     */
    public VoipLogic() {
        stateMachine = new StateMachine();
        // Caller path: 2 -(20)-> 5 -(0)-> 6 -(0)-> 3, then 3 -(19)-> 18 or 3 -(0)-> 10 -(13)-> 7;
        // action 12 is the stop request from most states, and 24/22/25 lead to 15, which runs
        // onStopVoip.
        stateMachine.addRule(2, 20, 5);
        stateMachine.addRule(2, 24, 15);
        stateMachine.addRule(5, 0, 6);
        stateMachine.addRule(5, 24, 15);
        stateMachine.addRule(5, 12, 23);
        stateMachine.addRule(6, 0, 3);
        stateMachine.addRule(6, 12, 21);
        stateMachine.addRule(3, 0, 10);
        stateMachine.addRule(3, 1, 8);
        stateMachine.addRule(3, 19, 18);
        stateMachine.addRule(3, 12, 8);
        stateMachine.addRule(18, 17, 7);
        stateMachine.addRule(18, 22, 15);
        stateMachine.addRule(18, 24, 15);
        stateMachine.addRule(18, 12, 23);
        stateMachine.addRule(23, 25, 15);
        stateMachine.addRule(10, 13, 7);
        stateMachine.addRule(10, 12, 15);
        stateMachine.addRule(7, 14, 11);
        stateMachine.addRule(7, 12, 15);
        stateMachine.addRule(11, 12, 15);

        joinedRooms = new HashMap<>();
        joinedUsers = new ArrayList<>();
        // The thread is started before its looper is taken, since getLooper waits for a started
        // thread to create one.
        HandlerThread thread = new HandlerThread("voip_handler");
        thread.start();
        handler = new com.lemon.faceu.voip.interaction.VoipLogic.VoipHandler(thread.getLooper());
    }

    /**
     * Double-checked creation under the class lock so concurrent first callers share one instance.
     */
    public static com.lemon.faceu.voip.interaction.VoipLogic getInstance() {
        if (null == instance) {
            synchronized (com.lemon.faceu.voip.interaction.VoipLogic.class) {
                if (null == instance) {
                    instance = new com.lemon.faceu.voip.interaction.VoipLogic();
                }
            }
        }
        return instance;
    }

    public static com.lemon.faceu.voip.interaction.VoipLogic peekInstance() {
        return instance;
    }

    /**
     * Posts the start so that the session fields are written only on the handler thread; see
     * handleStart for the meaning of status.
     */
    public void startVoip(final int status, final MsgInfo caller, final VoipMsgInfo voipMsgInfo, final ArrayList<String> members, final boolean isCaller) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleStart(status, caller, voipMsgInfo, members, isCaller);
            }
        });
    }

    public void setStatusListener(final VoipCallback statusListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyStatusListener(statusListener);
            }
        });
    }

    public void requestStop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopVoip();
            }
        });
    }

    public void requestStopVoip() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopVoip();
            }
        });
    }

    public void requestCallMessage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendCallMessage();
            }
        });
    }

    /**
     * True while the machine sits in state 2, the state a caller is put in before the status
     * listener arrives.
     */
    public boolean isStateReady() {
       return stateMachine != null && stateMachine.getState() == 2;
    }

    /**
     * Posts a release of the current recorder, if one exists.
     */
    public void requestEngineEnable() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (voipEngine != null) {
                    voipEngine.release();
                }
            }
        });
    }

    public void requestEngineDisable() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (voipEngine != null) {
                    voipEngine.pause();
                }
            }
        });
    }

    public void setInteractionReady(final boolean ready) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                interactionReady = ready;
            }
        });
    }

    /**
     * Unlike most setters here, this runs on the calling thread rather than being posted to the
     * handler.
     */
    public void setStrangerMatchRoomId(String roomId) {
        strangerMatchRoomId = roomId;
        Logger.d(VOIP_TAG, "setStrangerMatchRoomId %s", strangerMatchRoomId);
    }

    public String getStrangerMatchRoomId() {
        return strangerMatchRoomId;
    }

    public ArrayList<String> getMemberIds() {
        return memberIds;
    }

    public ArrayList<String> getJoinedUsers() {
        return joinedUsers;
    }

    /**
     * Posts sendInvite so it reads voipMsgInfo and memberIds on the handler thread.
     */
    public void requestInvite(final int actType, final long itemId, final int effectDuration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendInvite(actType, itemId, effectDuration);
            }
        });
    }

    /**
     * Recorded on the handler thread; createVoipRoom later checks these keys against the session's
     * group id.
     */
    public void setRoomJoined(final String roomId, final boolean isJoin) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                joinedRooms.put(roomId, isJoin);
            }
        });
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Enqueues straight onto the interaction thread without posting, so that thread must already
     * exist, which handleChatEvent ensures on the first type-100 event; a null callInfo is
     * ignored.
     */
    public void sendInteraction(VoipCallInfo callInfo) {
        if (null != callInfo) {
            interactionThread.enqueue(callInfo);
        }
    }
    // internal method

    void handleStart(int status, MsgInfo caller, VoipMsgInfo msgInfo, ArrayList<String> members, boolean isCaller) {
        Logger.i(VOIP_TAG, "start voip status " + status);
        // Listeners are registered on every start, including the invited case, and removed again
        // in release.
        EventPool.getInstance().addListener(EVENT_GROUP_SYS_MSG, groupSysListener);
        EventPool.getInstance().addListener(EVENT_VOIP_CHAT_MESSAGE, voipChatListener);
        // Status 0 only answers an incoming invite; statuses 1 and 2 begin a full session, and any
        // other value does nothing beyond registering the listeners.
        switch (status) {
            // Both the invite info and the caller message are required here; if either is null the
            // call is logged and abandoned.
            case 0:
                if (msgInfo == null || caller == null) {
                    Logger.e(VOIP_TAG, "in invited case, voipmsginfo and msgInfo must set!");
                    break;
                }
                sendInviteMessage(msgInfo, caller);
                break;
            // Clears the previous session's info before use; memberIds keeps the old list when
            // members is null, and voipTag stays null when msgInfo is null.
            case 1:
            case 2:
                running = true;
                released = false;
                startStatus = status;
                voipMsgInfo = null;
                this.msgInfo = null;
                voipTag = null;
                if (members != null) {
                    memberIds = members;
                }
                if (msgInfo != null) {
                    voipTag = msgInfo.getRoomId();
                }
                // Arms the 40000 ms no-answer timeout; case 3 of handleChatEvent removes it when
                // the peer joins, and onStopVoip and release drop it with every other pending
                // message.
                handler.sendEmptyMessageDelayed(MSG_PERFORM_CALL, VOIP_MAX_TIMEOUT);
                // A caller starts at state 2 (call screen opens and waits for the listener); a
                // callee starts at state 6 so execute starts the recorder right away.
                stateMachine.setState(isCaller ? 2 : 6);
                execute();
                break;
        }
    }

    /**
     * Storing the listener first matters because action 20 (2 -> 5) is the step the caller path
     * waits on; in any other state the action has no rule and is only logged.
     */
    void applyStatusListener(VoipCallback callback) {
        Logger.d(VOIP_TAG, "setStatusListener");
        statusListener = callback;
        performAction(20);
    }

    /**
     * Action 12 is the generic stop; its target depends on the state, for example 6 -> 21
     * (onStopEngine), 5 or 18 -> 23 (refuse), 3 -> 8 (release), and 10, 7 or 11 -> 15
     * (onStopVoip).
     */
    void stopVoip() {
        Logger.d(VOIP_TAG, "stopVoip");
        performAction(12);
    }

    /**
     * Reached through state 23; without session info there is nothing to refuse, so the session is
     * released directly.
     */
    void refuseVoip() {
        Logger.d(VOIP_TAG, "refuseVoip");
        if (null == voipMsgInfo) {
            Logger.e(VOIP_TAG, "refuseVoip mVoipMsgInfo is NULL!");
            release();
        } else {
            MessageStoreHolder.getStore().refuseCall(handler.getLooper(), msgInfo.getTalkerId(), voipMsgInfo.getGroupId(),
                    voipMsgInfo.getVersion(), 0, new MessageStore.LoadCallback() {
            });
        }
    }

    /**
     * Sends the call message for the current session; with no session info it logs and returns.
     */
    void sendCallMessage() {
        if (null == voipMsgInfo) {
            Logger.e(VOIP_TAG, "msg is null");
            return;
        }

        MessageStore.LoadCallback callback = new MessageStore.LoadCallback() {
        };
        // Version -1 selects the legacy message path; sendStopMessage and sendInviteMessage branch
        // the same way.
        if (voipMsgInfo.getVersion() == -1) {
            MessageStoreHolder.getStore().sendLegacyCallMessage(handler.getLooper(), voipMsgInfo.getGroupId(), callback);
        } else {
            MessageStoreHolder.getStore().sendCallMessage(msgInfo.getTalkerId(),
                    voipMsgInfo.getGroupId(), callback);
        }
    }

    /**
     * Sends an interaction to the first member and tells the listener about it with callStatus 0
     * and the returned message id as timestamp; itemId -1 sends nothing.
     */
    void sendInvite(int actType, long itemId, int effectDuration) {
        if (itemId != -1L) {
            long sendMsgId = MessageStoreHolder.getStore().sendInteraction(handler.getLooper(), actType, itemId, effectDuration,
                    voipMsgInfo.getGroupId(), memberIds.get(0), new MessageStore.LoadCallback() {
                    });
            VoipCallInfo callInfo = new VoipCallInfo();
            callInfo.timestamp = sendMsgId;
            callInfo.effectId = itemId;
            callInfo.callStatus = 0;
            statusListener.onVoipEvent(callInfo);
        }
    }

    /**
     * Every transition goes through here: an action with no rule for the current state is logged
     * and ignored, leaving state unchanged; otherwise the state advances and its step runs at
     * once.
     */
    void performAction(int action) {
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e(VOIP_TAG, "no rule for state-action %d-%d", stateMachine.getState(), action);
            return;
        }

        Logger.i(VOIP_TAG, "state-action %d-%d", stateMachine.getState(), action);
        stateMachine.doAction(action);
        execute();
    }

    /**
     * Runs the step bound to the current state; states with no case (for example 5, 10, 11) only
     * wait for the next action.
     */
    void execute() {
        Logger.i(VOIP_TAG, "execute state:%d", stateMachine.getState());
        switch (stateMachine.getState()) {
            case 2:
                openVoipActivity();
                break;
            case 3:
                createVoipRoom();
                break;
            case 6:
                startVoipEngine();
                break;
            case 7:
                enterAvRoom();
                break;
            case 8:
                release();
                break;
            case 15:
                onStopVoip();
                break;
            case 18:
                // State 18 hands the session info to the listener; the next step waits for action
                // 17 (to 7), 22 or 24 (to 15), or 12 (to 23).
                statusListener.onSessionInfoLoaded(msgInfo, voipMsgInfo);
                break;
            case 21:
                onStopEngine();
                break;
            case 23:
                refuseVoip();
                break;
            default:
                break;
        }
    }

    /**
     * Reached from state 6 via stop; a startStatus of 0 routes through state 23 so the call is
     * refused, while any other start status simply releases.
     */
    void onStopEngine() {
        Logger.d(VOIP_TAG, "onStopVoipEngine");
        if (startStatus == 0) {
            stateMachine.setState(23);
            execute();
        } else {
            release();
        }
    }

    /**
     * Tears down by communicationStatus: 0 cancels the call and records status 5, 2 cancels only,
     * 1 and 9 send a stop message, and 6 records duration and statistics before stopping.
     */
    void onStopVoip() {
        Logger.d(VOIP_TAG, "onStopVoip mCurCommunicateStatus: " + communicationStatus);
        running = false;
        // Marking the session stopped and clearing all pending messages first keeps the timeout
        // and queued runnables from acting on a session being torn down.
        handler.removeCallbacksAndMessages(null);
        if (voipMsgInfo == null) {
            Logger.e(VOIP_TAG, "onStopVoip mVoipMsgInfo is null!!");
            release();
            return;
        }

        int version = voipMsgInfo.getVersion();
        String groupId = voipMsgInfo.getGroupId();
        MessageStore.LoadCallback callback = new MessageStore.LoadCallback() {
        };
        // A fresh record that carries only the new fields into updateStatus; it is not the
        // session's stored msgInfo.
        MsgInfo msgInfo = new MsgInfo();
        boolean doRelease = false;
        switch (communicationStatus) {
            case 0:
                MessageStoreHolder.getStore().cancelCall(this.msgInfo.getTalkerId(), voipMsgInfo.getGroupId(), callback);
                updateStatus(null, 5);
                break;
            case 1:
                doRelease = true;
                break;
            case 2:
                MessageStoreHolder.getStore().cancelCall(this.msgInfo.getTalkerId(), voipMsgInfo.getGroupId(), callback);
                break;
            case 6:
                // Duration is endTime - startTime; for example startTime 1000 and endTime 61000
                // give a burn time of 60000 ms.
                endTime = System.currentTimeMillis();
                msgInfo.setBurnTime(endTime - startTime);
                updateStatus(msgInfo, 7);

                // Rooms whose id starts with "STRAN" report under the stranger metric with the
                // video duration buckets; all others use the regular chat length metric.
                boolean isStranger = voipMsgInfo.getRoomId().startsWith("STRAN");
                Map<String, String> kv = new HashMap<>();
                kv.put("length", isStranger ? CommonUtils.formatVideoDurationRange(msgInfo.getBurnTime()) :
                        CommonUtils.formatDurationRange(msgInfo.getBurnTime()));
                StatisticsManager.peekInstance().reportTo(isStranger? "stranger_voip_calling_time": "voip_com_chat_length",
                        kv, 1, new ReportType[0]);
                doRelease = true;
                break;
            case 9:
                updateStatus(null, 10);
                doRelease = true;
                break;
        }
        // Only the branches that set doRelease notify the peers with a stop message, and it is
        // sent before release clears voipMsgInfo.
        if (doRelease) {
            sendStopMessage(version, groupId);
        }
        // Runs for every status, including ones the switch does not list.
        release();
    }

    /**
     * Version -1 selects the legacy stop message; both paths deliver on the handler looper.
     */
    void sendStopMessage(int version, String groupId) {
        MessageStore.LoadCallback callback = new MessageStore.LoadCallback() {
        };
        if (version == -1) {
            MessageStoreHolder.getStore().sendLegacyStopMessage(handler.getLooper(), groupId, callback);
        } else {
            MessageStoreHolder.getStore().sendStopMessage(handler.getLooper(), groupId,  callback);
        }
    }

    /**
     * State 7 is entered once the peer has joined; ringing and vibration stop first in both
     * branches.
     */
    void enterAvRoom() {
        Logger.d(VOIP_TAG, "enter av room");
        stopRingtone();
        stopVibrate();
        // With a recorder, its output path is set to the room id; without one, the listener is
        // told mute is off and the session stops via action 12 (7 -> 15).
        if (voipEngine != null) {
            voipEngine.setOutputPath(voipMsgInfo.getRoomId());
        } else {
            if (statusListener != null) {
                statusListener.onMuteChanged(false);
            }
            performAction(12);
        }
    }

    /**
     * State 6 step: takes the shared recorder, installs the config and starts it; release later
     * stops it and clears the reference.
     */
    void startVoipEngine() {
        Logger.d(VOIP_TAG, "start voip engine");
        voipEngine = RecorderHolder.getRecorder();
        // The recorder must be registered in RecorderHolder before a session reaches state 6, or
        // this step throws.
        if (voipEngine == null) {
            throw new RuntimeException("set Voip engine impl first!");
        }
        voipEngine.setConfig(engineListener);
        voipEngine.start();
    }

    /**
     * Handles an incoming invite for the invited case of handleStart; version -1 selects the
     * legacy handler.
     */
    void sendInviteMessage(VoipMsgInfo msgInfo, MsgInfo caller) {
        MessageStore.MessageListener listener = new MessageStore.MessageListener() {
        };
        if (msgInfo.getVersion() == -1) {
            MessageStoreHolder.getStore().handleLegacyInvite(handler.getLooper(), msgInfo.getGroupId(), listener);
        } else {
            MessageStoreHolder.getStore().handleInvite(handler.getLooper(), msgInfo.getGroupId(), listener);
        }
    }

    /**
     * State 3 step: with session info it joins the existing room; without it, it creates a new
     * room from voipTag and memberIds.
     */
    void createVoipRoom() {
        Logger.d(VOIP_TAG, "create voip room");
        if (null != voipMsgInfo) {
            joinedUsers.add(msgInfo.getTalkerId());
            // Action 19 moves 3 -> 18, which runs onSessionInfoLoaded before the already-joined
            // check below.
            performAction(19);
            // the room was already joined
            if (joinedRooms.containsKey(voipMsgInfo.getGroupId())) {
                // An already-joined room ends the call at once; action 24 takes 18 -> 15 and runs
                // onStopVoip.
                statusListener.onCallEnded(voipMsgInfo.getGroupId(), msgInfo.getTalkerId());
                performAction(24);
            }
            return;
        }

        // With no message store the session cannot proceed; action 1 moves 3 -> 8, which releases.
        if (MessageStoreHolder.getStore() == null) {
            performAction(1);
            return;
        }

        MessageStoreHolder.getStore().createRoom(handler.getLooper(), voipTag, memberIds,
                new MessageStore.LoadCallback() {
                });
    }

    /**
     * State 2 step: opens the call screen and passes startStatus as an extra.
     */
    public void openVoipActivity() {
        Intent videoVoipIntent = new Intent(AppContext.getInstance().getContext(), VoipActivity.class);
        videoVoipIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        videoVoipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        videoVoipIntent.putExtra("startStatus", startStatus);
        AppContext.getInstance().getContext().startActivity(videoVoipIntent);
    }

    /**
     * Posts action 0, which advances 5 -> 6 (start recorder) or 6 -> 3 (create or join room)
     * depending on the current state.
     */
    public void startVoipAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                performAction(0);
            }
        });
    }

    /**
     * Resets all per-session state; it does not reset the state machine, memberIds or startStatus,
     * which handleStart sets again on the next start.
     */
    void release() {
        Logger.i(VOIP_TAG, "release voip");
        // Set false first so that load callbacks and timer ticks arriving afterwards return early
        // instead of using the cleared listener.
        running = false;
        if (voipEngine != null) {
            voipEngine.stop();
            voipEngine = null;
        }
        stopRingtone();
        stopVibrate();

        EventPool.getInstance().removeListener(EVENT_GROUP_SYS_MSG, groupSysListener);
        EventPool.getInstance().removeListener(EVENT_VOIP_CHAT_MESSAGE, voipChatListener);
        // Drops the pending timeout and any posted runnables, including requests that have not run
        // yet.
        handler.removeCallbacksAndMessages(null);
        joinedUsers.clear();
        if (interactionThread != null) {
            interactionThread.stopThread();
            interactionThread = null;
        }

        timeoutTimer.stop();
        // -1 matches no branch in onStopVoip, so a stop after release does nothing but release
        // again.
        communicationStatus = -1;
        statusListener = null;

        voipMsgInfo = null;
        msgInfo = null;
        joinedRooms.clear();
        released = true;
    }

    /**
     * communicationStatus is always updated; the stored message is rewritten only while session
     * msgInfo exists, with the status as text content, for example status 5 stored as "5".
     */
    void updateStatus(MsgInfo msgInfo, int status) {
        communicationStatus = status;
        if (null != this.msgInfo) {
            if (null == msgInfo) {
                msgInfo = new MsgInfo();
            }
            msgInfo.setContent(String.valueOf(status));
            AppContext.getInstance().getAccount().getMsgStorage().updateMsg(this.msgInfo.getLocalId(), msgInfo);
            // Status 10 marks the session unread with a count of 1, except for stranger rooms
            // whose id starts with "STRAN".
            if (10 == status && !voipMsgInfo.getRoomId().startsWith("STRAN")) {
                AppContext.getInstance().getAccount().getSessionStorage().setUnreadCount(this.msgInfo.getTalkerId(), 1);
            }
            ChatMsgHelper.onChatMsgUpdated(this.msgInfo.getTalkerId(), this.msgInfo.getLocalId(), this.msgInfo.getCreateTime(), false);
        }
    }

    // internal event

    void handleGroupSysMsg(String message) {
        String groupId;
        int subtype;
        ArrayList<String> members = new ArrayList<>();
        try {
            // Expected JSON keys: "g" group id, "st" subtype and "members" array; any missing key
            // or bad JSON drops the message.
            JSONObject object = new JSONObject(message);
            groupId = object.getString("g");
            subtype = object.getInt("st");
            JSONArray array = object.getJSONArray("members");
            for (int i = 0; i < array.length(); i++) {
                members.add(array.getString(i));
            }
        } catch (JSONException e) {
            Logger.d(VOIP_TAG, "parser msg error = " + e.getMessage());
            return;
        }

        // Messages for other groups, or when no session info exists, are ignored.
        if (voipMsgInfo == null || !groupId.equals(voipMsgInfo.getGroupId())) {
            Logger.i(VOIP_TAG, "group sys msg not match current session");
            return;
        }

        // Events after stop or before a listener is set are dropped.
        if (!running || statusListener == null) {
            return;
        }

        Logger.i(VOIP_TAG, "GroupSysMsg subtype = %d, Current communication status: %d", subtype, communicationStatus);
        switch (subtype) {
            // Subtype 1 removes the listed members; while still dialing (status 0) with at least
            // one member it counts as failure by the first member with code 0, otherwise as a
            // membership update, and either way the session stops.
            case 1:
                joinedUsers.removeAll(members);
                if (communicationStatus == 0 && members.size() > 0) {
                    statusListener.onCallFailed(groupId, members.get(0), 0);
                } else {
                    statusListener.onFriendsUpdated(groupId, members);
                }
                performAction(12);
                break;
        }
    }

    /**
     * Chat events are matched by peerId against the session's group id; a mismatch or missing
     * session info ignores the event.
     */
    void handleChatEvent(VoipChatEvent chatEvent) {
        if (voipMsgInfo == null || !chatEvent.peerId.equals(voipMsgInfo.getGroupId())) {
            Logger.i(VOIP_TAG, "voip chat event not match current session");
            return;
        }

        Logger.i(VOIP_TAG, "voip chat event type = %d, curCommunationStatus: %d", chatEvent.type, communicationStatus);
        switch (chatEvent.type) {
            // Type 1 is a refused invite; it is a call failure only while dialing (status 0),
            // where error 0 records status 3 and error 1 status 4; at other times it is reported
            // as a membership update. The session stops in both cases.
            case 1:
                if (communicationStatus != 0) {
                    Logger.w(VOIP_TAG, "refuse-invite message received at wrong time");
                    statusListener.onFriendsUpdated(chatEvent.peerId, Collections.singletonList(chatEvent.sessionId));
                } else {
                    switch (chatEvent.errorCode) {
                        case 0:
                            updateStatus(null, 3);
                            break;
                        case 1:
                            updateStatus(null, 4);
                            break;
                    }
                    statusListener.onCallFailed(chatEvent.peerId, chatEvent.sessionId, chatEvent.errorCode);
                }
                performAction(12);
                break;
            // Type 2 is the peer ending the call; action 24 reaches onStopVoip only from states 2,
            // 5 or 18 and is ignored elsewhere.
            case 2:
                if (statusListener != null) {
                    statusListener.onCallEnded(chatEvent.peerId, chatEvent.sessionId);
                }
                performAction(24);
                break;
            // Type 1000 sets status 1 before stopping, so onStopVoip sends a stop message for this
            // session.
            case 1000:
                communicationStatus = 1;
                statusListener.onCallFailed(voipMsgInfo.getGroupId(), msgInfo.getTalkerId(), 2);
                performAction(12);
                break;
            // Type 100 is an incoming interaction; the interaction thread is created on first use
            // and lives until release, and an elapsed of -1 enqueues nothing.
            case 100:
                if (interactionThread == null) {
                    interactionThread = new VoipInteractionThread(interactionCallback);
                    interactionThread.start();
                }
                if (chatEvent.elapsed != -1) {
                    VoipCallInfo callInfo = new VoipCallInfo();
                    callInfo.effectId = chatEvent.elapsed;
                    callInfo.timestamp = chatEvent.chatId;
                    callInfo.talkerId = chatEvent.sessionId;
                    callInfo.callStatus = 4;
                    interactionThread.enqueue(callInfo);
                    statusListener.onVoipEvent(callInfo);
                }
                break;
            // Type 3 is the peer joining: the session takes the peer's version, the no-answer
            // timeout is cancelled, and action 13 moves 10 -> 7 to enter the room.
            case 3:
                voipMsgInfo.setVersion(chatEvent.status);
                joinedUsers.add(chatEvent.sessionId);
                statusListener.onCallStarted(chatEvent.peerId, chatEvent.sessionId);
                handler.removeMessages(MSG_PERFORM_CALL);
                performAction(13);
                break;
            // Type 101 maps the peer's status 0, 1, 2 to callStatus 3, 7, 11; other values leave
            // callStatus at its default before notifying.
            case 101:
                VoipCallInfo callInfo = new VoipCallInfo();
                callInfo.timestamp = chatEvent.chatId;
                callInfo.talkerId = chatEvent.sessionId;
                if (chatEvent.status == 0) {
                    callInfo.callStatus = 3;
                } else if (chatEvent.status == 1) {
                    callInfo.callStatus = 7;
                } else if (chatEvent.status == 2) {
                    callInfo.callStatus = 11;
                }
                statusListener.onVoipEvent(callInfo);
                break;
        }

    }

    /**
     * Runs on the handler thread via interactionCallback; marks the effect as loading with
     * callStatus 8.
     */
    void onInteractionLoadBegin(VoipCallInfo callInfo) {
        Logger.d(VOIP_TAG, "interaction load begin");
        if (!running) {
            return;
        }

        callInfo.callStatus = 8;
        statusListener.onVoipEvent(callInfo);
    }

    /**
     * errCode 0 shows the effect for effectDuration seconds (5 gives a 5000 ms timer) with
     * callStatus 5; errCodes 1 and 2 end it after 1000 ms with callStatus 6 or 10. Any other code
     * leaves timer and status unchanged, but the event and the store report are still sent.
     */
    void onInteractionLoadFinish(VoipCallInfo callInfo, int errCode) {
        Logger.d(VOIP_TAG, "interaction load finish");
        if (!running) {
            return;
        }

        if (errCode == 0) {
            statusListener.onDurationUpdate(callInfo.effectId);
            timeoutTimer.start(callInfo.effectDuration * 1000);
            callInfo.callStatus = 5;
        } else if (errCode == 1) {
            timeoutTimer.start(1000L);
            callInfo.callStatus = 6;
        } else if (errCode == 2) {
            timeoutTimer.start(1000L);
            callInfo.callStatus = 10;
        }
        statusListener.onVoipEvent(callInfo);
        MessageStoreHolder.getStore().reportInteractionStatus(callInfo.timestamp, errCode, voipMsgInfo.getGroupId(),
                callInfo.talkerId);
    }

    /**
     * Skipped effects are shown at once for their full duration with callStatus 9 and reported to
     * the store as success (0).
     */
    void onInteractionLoadDirect(VoipCallInfo callInfo) {
        Logger.d(VOIP_TAG, "interaction load finish");
        if (!running) {
            return;
        }

        statusListener.onDurationUpdate(callInfo.effectId);
        timeoutTimer.start(callInfo.effectDuration * 1000);
        callInfo.callStatus = 9;
        statusListener.onVoipEvent(callInfo);
        MessageStoreHolder.getStore().reportInteractionStatus(callInfo.timestamp, 0,
                voipMsgInfo.getGroupId(), callInfo.talkerId);
    }

    /**
     * Shared by the effect timer and the empty-queue callback; -1 tells the listener the current
     * effect has ended.
     */
    void onVoipTimeout() {
        if (!running) {
            return;
        }
        statusListener.onDurationUpdate(-1);
    }

    /**
     * Cancels only when a vibrator was set and the device has one.
     */
    public void stopVibrate() {
        if (vibrator == null) {
            return;
        }
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    /**
     * Releases the player and asset descriptor and clears both references, so it can be called
     * repeatedly; a close failure is only logged.
     */
    public void stopRingtone() {
        if (mediaPlayer != null) {
            ringPlaying = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ringDescriptor != null) {
            try {
                ringDescriptor.close();
            } catch (IOException e) {
                Logger.e(VOIP_TAG, "close audio descriptor", e);
            }
            ringDescriptor = null;
        }
    }

    /**
     * Runs the delayed and sent messages on the session thread; each branch stops the session with
     * action 12 after updating the listener and status.
     */
    class VoipHandler extends Handler {
        public VoipHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both codes report the message as sent to the first member and record status 8.
                case  MSG_CALL_SUCCESS:
                case MSG_CALL_CANCELED:
                    statusListener.onMessageSent(memberIds.get(0));
                    updateStatus(null, 8);
                    performAction(12);
                    break;
                // The no-answer timeout records status 2 and fails the call with code 3, using an
                // empty group id when no session info exists.
                case MSG_PERFORM_CALL: // call timed out
                    updateStatus(null, 2);
                    if (statusListener != null) {
                        statusListener.onCallFailed(voipMsgInfo == null ? "" : voipMsgInfo.getGroupId(), memberIds.get(0),
                                3);
                    }
                    performAction(12);
                    break;
                // Reports the message as sent by the current account's uid and records status 8.
                case MSG_PERFORM_CONNECTED:
                    statusListener.onMessageSent(AppContext.getInstance().getAccount().getUid());
                    updateStatus(null, 8);
                    performAction(12);
                    break;
            }
        }
    }
}
