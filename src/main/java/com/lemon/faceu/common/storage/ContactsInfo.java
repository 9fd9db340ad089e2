/*
 * Holds one contact's profile and tracks which fields have been assigned, so a database write can
 * carry only those columns. Each setter ORs its own bit into dirtyFlags, fromCursor fills the
 * object through those setters, and toContentValues turns the set bits into column/value pairs via
 * toMaskedContentValues. Bits and column names are paired by hand in the setters, fromCursor and
 * toMaskedContentValues, and the three must stay in agreement. getDisplayName and matchesKeyword
 * use the faceId, nickname and remarkName fields for display and search.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.Serializable;

public class ContactsInfo implements Serializable {
    /**
     * 好友uid
     */
    String mUid;
    /**
     * 好友账号
     */
    String faceId;
    /**
     * 好友昵称
     */
    String nickname;
    /**
     * 好友备注名
     */
    String remarkName;
    /**
     * 好友头像url
     */
    String avatarUrl;
    /**
     * 性别
     */
    int sex;
    /**
     * 等级
     */
    int level;
    /**
     * 好友地区(国)
     */
    String regionCountry;
    /**
     * 好友地区(省)
     */
    String regionProvince;
    /**
     * 好友地区(市)
     */
    String regionCity;

    /**
     * 好友个性签名
     */
    String sign;
    /**
     * 发送的分数
     */
    int sendScore;
    /**
     * 收到的分数
     */
    int recvScore;
    /**
     * 对应的闺蜜
     */
    String bestFriend;
    /**
     * 聊天版本
     */
    int chatVersion;

    /**
     * Bit set of assigned fields: uid 1, faceId 2, nickname 4, remarkname 8, avatarUrl 0x10, sex
     * 0x20, level 0x40, regionCountry 0x80, regionProvince 0x100, regionCity 0x200, sign 0x400,
     * sendscore 0x800, recvscore 0x1000, bestfriend 0x2000, chatversion 0x4000. Nothing in this
     * class clears a bit.
     */
    int dirtyFlags;

    public ContactsInfo() {
    }

    /**
     * Copies field by field, including dirtyFlags, so the copy writes the same columns as its
     * source. String fields share the same immutable objects.
     */
    public ContactsInfo(ContactsInfo src) {
        mUid = src.mUid;
        faceId = src.faceId;
        nickname = src.nickname;
        remarkName = src.remarkName;
        avatarUrl = src.avatarUrl;
        regionCountry = src.regionCountry;
        regionProvince = src.regionProvince;
        regionCity = src.regionCity;
        sign = src.sign;
        sex = src.sex;
        level = src.level;
        sendScore = src.sendScore;
        recvScore = src.recvScore;
        bestFriend = src.bestFriend;
        dirtyFlags = src.dirtyFlags;
        chatVersion = src.chatVersion;
    }

    /**
     * Reading through the setters marks all 15 bits, so after a full load dirtyFlags includes
     * 0x7FFF and toContentValues emits every column. Any exception is wrapped in ConvertException,
     * and fields set before the failure keep their new values.
     */
    public void fromCursor(Cursor c) throws ConvertException {

        try {
            setUid(c.getString(c.getColumnIndex("uid")));
            setFaceId(c.getString(c.getColumnIndex("faceId")));
            setNickname(c.getString(c.getColumnIndex("nickname")));
            setRemarkName(c.getString(c.getColumnIndex("remarkname")));
            setAvatarUrl(c.getString(c.getColumnIndex("avatarUrl")));
            setSex(c.getInt(c.getColumnIndex("sex")));
            setLevel(c.getInt(c.getColumnIndex("level")));
            setSign(c.getString(c.getColumnIndex("sign")));
            setRegionCountry(c.getString(c.getColumnIndex("regionCountry")));
            setRegionProvince(c.getString(c.getColumnIndex("regionProvince")));
            setRegionCity(c.getString(c.getColumnIndex("regionCity")));
            setSendScore(c.getInt(c.getColumnIndex("sendscore")));
            setRecvScore(c.getInt(c.getColumnIndex("recvscore")));
            setBestFriend(c.getString(c.getColumnIndex("bestfriend")));
            setChatVersion(c.getInt(c.getColumnIndex("chatversion")));
        } catch (Exception e) {
            throw new ConvertException("ContactsInfo convert failed. ", e);
        }
    }

    /**
     * Emits only the columns whose setters have been called.
     */
    public ContentValues toContentValues() {
        return toMaskedContentValues(dirtyFlags);
    }

    /**
     * Each tested bit selects one column. For example, maskFlags 0x6 yields only faceId and
     * nickname, and 0 yields an empty ContentValues. The > 0 tests work because every bit used is
     * below the sign bit.
     */
    public ContentValues toMaskedContentValues(int maskFlags) {
        ContentValues values = new ContentValues();
        if ((maskFlags & 1) > 0) {
            values.put("uid", getUid());
        }

        if ((maskFlags & 2) > 0) {
            values.put("faceId", getFaceId());
        }

        if ((maskFlags & 4) > 0) {
            values.put("nickname", getNickname());
        }

        if ((maskFlags & 8) > 0) {
            values.put("remarkname", getRemarkName());
        }

        if ((maskFlags & 0x10) > 0) {
            values.put("avatarUrl", getAvatarUrl());
        }

        if ((maskFlags & 0x20) > 0) {
            values.put("sex", getSex());
        }

        if ((maskFlags & 0x40) > 0) {
            values.put("level", getLevel());
        }

        if ((maskFlags & 0x80) > 0) {
            values.put("regionCountry", getRegionCountry());
        }

        if ((maskFlags & 0x100) > 0) {
            values.put("regionProvince", getRegionProvince());
        }

        if ((maskFlags & 0x200) > 0) {
            values.put("regionCity", getRegionCity());
        }

        if ((maskFlags & 0x400) > 0) {
            values.put("sign", getSign());
        }

        if ((maskFlags & 0x800) > 0) {
            values.put("sendscore", getSendScore());
        }

        if ((maskFlags & 0x1000) > 0) {
            values.put("recvscore", getRecvScore());
        }

        if ((maskFlags & 0x2000) > 0) {
            values.put("bestfriend", getBestFriend());
        }

        if ((maskFlags & 0x4000) > 0) {
            values.put("chatversion", getChatVersion());
        }
        return values;
    }

    public String getUid() {
        return mUid;
    }

    /**
     * Every setter marks its bit before storing the value, even when the value is unchanged, so
     * calling a setter puts that column into the next toContentValues.
     */
    public void setUid(String uid) {
        dirtyFlags |= 1;
        this.mUid = uid;
    }

    public int getChatVersion() {
        return chatVersion;
    }

    public void setChatVersion(int chatVersion) {
        dirtyFlags |= 0x4000;
        this.chatVersion = chatVersion;
    }

    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId) {
        dirtyFlags |= 2;
        this.faceId = faceId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        dirtyFlags |= 4;
        this.nickname = nickname;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        dirtyFlags |= 8;
        this.remarkName = remarkName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        dirtyFlags |= 0x10;
        this.avatarUrl = avatarUrl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        dirtyFlags |= 0x20;
        this.sex = sex;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        dirtyFlags |= 0x40;
        this.level = level;
    }

    public String getRegionCountry() {
        return regionCountry;
    }

    public void setRegionCountry(String regionCountry) {
        dirtyFlags |= 0x80;
        this.regionCountry = regionCountry;
    }

    public String getRegionProvince() {
        return regionProvince;
    }

    public void setRegionProvince(String regionProvince) {
        dirtyFlags |= 0x100;
        this.regionProvince = regionProvince;
    }

    public String getRegionCity() {
        return regionCity;
    }

    public void setRegionCity(String regionCity) {
        dirtyFlags |= 0x200;
        this.regionCity = regionCity;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        dirtyFlags |= 0x400;
        this.sign = sign;
    }

    public int getSendScore() {
        return sendScore;
    }

    public void setSendScore(int sendScore) {
        dirtyFlags |= 0x800;
        this.sendScore = sendScore;
    }

    public int getRecvScore() {
        return recvScore;
    }

    public void setRecvScore(int recvScore) {
        dirtyFlags |= 0x1000;
        this.recvScore = recvScore;
    }

    public String getBestFriend() {
        return bestFriend;
    }

    public void setBestFriend(String bestFriend) {
        dirtyFlags |= 0x2000;
        this.bestFriend = bestFriend;
    }

    /**
     * Priority is remarkName, then nickname, then faceId, and empty names are skipped. For
     * example, remark "" and nickname "Amy" give "Amy"; with all three null, the result is the
     * empty string.
     */
    public String getDisplayName() {
        String name = faceId;
        if (!StringUtils.isEmpty(nickname)) {
            name = nickname;
        }
        if (!StringUtils.isEmpty(remarkName)) {
            name = remarkName;
        }

        return StringUtils.nullToEmpty(name);
    }

    /**
     * Case-insensitive substring match on faceId, nickname and remarkName that stops at the first
     * hit. An empty keyword matches any contact with one of these fields non-empty, and a null
     * keyword throws at toLowerCase.
     */
    public boolean matchesKeyword(String keyword) {
        String lowerKeyword = keyword.toLowerCase();
        if (!StringUtils.isEmpty(faceId) && faceId.toLowerCase().contains(lowerKeyword)) {
            return true;
        }
        if (!StringUtils.isEmpty(nickname) && nickname.toLowerCase().contains(lowerKeyword)) {
            return true;
        }
        if (!StringUtils.isEmpty(remarkName) && remarkName.toLowerCase().contains(lowerKeyword)) {
            return true;
        }
        return false;
    }

    /**
     * Lets callers see which columns a pending write would touch.
     */
    public int getDirtyFlags() {
        return dirtyFlags;
    }
}
