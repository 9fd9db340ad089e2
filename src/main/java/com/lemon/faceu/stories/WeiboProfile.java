/*
 * Converts a profile JSON object into a flat bean with public fields, and back. parseJson turns a
 * string into a JSONObject and hands it to fromJson, which fills each field with a fixed default
 * when its key is absent; toJson writes the fields out under snake_case keys. Flags are held as
 * ints, 1 for true and 0 for false, and gender as a small numeric code, so callers read them as
 * numbers rather than booleans.
 */
package com.lemon.faceu.stories;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain mutable data holder; string fields built by fromJson default to empty when their key is
 * missing.
 */
@NBSInstrumented
public class WeiboProfile {
    public String id;
    public String idstr;
    public String screenName;
    public String name;
    /**
     * Set to -1 by fromJson when the key is missing, as is city.
     */
    public int province;
    public int city;
    public String location;
    public String description;
    public String url;
    public String profileImageUrl;
    public String profileUrl;
    public String domain;
    public String weihaoAlias;
    /**
     * Code set by fromJson: 1 for "m", 2 for "f", 0 for anything else.
     */
    public int gender;
    public int followersCount;
    public int friendsCount;
    public int statusesCount;
    public int favouritesCount;
    public String createdAt;
    /**
     * Flag stored as 1 or 0, like the other boolean-derived fields below.
     */
    public int following;
    public int allowAllActMsg;
    public int geoEnabled;
    public int verified;
    /**
     * -1 when the key is missing.
     */
    public int verifiedType;
    public String remark;
    /**
     * Defaults to 1 when the key is missing, unlike the other flags, which default to 0.
     */
    public int allowAllComment;
    public String avatarLarge;
    public String avatarHd;
    public String verifiedReason;
    public int followMe;
    public int onlineStatus;
    public int biFollowersCount;
    public String lang;
    public String star;
    public String mbtype;
    public String mbrank;
    public String blockWord;

    /**
     * Returns null when the string fails to parse, after printing the stack trace, so callers must
     * null-check the result.
     */
    public static WeiboProfile parseJson(String jsonString) {
        WeiboProfile weiboProfile = null;
        try {
            // Networkbench instrumentation wrapper that builds the JSONObject; a parse error
            // surfaces here as JSONException.
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(jsonString);
            weiboProfile = fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return weiboProfile;
    }

    public static WeiboProfile fromJson(JSONObject json) {
        // Null input gives null output rather than an empty profile.
        if (json == null) {
            return null;
        }

        WeiboProfile weiboProfile = new WeiboProfile();
        // optString with a default does not throw on a missing key, so a partial object still
        // yields a profile with blank fields.
        weiboProfile.id = json.optString("id","");
        weiboProfile.idstr = json.optString("idstr","");
        weiboProfile.screenName = json.optString("screen_name","");
        weiboProfile.name = json.optString("name","");
        weiboProfile.province = json.optInt("province",-1);
        weiboProfile.city = json.optInt("city",-1);
        weiboProfile.location = json.optString("location","");
        weiboProfile.description = json.optString("description","");
        weiboProfile.url = json.optString("url","");
        weiboProfile.profileImageUrl = json.optString("profile_image_url","");
        weiboProfile.profileUrl = json.optString("profile_url","");
        weiboProfile.domain = json.optString("domain","");
        weiboProfile.weihaoAlias = json.optString("weihao","");

        // A missing key defaults to "n", which falls through to 0; for example "f" gives 2 and "x"
        // gives 0.
        String genderAlias = json.optString("gender","n");
        if (genderAlias.equals("m")) {
            weiboProfile.gender = 1;
        } else if (genderAlias.equals("f")) {
            weiboProfile.gender = 2;
        } else {
            weiboProfile.gender = 0;
        }
        weiboProfile.followersCount = json.optInt("followers_count",0);
        weiboProfile.friendsCount = json.optInt("friends_count",0);
        weiboProfile.statusesCount = json.optInt("statuses_count",0);
        weiboProfile.favouritesCount = json.optInt("favourites_count",0);
        weiboProfile.createdAt = json.optString("created_at","");
        // optBoolean without a default treats a missing key as false, so the flag becomes 0.
        weiboProfile.following = json.optBoolean("following") ? 1:0;
        weiboProfile.allowAllActMsg = json.optBoolean("allow_all_act_msg") ? 1:0;
        weiboProfile.geoEnabled = json.optBoolean("geo_enabled") ? 1:0;
        weiboProfile.verified = json.optBoolean("verified") ? 1:0;
        weiboProfile.verifiedType = json.optInt("verified_type",-1);
        weiboProfile.remark = json.optString("remark","");
        // Explicit default of true, so a missing key gives 1.
        weiboProfile.allowAllComment = json.optBoolean("allow_all_comment",true) ? 1:0;
        weiboProfile.avatarLarge = json.optString("avatar_large","");
        weiboProfile.avatarHd = json.optString("avatar_hd","");
        weiboProfile.verifiedReason = json.optString("verified_reason","");
        weiboProfile.followMe = json.optBoolean("follow_me") ? 1:0;
        weiboProfile.onlineStatus = json.optInt("online_status",0);
        weiboProfile.biFollowersCount = json.optInt("bi_followers_count",0);
        weiboProfile.lang = json.optString("lang","");
        weiboProfile.star = json.optString("star","");
        weiboProfile.mbtype = json.optString("mbtype","");
        weiboProfile.mbrank = json.optString("mbrank","");
        weiboProfile.blockWord = json.optString("block_word","");

        return weiboProfile;
    }

    /**
     * Package-private inverse of fromJson; a JSONException from put is printed and the partly
     * filled object is still returned.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.id);
            jsonObject.put("idstr", this.idstr);
            jsonObject.put("screen_name", this.screenName);
            jsonObject.put("name", this.name);
            jsonObject.put("province", this.province);
            jsonObject.put("city", this.city);
            jsonObject.put("location", this.location);
            jsonObject.put("description", this.description);
            jsonObject.put("url", this.url);
            jsonObject.put("profile_image_url", this.profileImageUrl);
            jsonObject.put("profile_url", this.profileUrl);
            jsonObject.put("domain", this.domain);
            jsonObject.put("weihao", this.weihaoAlias);

            // Written as the numeric code held in the field.
            jsonObject.put("gender", this.gender);

            jsonObject.put("followers_count", this.followersCount);
            jsonObject.put("friends_count", this.friendsCount);
            jsonObject.put("statuses_count", this.statusesCount);
            jsonObject.put("favourites_count", this.favouritesCount);
            jsonObject.put("created_at", this.createdAt);
            // Flags are written as their 1 or 0 int values.
            jsonObject.put("following", this.following);
            jsonObject.put("allow_all_act_msg", this.allowAllActMsg);
            jsonObject.put("geo_enabled", this.geoEnabled);
            jsonObject.put("verified", this.verified);
            jsonObject.put("verified_type", this.verifiedType);
            jsonObject.put("remark", this.remark);
            jsonObject.put("allow_all_comment", this.allowAllComment);
            jsonObject.put("avatar_large", this.avatarLarge);
            jsonObject.put("avatar_hd", this.avatarHd);
            jsonObject.put("verified_reason", this.verifiedReason);
            jsonObject.put("follow_me", this.followMe);
            jsonObject.put("online_status", this.onlineStatus);
            jsonObject.put("bi_followers_count", this.biFollowersCount);
            jsonObject.put("lang", this.lang);
            jsonObject.put("star", this.star);
            jsonObject.put("mbtype", this.mbtype);
            jsonObject.put("mbrand", this.mbrank);
            jsonObject.put("block_word", this.blockWord);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
