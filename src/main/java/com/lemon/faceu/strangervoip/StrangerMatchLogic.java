/*
 * Runs one stranger voice-chat session at a time: it asks for a random match, starts a VoIP call
 * with the result, and tears the call down when it ends or is cancelled. A StateMachine holds the
 * session state. Every transition goes through dispatchAction, which applies a rule and then calls
 * execute to run the entry method of the new state. Public entry points and the call start, fail
 * and end callbacks post their work to one HandlerThread, so transitions run in order on that
 * thread. The match, pay and VoIP listeners report progress to the registered VoipCallView, and
 * computeValidTime separately checks a time against the configured daily match window.
 */
package com.lemon.faceu.strangervoip;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VoipMsgInfo;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.voip.VoipCallInfo;
import com.lemon.faceu.voip.interaction.VoipCallback;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StrangerMatchLogic {
    private static final String TAG = "MatchLogic";
    /**
     * State codes used by the transition table in the constructor; execute maps each one to an
     * entry method.
     */
    private static final int STATE_MATCHED = 4;
    private static final int STATE_CONNECTING = 5;
    private static final int STATE_STOPPED = 6;
    private static final int STATE_CHAT = 7;
    private static final int STATE_ENDED = 8;
    private static final int STATE_MATCHING = 9;

    /**
     * A state-action pair not registered in the constructor is logged and ignored by
     * dispatchAction.
     */
    private static final int ACTION_MATCH_REQUEST = 1;
    private static final int ACTION_MATCH_FAILED  = 2;
    private static final int ACTION_MATCH_STOP    = 100;
    private static final int ACTION_CHAT          = 101;

    /**
     * Keys read from the account settings; CODE_NOT_EQUAL_SEX is a result code handled by both the
     * match and pay listeners.
     */
    private static final int CONFIG_STRANGER_VOIP_MATCH_TYPE = 127;
    private static final int CONFIG_STRANGER_VOIP_START_TIME = 130;
    private static final int CONFIG_STRANGER_VOIP_END_TIME = 131;
    private static final int MATCH_TYPE_ALL = 3;
    private static final int MATCH_TYPE_NONE = 0;
    private static final int CODE_NOT_EQUAL_SEX = 5006;
    private static final int MINUTES_OF_DAY = 1440;

    StateMachine stateMachine;
    Handler handler;
    CountdownTimer countdownTimer;
    HandlerThread workThread;
    VoipCallView matchCallback;
    MatchedUser matchedUser;
    String roomId;
    String orderSeq;
    int matchType;
    /**
     * Set once chargeMatch starts a payment, so one match is charged at most once; cleared by
     * startMatch and release.
     */
    boolean charged;
    /**
     * Set by startMatch and cleared only by enterStopped; match results and new match requests are
     * skipped while it is false.
     */
    boolean matching;
    public static boolean matchEnabled = true;

    Runnable startMatchRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls once a second until VoIP reports it is not running and is released, so a new
            // match waits for the previous call to wind down; enterStopped removes the pending
            // post, which ends the polling.
            if (!(!VoipLogic.getInstance().isRunning() && VoipLogic.getInstance().isReleased())) {
                Logger.d(TAG, "wait VoIP release");
                handler.postDelayed(this, 1000);
                return;
            }
            if (matching) {
                // Match type is re-read for every request; the value 3 is sent as 0 and any other
                // value unchanged, e.g. setting 3 gives 0, setting 1 gives 1.
                matchType = AppContext.getInstance().getAccount().getSettings().getInt(CONFIG_STRANGER_VOIP_MATCH_TYPE, MATCH_TYPE_ALL);
                new MatchRequest(Looper.myLooper(), matchTaskCallback, matchType == MATCH_TYPE_ALL ? MATCH_TYPE_NONE : matchType).start();
            }
        }
    };


    MatchRequest.MatchListener  matchTaskCallback = new MatchRequest.MatchListener() {
        @Override
        public void onMatched(MatchedUser user, String roomId, String orderSeq, String matchedAvatarUrl, boolean isFailed) {
            Logger.i(TAG, "match success roomId: %s", roomId);
            if (matching && matchCallback != null) {
                // A failed result shows the fixed code -10000 and stops matching; otherwise the
                // VoIP listener and room id are registered before any state change, so events from
                // the call started in enterMatched reach voipListener.
                if (isFailed) {
                    matchCallback.showError(-10000, null);
                    dispatchAction(ACTION_MATCH_STOP);
                } else {
                    VoipLogic.getInstance().setStatusListener(voipListener);
                    VoipLogic.getInstance().setStrangerMatchRoomId(roomId);
                    StrangerMatchLogic.this.roomId = roomId;
                    StrangerMatchLogic.this.orderSeq = orderSeq;
                    matchCallback.showNickname(matchedAvatarUrl);
                    // Starts the 60 s timer whose tick sends a LeaveRoomRequest; release and
                    // enterMatching stop it.
                    countdownTimer.start(60000, 60000);
                   // A null user moves MATCHING to CONNECTING, which waits for a CHAT action; a
                   // real user moves to MATCHED, which starts the call. matchedUser is assigned
                   // before dispatching because enterMatched reads its mUid.
                   if (user == null) {
                       dispatchAction(ACTION_MATCH_FAILED);
                   } else {
                       matchedUser = user;
                       dispatchAction(ACTION_MATCH_REQUEST);
                   }
                }
            }
        }

        @Override
        public void onMatchFailed(int code, String msg) {
            if (matching && matchCallback != null) {
                // The sex-mismatch code resets the sex selection to 0 instead of showing an error;
                // in both cases the session moves MATCHING to STOPPED.
                if (code == CODE_NOT_EQUAL_SEX) {
                    matchCallback.setSexSelected(0);
                } else {
                    matchCallback.showError(code, msg);
                }
                dispatchAction(ACTION_MATCH_STOP);
            }
        }
    };

    MatchPayRequest.PayListener chargeCallback = new MatchPayRequest.PayListener() {
        @Override
        public void onPayResult(int code, long amount) {
            // Code 0 shows matching and the sex-mismatch code sets the selection to 1; other codes
            // change nothing, and charged stays true in every case.
            if (matchCallback != null) {
                if (code == 0) {
                    matchCallback.showMatching();
                } else if (code == CODE_NOT_EQUAL_SEX) {
                    matchCallback.setSexSelected(1);
                }
            }
        }
    };

    CountdownTimer.TimerListener countdownCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            new LeaveRoomRequest().start();
        }
    };

    /**
     * Filled either by MatchRequest or, in onSessionInfoLoaded, from the session's extra JSON.
     */
    public static class MatchedUser {
        public String avatarUrl;
        public int sex;
        public String name;
        public String mUid;
    }

    /**
     * Only the call start, fail and end callbacks are posted to the work thread; the others update
     * the view on whatever thread calls them.
     */
    VoipCallback voipListener = new VoipCallback() {

        @Override
        public void onMuteChanged(boolean isMuted) {
            if (matchCallback != null) {
                matchCallback.setMuted(isMuted);
            }
        }

        @Override
        public void onCallStarted(String extraInfo, String callUserId) {
            // Moves MATCHED or CONNECTING to CHAT; from any other state the action is logged and
            // ignored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (matchCallback != null) {
                        matchCallback.hideMatching();
                        dispatchAction(ACTION_CHAT);
                    }
                }
            });
        }

        @Override
        public void onFriendsUpdated(String userJson, List<String> friendIdList) {
            if (matchCallback != null) {
                matchCallback.showRoomUsers(userJson, friendIdList);
            }
        }

        @Override
        public void onCallFailed(String extraInfo, String code, int hasGold) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (matchCallback != null) {
                        // Stop runs before the view update: MATCHED, CONNECTING or CHAT move to
                        // ENDED, which asks VoIP to stop and releases the timers.
                        dispatchAction(ACTION_MATCH_STOP);
                        matchCallback.showCallStarted();
                    }
                }
            });
        }

        @Override
        public void onCallEnded(String extraInfo, String callUserId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (matchCallback != null) {
                        dispatchAction(ACTION_MATCH_STOP);
                        matchCallback.showCallStarted();
                    }
                }
            });
        }

        @Override
        public void onMessageSent(String userJson) {
            if (matchCallback != null) {
                matchCallback.showAvatar(userJson);
            }
        }

        @Override
        public void onDurationUpdate(long duration) {
            if (matchCallback != null) {
                matchCallback.setCallDuration(duration);
            }
        }

        @Override
        public void onVoipEvent(VoipCallInfo voipCallInfo) {
            if (matchCallback != null) {
                matchCallback.showVoipCall(voipCallInfo);
            }
        }

        @Override
        public void onSessionInfoLoaded(MsgInfo msgInfo, VoipMsgInfo voipMsgInfo) {
            // Missing keys give "" or 0 through optString and optInt, so only unparsable extra
            // data, or a null msgInfo or voipMsgInfo, leaves user null; matchedUser is replaced
            // either way.
            MatchedUser user = null;
            if (msgInfo != null && voipMsgInfo != null) {
                try {
                    JSONObject extraObj = NBSJSONObjectInstrumentation.init(voipMsgInfo.getExtraData());
                    user = new MatchedUser();
                    user.name = extraObj.optString("name");
                    user.mUid = msgInfo.getTalkerId();
                    user.sex = extraObj.optInt("sex");
                    user.avatarUrl = extraObj.optString("avatar");
                } catch (JSONException e) {
                    Logger.e(TAG, "parser extra data error %s", e.getMessage());
                    user = null;
                }
            }
            matchedUser = user;
            if (matchCallback != null) {
                matchCallback.showMatchedUser(user);
            }
            // After 3 s endCallRunnable requests the call message and moves to CHAT; release
            // removes it if the session ends first.
            handler.postDelayed(endCallRunnable, 3000);
        }
    };

    Runnable endCallRunnable = new Runnable() {
        @Override
        public void run() {
            VoipLogic.getInstance().requestCallMessage();
            if (matchCallback != null) {
                matchCallback.hideMatching();
                dispatchAction(ACTION_CHAT);
            }
        }
    };

    public StrangerMatchLogic() {
        stateMachine = new StateMachine();
        // transition table: from state, action, to state
        stateMachine.addRule(STATE_MATCHING, ACTION_MATCH_REQUEST, STATE_MATCHED);
        stateMachine.addRule(STATE_MATCHING, ACTION_MATCH_FAILED, STATE_CONNECTING);
        stateMachine.addRule(STATE_MATCHING, ACTION_MATCH_STOP, STATE_STOPPED);
        stateMachine.addRule(STATE_MATCHED, ACTION_CHAT, STATE_CHAT);
        stateMachine.addRule(STATE_CONNECTING, ACTION_CHAT, STATE_CHAT);
        stateMachine.addRule(STATE_MATCHED, ACTION_MATCH_STOP, STATE_ENDED);
        stateMachine.addRule(STATE_CONNECTING, ACTION_MATCH_STOP, STATE_ENDED);
        stateMachine.addRule(STATE_CHAT, ACTION_MATCH_STOP, STATE_ENDED);

        // The handler, countdown timer and MatchPayRequest all run on this thread's looper, which
        // is what serialises the state changes.
        workThread = new HandlerThread("stranger_match");
        workThread.start();
        handler = new Handler(workThread.getLooper());
        countdownTimer = new CountdownTimer(workThread.getLooper(), countdownCallback);
        matchType = AppContext.getInstance().getAccount().getSettings().getInt(CONFIG_STRANGER_VOIP_MATCH_TYPE, MATCH_TYPE_ALL);
    }

    public void startMatch(final VoipCallView callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A second startMatch during MATCHING is ignored. Otherwise stop first ends the
                // previous session (e.g. CHAT to ENDED), then setState jumps straight to MATCHING,
                // since no rule leads into it.
                if (stateMachine.getState() == STATE_MATCHING) {
                    Logger.i(TAG, "pre matching still running!");
                } else {
                    dispatchAction(ACTION_MATCH_STOP);
                    matchCallback = callback;
                    matching = true;
                    charged = false;
                    stateMachine.setState(STATE_MATCHING);
                    execute();
                }
            }
        });

    }

    /**
     * Not posted; most listener paths check matchCallback, so after this they skip both view
     * updates and state changes.
     */
    public void clearCallback() {
        matchCallback = null;
    }

    public void cancelMatch() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchAction(ACTION_MATCH_STOP);
            }
        });
    }

    /**
     * Sends a CancelMatchRequest without touching the state machine, unlike cancelMatch.
     */
    public void stopMatchTask() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new CancelMatchRequest().start();
            }
        });
    }

    public MatchedUser getMatchedUser() {
        return matchedUser;
    }

    public int getMatchType() {
        return matchType;
    }

    /**
     * Not posted to the work thread; needs the orderSeq from a successful onMatched. A second call
     * after a successful one returns false until startMatch or release clears charged.
     */
    public boolean chargeMatch() {
        Logger.i(TAG, "charge match");
        if (!StringUtils.isEmpty(orderSeq) && !charged) {
            charged = true;
            new MatchPayRequest(orderSeq, workThread.getLooper(), chargeCallback).start();
            return true;
        } else {
            Logger.i(TAG, "order seq is null or has charge");
            return false;
        }
    }

    public boolean isCharged() {
        return charged;
    }

    void dispatchAction(int action) {
        // Example: stop in STOPPED has no rule, so it is only logged and execute is not run.
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e(TAG, "no rule for state-action %d-%d", stateMachine.getState(), action);
        } else {
            Logger.i(TAG, "state-action %d-%d", stateMachine.getState(), action);
            stateMachine.doAction(action);
            execute();
        }
    }

    void execute() {
        Logger.i(TAG, "execute state:%d", stateMachine.getState());
        // CHAT and CONNECTING map to empty entry methods; they only wait for the next action.
        switch (stateMachine.getState()) {
            case STATE_MATCHED:
                enterMatched();
                break;
            case STATE_CONNECTING:
                enterConnecting();
                break;
            case STATE_STOPPED:
                enterStopped();
                break;
            case STATE_CHAT:
                enterIdle();
                break;
            case STATE_ENDED:
                enterEnding();
                break;
            case STATE_MATCHING:
                enterMatching();
                break;
            default:
                break;
        }
    }

    void enterMatching() {
        // The first match attempt runs inline on the work thread; without a view no request is
        // made.
        if (!countdownTimer.isStopped()) {
            countdownTimer.stop();
        }
        if (matchCallback != null) {
            matchCallback.onBegin();
            startMatchRunnable.run();
        }
    }

    void enterIdle() {

    }

    void enterMatched() {
        if (matchCallback != null) {
            // matchedUser is non-null here because onMatched sets it before dispatching
            // MATCH_REQUEST; the call is started with that single talker and the matched room id.
            matchCallback.showMatchedUser(matchedUser);
            ArrayList<String> talkers = new ArrayList<>();
            talkers.add(matchedUser.mUid);
            VoipMsgInfo voipMsgInfo = new VoipMsgInfo();
            voipMsgInfo.setRoomId(roomId);
            VoipLogic.getInstance().startVoip(1, null, voipMsgInfo, talkers, false);
        }
    }

    void enterConnecting() {

    }

    void enterStopped() {
        // Clearing matching makes later match results be dropped; removing startMatchRunnable
        // stops any pending VoIP-release poll.
        matching = false;
        handler.removeCallbacks(startMatchRunnable);
        release();
    }

    void release() {
        // Shared cleanup for STOPPED and ENDED: stops the countdown, drops a pending
        // endCallRunnable and allows a new charge.
        if (!countdownTimer.isStopped()) {
            countdownTimer.stop();
        }
        handler.removeCallbacks(endCallRunnable);
        charged = false;
    }

    void enterEnding() {
        // ENDED differs from STOPPED by also asking VoIP to stop the call.
        VoipLogic.getInstance().requestStop();
        release();
    }

    /**
     * Returns the start of the configured match window in epoch minutes, or -1 when the
     * given time lies outside it.
     */
    public static long computeValidTime(long curTimeMs) {
        // Both settings are minutes of the day; when missing they default to 0.
        int startTime = AppContext.getInstance().getAccount().getSettings().getInt(CONFIG_STRANGER_VOIP_START_TIME, 0);
        int endTime = AppContext.getInstance().getAccount().getSettings().getInt(CONFIG_STRANGER_VOIP_END_TIME, 0);
        long timeOffset = -1;
        Date date = new Date(curTimeMs);
        // Minutes since local midnight; zeroTime is the epoch minute of that local midnight.
        int dayMinutes = date.getHours() * 60 + date.getMinutes();
        long zeroTime = curTimeMs / 60000 - dayMinutes;
        // Equal or reversed bounds mean the window wraps past midnight. With both at 0, every time
        // returns zeroTime, except exactly 00:00, which returns zeroTime - 1440.
        if (startTime >= endTime) {
            if (dayMinutes >= startTime && dayMinutes <= MINUTES_OF_DAY) {
                timeOffset = zeroTime + startTime;
            }
            // Example with start 1320 and end 120: at 23:00 (1380) the result is zeroTime + 1320;
            // at 01:00 (60) it is zeroTime - 120, the previous day's 22:00.
            if (dayMinutes <= endTime) {
                timeOffset = zeroTime + startTime - MINUTES_OF_DAY;
            }
        } else if (dayMinutes >= startTime && dayMinutes <= endTime) {
            timeOffset = zeroTime + startTime;
        }
        return timeOffset;
    }
}
