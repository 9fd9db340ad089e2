/*
 * Holds one nearby user and converts it to and from JSON. toJson writes null URLs as empty strings
 * and base64-encodes city and region. fromJson reverses both steps, so a record survives a round
 * trip.
 */
package com.lemon.faceu.stranger.watch;

import com.lemon.faceu.sdk.utils.CharUtils;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class
        Stranger {
    public String uid;
    public String picUrl;
    public String videoUrl;
    public double latitude, longitude;
    /**
     * Kept as a string, with "1" meaning liked, and serialised under the key islike.
     */
    public String liked = "0";
    public int sex = 0;
    public String city;
    public String region;

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("uid", uid);
        jsonObj.put("picUrl", StringUtils.nullToEmpty(picUrl));
        jsonObj.put("videoUrl", StringUtils.nullToEmpty(videoUrl));
        jsonObj.put("latitude", latitude);
        jsonObj.put("longitude", longitude);
        jsonObj.put("city", CharUtils.base64Encode(city));
        jsonObj.put("region", CharUtils.base64Encode(region));
        jsonObj.put("islike", liked);
        jsonObj.put("sex", sex);
        return jsonObj;
    }

    public void fromJson(JSONObject jsonObj) throws JSONException {
        uid = jsonObj.getString("uid");
        // Turns the empty string that toJson wrote for a null URL back into null.
        picUrl = emptyToNull(jsonObj.getString("picUrl"));
        videoUrl = emptyToNull(jsonObj.getString("videoUrl"));
        latitude = jsonObj.getDouble("latitude");
        longitude = jsonObj.getDouble("longitude");
        liked = jsonObj.optString("islike", "0");
        sex = jsonObj.optInt("sex", 0);
        // getString throws when city or region is missing, and base64DecodeStrict may throw on bad
        // input. Either way, both fields are reset to empty strings together.
        try {
            city = CharUtils.base64DecodeStrict(jsonObj.getString("city"));
            region = CharUtils.base64DecodeStrict(jsonObj.getString("region"));
        } catch (Exception err) {
            city = "";
            region = "";
        }
    }

    /**
     * Returns null for null or empty input and any other string unchanged.
     */
    static String emptyToNull(String str) {
        if (str == null) {
            return str;
        }

        if (str.length() == 0) {
            return null;
        }
        return str;
    }
}
