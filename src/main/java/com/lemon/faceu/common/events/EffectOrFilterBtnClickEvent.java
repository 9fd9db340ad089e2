/*
 * Event built from a button type and index; the constructor copies both before setting id, so the
 * zero field defaults are always overwritten.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class EffectOrFilterBtnClickEvent extends BaseEvent {

    public int btnType = 0;
    public int btnIndex = 0;

    public EffectOrFilterBtnClickEvent(int btnType, int btnIndex) {
        this.btnType = btnType;
        this.btnIndex = btnIndex;
        this.id = "EffectOrFilterBtnClickEvent";
    }
}
