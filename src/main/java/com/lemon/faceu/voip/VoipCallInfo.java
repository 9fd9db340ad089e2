/*
 * Plain data holder for one voip event passed through callbacks and the interaction queue.
 */
package com.lemon.faceu.voip;

public class VoipCallInfo {
    public String talkerId;
    public long effectId;
    public long timestamp;
    public int effectDuration;
    public int callStatus;
}
