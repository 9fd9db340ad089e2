/*
 * Holds one self-introduction's local media paths, remote URLs, location and status numbers, and
 * converts it to and from a JSON string. toJsonString writes the same twelve keys that fromJson
 * reads, so its output can be read back by fromJson. Both methods use org.json and pass its
 * JSONException on to the caller.
 */
package com.lemon.faceu.stranger.misc;

import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceInfo {

    public String decoratePicPath;
    public String originVideoPath;
    public String composerVideoPath;
    public String introPicUrl;
    public String introVideoUrl;

    public double longitude;
    public double latitude;

    public int state;

    public int introStatus;

    public int burnTime;

    public boolean isSilent;
    public String mixAudioPath;

    /**
     * Every key is read with a strict getter. A string that lacks any of the twelve keys, or holds
     * a value of the wrong type, throws JSONException instead of leaving a default; state, for
     * example, must be present and numeric.
     */
    public static IntroduceInfo fromJson(String jsonString) throws JSONException {

        IntroduceInfo info = new IntroduceInfo();
        JSONObject jsonObject = new JSONObject(jsonString);

        // Key names are case-sensitive and must match the ones toJsonString writes.
        info.state = jsonObject.getInt("state");

        info.decoratePicPath = jsonObject.getString("decoratePicPath");
        info.originVideoPath = jsonObject.getString("originVideoPath");
        info.composerVideoPath = jsonObject.getString("composerVideoPath");

        info.introPicUrl = jsonObject.getString("introPicUrl");
        info.introVideoUrl = jsonObject.getString("introVideoUrl");

        info.mixAudioPath = jsonObject.getString("mixAudioPath");
        info.isSilent = jsonObject.getBoolean("isSilent");

        info.longitude = jsonObject.getDouble("longitude");
        info.latitude = jsonObject.getDouble("latitude");

        info.introStatus = jsonObject.getInt("introStatus");

        info.burnTime = jsonObject.getInt("burnTime");

        return info;
    }

    /**
     * Throws JSONException if longitude or latitude is NaN or infinite, because org.json's put
     * rejects such doubles.
     */
    public String toJsonString() throws JSONException {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("state", this.state);

        jsonObject.put("decoratePicPath", StringUtils.nullToEmpty(decoratePicPath));
        jsonObject.put("originVideoPath", StringUtils.nullToEmpty(originVideoPath));
        jsonObject.put("composerVideoPath", StringUtils.nullToEmpty(composerVideoPath));

        jsonObject.put("introPicUrl", StringUtils.nullToEmpty(introPicUrl));
        jsonObject.put("introVideoUrl", StringUtils.nullToEmpty(introVideoUrl));

        jsonObject.put("longitude", longitude);
        jsonObject.put("latitude", latitude);

        jsonObject.put("isSilent", isSilent);
        jsonObject.put("mixAudioPath", StringUtils.nullToEmpty(mixAudioPath));

        jsonObject.put("introStatus", introStatus);

        jsonObject.put("burnTime", burnTime);

        return jsonObject.toString();
    }
}
