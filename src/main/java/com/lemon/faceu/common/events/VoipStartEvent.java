/*
 * Event carrying a mode, a callType that starts at -1, a MsgInfo caller, a VoipMsgInfo callee and
 * a list of names; construction sets only the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VoipMsgInfo;
import com.lemon.faceu.sdk.d.BaseEvent;
import java.util.ArrayList;

public class VoipStartEvent extends BaseEvent {

    public int mode;
    public int callType = -1;
    public MsgInfo caller;
    public VoipMsgInfo callee;
    public ArrayList<String> names;

    public VoipStartEvent() {
        this.id = "VoipStartEvent";
    }
}
