/*
 * Callback receiving a success flag and a JSON object as one result.
 */
package com.lemon.faceu.settings;

import org.json.JSONObject;

public interface SettingResultCallback {
    void onResult(boolean isOK, JSONObject jsonObject);
}
