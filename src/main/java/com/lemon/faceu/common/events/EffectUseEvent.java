/*
 * Event carrying an effect path and a numeric effect id; the constructor sets only the inherited
 * id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class EffectUseEvent extends BaseEvent {

    public EffectUseEvent() {
        id = "EffectUseEvent";
    }

    public String effectPath;
    public int effectId;
}
