/*
 * Queues fragment actions under a caller-chosen key for later replay: a growing list of
 * start-fragment Bundles and one pending finish target per key. ensureEntry creates each key's
 * action map on the first add. All public methods lock the instance, and remove drops both kinds
 * of action for a key at once.
 */
package com.lemon.faceu.sdk.g;

import android.os.Bundle;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateDataSaver {
    public static String fragClassKey = "statedatasaver:fragclass";
    public static String fragParamsKey = "statedatasave:fragparams";
    
    Map<String, Map<String, Object>> pendingActions;

    public StateDataSaver() {
        pendingActions = new HashMap<String, Map<String, Object>>();
    }
    
    void ensureEntry(String key) {
        // The synchronized callers make this check-then-put atomic.
        if (!pendingActions.containsKey(key)) {
            pendingActions.put(key, new HashMap<String, Object>());
        }
    }

    public synchronized void remove(String key) {
        pendingActions.remove(key);
    }

    public synchronized void addPendingAction(String key, Bundle params) {
        Logger.d("AfterSaveStateDataSaver", "add pending action, key: " + key);

        ensureEntry(key);
        Map<String, Object> actions = pendingActions.get(key);
        // Bundles are appended in call order, so two calls for one key give a list of two, with
        // the first call's Bundle at index 0.
        List<Bundle> list = (List<Bundle>) actions.get("statedatasaver:startfrag");
        if (list == null) {
            list = new ArrayList<Bundle>();
        }
        list.add(params);
        actions.put("statedatasaver:startfrag", list);
        
        pendingActions.put(key, actions);
    }

    public synchronized List<Bundle> getPendingActions(String key) {
        Logger.d("AfterSaveStateDataSaver", "get pending action, key: " + key);

        Map<String, Object> actions = pendingActions.get(key);

        // Returns the stored list itself, not a copy. The result is null for an unknown key or for
        // a key that has only a finish action.
        return (actions == null) ? null : (List<Bundle>) actions.get("statedatasaver:startfrag");
    }
    
    public synchronized void addPendingFinish(String key, String what) {
        Logger.d("AfterSaveStateDataSaver", "add pending finish action, key: " + key + " fragment: " +  what);

        ensureEntry(key);
        Map<String, Object> actions = pendingActions.get(key);
        // A later call for the same key replaces the earlier target instead of queuing it.
        actions.put("statedatasaver:finishfrag", what);
        pendingActions.put(key, actions);
    }
    
    public synchronized String getPendingFinish(String key) {
        Map<String, Object> actions = pendingActions.get(key);
        
        return (actions == null) ? null : (String) actions.get("statedatasaver:finishfrag");
    }
}
