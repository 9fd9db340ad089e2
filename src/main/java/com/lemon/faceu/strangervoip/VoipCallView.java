/*
 * Declares the display operations a stranger voice-call screen exposes: matching progress, the
 * matched user, nickname, avatar and sex selection, call start and duration, mute state, room
 * members, the call itself, and errors.
 */
package com.lemon.faceu.strangervoip;

import java.util.List;

public interface VoipCallView {
    public void showMatchedUser(StrangerMatchLogic.MatchedUser user);

    public void setCallDuration(long seconds);

    public void setMuted(boolean mute);

    public void showRoomUsers(String roomId, List<String> uids);

    public void showMatching();

    public void hideMatching();

    public void showNickname(String nickname);

    public void showAvatar(String url);

    public void setSexSelected(int sex);

    public void showCallStarted();

    public void showVoipCall(com.lemon.faceu.voip.VoipCallInfo voipCall);

    public void onBegin();

    public void showError(int errorCode, String errmsg);
}
