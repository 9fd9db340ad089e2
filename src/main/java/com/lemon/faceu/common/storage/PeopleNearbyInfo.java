/*
 * Holds one nearby-user entry parsed from a JSON object. It keeps a rounded distance label next to
 * the raw metre count, sets its status from the relation value, and chooses a display name
 * according to that relation.
 */
package com.lemon.faceu.common.storage;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleNearbyInfo implements Serializable {

    String mUid;

    String faceId;

    String nickname;

    String distanceText;

    int distanceMeters;

    int relation;

    String mark;

    boolean checked = false;

    int status;

    public PeopleNearbyInfo() {

    }


    public PeopleNearbyInfo(JSONObject jsonObject) {

        try {
            mUid = jsonObject.getString("uid");
            faceId = jsonObject.getString("faceid");
            nickname = jsonObject.getString("nickname");
            // The relation arrives as a string under key if and is parsed to an int. A value of 1
            // sets status to 2, 0 sets it to 0, and any other value leaves status at its default
            // of 0.
            relation = StringUtils.parseInt(jsonObject.getString("if"));
            mark = jsonObject.getString("mark");
            // The same distance string feeds both the label and the numeric value.
            distanceText = formatDistance(jsonObject.getString("distance"));
            distanceMeters = StringUtils.parseInt(jsonObject.getString("distance"));

            if (relation == 1) {
                status = 2;
            } else if (relation == 0) {
                status = 0;
            }

        } catch (JSONException e) {

            // A missing key stops parsing here; fields read before it stay set and the rest keep
            // their defaults.
            Logger.e("PeopleNearbyInfo", "catch JSONException error:" + e.toString());

        }
    }


    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getDisplayName() {

        // Relation 1 prefers mark, then nickname, then faceId, while relation 0 skips mark. Any
        // other relation, or all candidates being empty, gives an empty string.
        if (relation == 0) {

            if (!StringUtils.isEmpty(nickname)) {

                return nickname;

            }

            if (!StringUtils.isEmpty(faceId)) {
                return faceId;
            }

        } else if (relation == 1) {

            if (!StringUtils.isEmpty(mark)) {
                return mark;
            }

            if (!StringUtils.isEmpty(nickname)) {
                return nickname;
            }

            if (!StringUtils.isEmpty(faceId)) {
                return faceId;
            }

        }

        return "";

    }


    public String getFaceId() {
        return faceId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUid() {
        return mUid;
    }

    public String getDistanceText() {
        return distanceText;
    }

    String formatDistance(String src) {

        int distanceNum = StringUtils.parseInt(src);

        int remainder = distanceNum % 10;

        // Rounds up past the next multiple of 10: 123 has remainder 3 and becomes 130, and an
        // exact 120 also becomes 130.
        int resultNum = distanceNum + 10 - remainder;

        String resultStr = resultNum + "米以内";

        return resultStr;

    }

    public int getRelation() {
        return relation;
    }

    public int getDistanceMeters() {
        return distanceMeters;
    }
}
