/*
 * Event carrying visible, animated and alpha; the constructor sets both flags false and alpha to
 * -1.0f rather than 0, plus the id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public class ThreeTabVisibleEvent extends BaseEvent {

    public boolean visible;
    public boolean animated;
    public float alpha;

    public ThreeTabVisibleEvent() {
        id = "ThreeTabVisibleEvent";
        visible = false;
        animated = false;
        alpha = -1.0f;
    }
}
