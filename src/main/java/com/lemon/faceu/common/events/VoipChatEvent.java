/*
 * Event bundling a chatId, type, status, elapsed time, sessionId, errorCode and peerId; all stay 0
 * or null until set, since the constructor only sets the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class VoipChatEvent extends BaseEvent {

    public long chatId;
    public int type;
    public int status;
    public long elapsed;
    public String sessionId;
    public int errorCode;
    public String peerId;

    public VoipChatEvent() {
        this.id = "VoipChatEvent";
    }
}
