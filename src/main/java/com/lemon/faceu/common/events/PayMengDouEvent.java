/*
 * Event carrying a long amount, exposed as a public field and through getAmount, which returns it
 * unchanged.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class PayMengDouEvent extends BaseEvent {

    public PayMengDouEvent() {
        id = "PayMengDouEvent";
    }

    public long amount;

    public long getAmount() {
        return amount;
    }
}
