/*
 * Base class every channel extends: subclasses must implement the three abstract report methods,
 * while reportObjectMap does nothing unless a subclass overrides it.
 */
package com.lemon.faceu.statistics2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ReportChannel {
    private int reportVersion = 11;

    protected abstract void reportEvent(String eventId, Map<String, String> map);

    protected abstract void reportWithDuration(String eventId, Map<String, String> map, int i);

    protected abstract void reportJson(String eventId, JSONObject jSONObject);

    protected void reportObjectMap(String eventId, HashMap<String, Object> map) {
    }
}
