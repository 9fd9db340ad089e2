/*
 * Holds one row of the friendreg table and tracks in a bit mask which fields have been set. Each
 * setter ORs its bit into dirtyFlags, and toContentValues turns the set bits into column values.
 * As a result, only the fields assigned since creation are written, or all five after fromCursor.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class FriendRegInfo {
    String uid;
    String phone;
    long dtime;
    String nickname;
    String faceId;


    /**
     * Bits: 1<<1 dtime, 1<<2 uid, 1<<3 phone, 1<<4 nickname, 1<<5 faceid; once a bit is set,
     * nothing here clears it.
     */
    int dirtyFlags; //for update


    public FriendRegInfo(){

    }

    /**
     * Copies the dirty mask as well, so the copy writes the same columns as its source.
     */
    public  FriendRegInfo(FriendRegInfo other){
        this.dtime=other.getDtime();
        this.uid=other.getUid();
        this.phone = other.getPhone();
        this.nickname = other.getNickname();
        this.faceId = other.getFaceId();
        this.dirtyFlags=other.dirtyFlags;
    }

    /**
     * Goes through the setters, so a loaded object has all five bits set; any exception while
     * reading is rethrown as ConvertException with the cause attached.
     */
    public void fromCursor(Cursor cursor) throws ConvertException {
        try{
            setDtime(cursor.getLong(cursor.getColumnIndex("dtime")));
            setUid(cursor.getString(cursor.getColumnIndex("uid")));
            setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            setFaceId(cursor.getString(cursor.getColumnIndex("faceid")));
        } catch ( Exception e){
            throw new ConvertException("CursorConvertException on FriendRegInfo, ", e);
        }
    }

    public ContentValues toContentValues() {
        return toContentValuesByFlags(dirtyFlags);
    }

    /**
     * For example, after setUid and setPhone on a new object the flags are 4|8 = 12, and the
     * result holds only uid and phone; flags of 0 yield an empty ContentValues.
     */
    public ContentValues toContentValuesByFlags(int flags){
        ContentValues values = new ContentValues();
        if((flags&(1<<1))>0)
            values.put("dtime", getDtime());
        if((flags&(1<<2))>0)
            values.put("uid", getUid());
        if((flags&(1<<3))>0)
            values.put("phone", getPhone());
        if((flags&(1<<4))>0)
            values.put("nickname", getNickname());
        if((flags&(1<<5))>0)
            values.put("faceid", getFaceId());
        return values;
    }




    public long getDtime() {
        return dtime;
    }

    public void setDtime(long dtime){
        dirtyFlags |= (1<<1);
        this.dtime = dtime;
    }


    public String getUid() {
        return uid;
    }

    public void setUid(String uid){
        dirtyFlags |= (1<<2);
        this.uid = uid;
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone){
        dirtyFlags |= (1<<3);
        this.phone = phone;
    }


    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname){
        dirtyFlags |= (1<<4);
        this.nickname = nickname;
    }


    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId){
        dirtyFlags |= (1<<5);
        this.faceId = faceId;
    }


}
