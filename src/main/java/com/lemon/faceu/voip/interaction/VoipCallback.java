/*
 * Listener contract for voip activity: event info, sent messages, friend list changes, call start,
 * end and failure with an int reason, duration ticks, mute changes and loaded session records.
 */
package com.lemon.faceu.voip.interaction;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VoipMsgInfo;
import com.lemon.faceu.voip.VoipCallInfo;

import java.util.List;

public interface VoipCallback {

    void onVoipEvent(VoipCallInfo callInfo);

    void onMessageSent(String talkerId);

    void onFriendsUpdated(String selfId, List<String> friends);

    void onCallStarted(String sessionId, String friendId);

    void onCallEnded(String sessionId, String callerId);

    void onCallFailed(String sessionId, String callerId, int reason);

    void onDurationUpdate(long duration);

    void onMuteChanged(boolean isMute);

    void onSessionInfoLoaded(MsgInfo msgInfo, VoipMsgInfo voipMsgInfo);
}
