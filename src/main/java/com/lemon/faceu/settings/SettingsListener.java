package com.lemon.faceu.settings;

import org.json.JSONObject;

/**
 * Hears the result of a global config request; on success with the upgrade data.
 */
public interface SettingsListener {
    /**
     * Read upgradeData only when success is true, as the type's comment states.
     */
    void onConfigResult(boolean success, JSONObject upgradeData);
}
