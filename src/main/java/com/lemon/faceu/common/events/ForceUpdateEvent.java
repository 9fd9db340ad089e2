/*
 * Event carrying an update JSONObject and an int version; the constructor sets only the inherited
 * id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;
import org.json.JSONObject;

public class ForceUpdateEvent extends BaseEvent {

    public JSONObject updateInfo;
    public int version;

    public ForceUpdateEvent() {
        id = "ForceUpdateEvent";
    }
}
