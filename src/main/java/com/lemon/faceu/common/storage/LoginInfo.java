/*
 * Holds one t_login row in memory and tracks which fields have been assigned, so writes can carry
 * just those columns. Every setter ORs its own bit into dirtyFlags before storing the value, and
 * toContentValuesByMask turns set bits back into column/value pairs. readFromCursor fills every
 * field through the setters, so an object loaded from the table has all eighteen bits set and
 * writes back every column, while one built by hand writes only what was set. Nothing in this
 * class clears a bit.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class LoginInfo {
    int loginType = 0;
    String faceuid = null;
    String phone = null;
    /**
     * Until a setter runs, getters return these defaults, e.g. getEmail() gives "" and
     * getCouncode() gives "86" where the other strings give null, yet toContentValues() still
     * leaves these columns out.
     */
    String email = "";
    String councode = "86";
    String uid = null;
    String token = null;
    String nickname = null;
    String figureUrl = null;
    String introPic = null;
    String introVideo = null;
    int sex = 0;
    boolean blockFriend = false;
    int introStatus = 0;
    int likeCount = 0;
    int maleLikeCount = 0;
    int femaleLikeCount = 0;
    long loginTime = 0;
    // Bit mask of the fields set so far; selects the columns written by toContentValues()
    int dirtyFlags = 0;

    /**
     * Every named column must be present: getColumnIndex returns -1 for a missing one, the getter
     * then throws, and that surfaces as ConvertException. Fields set before the failing column
     * keep their new values and bits, and blockfriend is true only for a stored 1.
     */
    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            setLoginType(cursor.getInt(cursor.getColumnIndex("logintype")));
            setFaceuid(cursor.getString(cursor.getColumnIndex("faceuid")));
            setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            setCouncode(cursor.getString(cursor.getColumnIndex("councode")));
            setUid(cursor.getString(cursor.getColumnIndex("uid")));
            setToken(cursor.getString(cursor.getColumnIndex("token")));
            setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            setFigureUrl(cursor.getString(cursor.getColumnIndex("figureurl")));
            setLoginTime(cursor.getLong(cursor.getColumnIndex("logintime")));
            setIntroPic(cursor.getString(cursor.getColumnIndex("intropic")));
            setIntroVideo(cursor.getString(cursor.getColumnIndex("introvideo")));
            setSex(cursor.getInt(cursor.getColumnIndex("sex")));
            setBlockFriend(cursor.getInt(cursor.getColumnIndex("blockfriend")) == 1);
            setIntroStatus(cursor.getInt(cursor.getColumnIndex("introStatus")));
            setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
            setMaleLikeCount(cursor.getInt(cursor.getColumnIndex("maleLikeCount")));
            setFemaleLikeCount(cursor.getInt(cursor.getColumnIndex("femaleLikeCount")));
            setEmail(cursor.getString(cursor.getColumnIndex("email")));
        } catch (Exception e) {
            throw new ConvertException("convert failed", e);
        }
    }

    public ContentValues toContentValues() {
        // A fresh object on which no setter has run yields an empty ContentValues.
        return toContentValuesByMask(this.dirtyFlags);
    }

    public ContentValues toContentValuesByMask(int nMask) {
        // Bit k (value 2^k) maps to one column for k from 0 to 17, and higher bits are ignored.
        // Example: mask 36 = 4 + 32 puts only phone and token; mask 262143, all eighteen bits,
        // puts every column.
        ContentValues values = new ContentValues();
        if ((nMask & 1) > 0) {
            values.put("logintype", Integer.valueOf(getLoginType()));
        }
        if ((nMask & 2) > 0) {
            // A null string is still put, so a set-but-null field writes NULL rather than being
            // skipped.
            values.put("faceuid", getFaceuid());
        }
        if ((nMask & 4) > 0) {
            values.put("phone", getPhone());
        }
        if ((nMask & 8) > 0) {
            values.put("councode", getCouncode());
        }
        if ((nMask & 16) > 0) {
            values.put("uid", getUid());
        }
        if ((nMask & 32) > 0) {
            values.put("token", getToken());
        }
        if ((nMask & 64) > 0) {
            values.put("nickname", getNickname());
        }
        if ((nMask & 128) > 0) {
            values.put("figureurl", getFigureUrl());
        }
        if ((nMask & 256) > 0) {
            values.put("logintime", Long.valueOf(getLoginTime()));
        }
        if ((nMask & 512) > 0) {
            values.put("intropic", getIntroPic());
        }
        if ((nMask & 1024) > 0) {
            values.put("introvideo", getIntroVideo());
        }
        if ((nMask & 2048) > 0) {
            values.put("sex", Integer.valueOf(getSex()));
        }
        if ((nMask & 4096) > 0) {
            // The boolean is stored as 1 or 0, matching readFromCursor's == 1 test.
            values.put("blockfriend", Integer.valueOf(isBlockFriend() ? 1 : 0));
        }
        if ((nMask & 8192) > 0) {
            values.put("introStatus", Integer.valueOf(getIntroStatus()));
        }
        if ((nMask & 16384) > 0) {
            values.put("likeCount", Integer.valueOf(getLikeCount()));
        }
        if ((32768 & nMask) > 0) {
            values.put("maleLikeCount", Integer.valueOf(getMaleLikeCount()));
        }
        if ((65536 & nMask) > 0) {
            values.put("femaleLikeCount", Integer.valueOf(getFemaleLikeCount()));
        }
        if ((131072 & nMask) > 0) {
            values.put("email", getEmail());
        }
        return values;
    }

    public int getLoginType() {
        return this.loginType;
    }

    public void setLoginType(int loginType) {
        // Any call marks its column, even one storing the value already held, so that column joins
        // the next write.
        this.dirtyFlags |= 1;
        this.loginType = loginType;
    }

    public String getFaceuid() {
        return this.faceuid;
    }

    public void setFaceuid(String faceuid) {
        this.dirtyFlags |= 2;
        this.faceuid = faceuid;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.dirtyFlags |= 4;
        this.phone = phone;
    }

    public String getCouncode() {
        return this.councode;
    }

    public void setCouncode(String councode) {
        this.dirtyFlags |= 8;
        this.councode = councode;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.dirtyFlags |= 16;
        this.uid = uid;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.dirtyFlags |= 32;
        this.token = token;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.dirtyFlags |= 64;
        this.nickname = nickname;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        // email owns the highest bit, 131072 (2^17), though its accessors sit between nickname and
        // figureUrl; readFromCursor sets it last, after every other column has been read.
        this.dirtyFlags |= 131072;
        this.email = email;
    }

    public String getFigureUrl() {
        return this.figureUrl;
    }

    public void setFigureUrl(String figureUrl) {
        this.dirtyFlags |= 128;
        this.figureUrl = figureUrl;
    }

    public long getLoginTime() {
        return this.loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.dirtyFlags |= 256;
        this.loginTime = loginTime;
    }

    public String getIntroVideo() {
        return this.introVideo;
    }

    public void setIntroVideo(String introVideo) {
        this.dirtyFlags |= 1024;
        this.introVideo = introVideo;
    }

    public String getIntroPic() {
        return this.introPic;
    }

    public void setIntroPic(String introPic) {
        this.dirtyFlags |= 512;
        this.introPic = introPic;
    }

    public int getSex() {
        return this.sex;
    }

    public void setSex(int sex) {
        this.dirtyFlags |= 2048;
        this.sex = sex;
    }

    public boolean isBlockFriend() {
        return this.blockFriend;
    }

    public void setBlockFriend(boolean blockFriend) {
        this.dirtyFlags |= 4096;
        this.blockFriend = blockFriend;
    }

    public int getIntroStatus() {
        return this.introStatus;
    }

    public void setIntroStatus(int introStatus) {
        this.dirtyFlags |= 8192;
        this.introStatus = introStatus;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.dirtyFlags |= 16384;
        this.likeCount = likeCount;
    }

    public int getMaleLikeCount() {
        return this.maleLikeCount;
    }

    public void setMaleLikeCount(int maleLikeCount) {
        this.dirtyFlags |= 32768;
        this.maleLikeCount = maleLikeCount;
    }

    public int getFemaleLikeCount() {
        return this.femaleLikeCount;
    }

    public void setFemaleLikeCount(int femaleLikeCount) {
        this.dirtyFlags |= 65536;
        this.femaleLikeCount = femaleLikeCount;
    }
}
