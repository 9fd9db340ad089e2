/*
 * Holds one friend-request entry and moves it between a server JSON object, a database cursor and
 * ContentValues. Each setter ORs a bit into dirtyFlags, and toContentValues writes only the
 * columns whose bits are set, so a record built from JSON writes just the fields that constructor
 * assigned. readFromCursor assigns the fields directly and leaves dirtyFlags untouched, while the
 * copy constructor carries the source's flags over. figureUrl, province and city have no setter,
 * so their columns are written only when a caller passes flags naming them to toContentValuesFor.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.common.R;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 好友申请相关信息, 可由 json 或数据库游标构造
 */
public class ModContactInfo implements Serializable {

    int msgType = 0;

    String uid;

    String faceUid;

    String nickname;

    int srcType;

    String message;

    int dtime;

    int acceptType;

    String province;

    String city;

    String figureUrl;

    /**
     * Starts at 0 and is set to 0 again by both JSON branches; only setRead or a cursor read
     * changes it.
     */
    int read = 0;


    public ModContactInfo() {
        // The field initializer has already set 0 before this body runs, even though the field is
        // declared at the end of the class.
        dirtyFlags = 0;
    }


    public ModContactInfo(ModContactInfo src) {
        msgType = src.msgType;
        uid = src.uid;
        figureUrl = src.figureUrl;
        nickname = src.nickname;
        srcType = src.srcType;
        message = src.message;
        dtime = src.dtime;
        acceptType = src.acceptType;
        province = src.province;
        city = src.city;
        read = src.read;
        faceUid = src.faceUid;
        // The dirty bits are copied too, so the copy writes the same columns as the source.
        dirtyFlags = src.dirtyFlags;
    }

    public ModContactInfo(JSONObject jsonObject) {

        try {
            // This assignment sets no dirty bit; a type other than 20 or 21 leaves every other
            // field unset and the flags at zero.
            msgType = jsonObject.getInt("t");

            // Type 20 reads the source type from key s and the message from key m, and starts the
            // accept type at 0.
            if (msgType == 20) {

                setUid(jsonObject.getString("u"));
                setNickname(jsonObject.getString("n"));
                setSrcType(jsonObject.getInt("s"));
                setMessage(jsonObject.getString("m"));
                setDtime(jsonObject.getInt("d"));
                setAcceptType(0);
                setRead(0);
                // Calling setMsgType after the direct assignment above is what sets bit 0x8, so
                // msgtype is written along with the other columns.
                setMsgType(msgType);
                setFaceUid(jsonObject.getString("f"));

            } else if (msgType == 21) {

                // Type 21 reads the source type from key st instead of s, stores an empty message
                // and takes the accept type from key r.
                setUid(jsonObject.getString("u"));
                setNickname(jsonObject.getString("n"));
                setSrcType(jsonObject.getInt("st"));
                setMessage("");
                setDtime(jsonObject.getInt("d"));
                setAcceptType(jsonObject.getInt("r"));

                setRead(0);
                setMsgType(msgType);
                setFaceUid(jsonObject.getString("f"));
            }

            Logger.i("ModContactInfo", "true");

        } catch (Exception e) {

            // A missing key or a value of the wrong type lands here. Fields set before the failure
            // keep their values and dirty bits, and nothing is rethrown.
            Logger.e("ModContactInfo", "false, " + e.getMessage());
        }
    }

    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            // Any exception from the cursor is rethrown as a ConvertException carrying its
            // message; fields read before it keep their new values.
            msgType = cursor.getInt(cursor.getColumnIndex("msgtype"));
            uid = cursor.getString(cursor.getColumnIndex("uid"));
            figureUrl = cursor.getString(cursor.getColumnIndex("figureurl"));
            nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            srcType = cursor.getInt(cursor.getColumnIndex("srctype"));
            message = cursor.getString(cursor.getColumnIndex("message"));
            dtime = cursor.getInt(cursor.getColumnIndex("dtime"));
            acceptType = cursor.getInt(cursor.getColumnIndex("accept_type"));
            province = cursor.getString(cursor.getColumnIndex("province"));
            city = cursor.getString(cursor.getColumnIndex("city"));
            read = cursor.getInt(cursor.getColumnIndex("read"));
            faceUid = cursor.getString(cursor.getColumnIndex("faceuid"));
        } catch (Exception ex) {
            throw new ConvertException("ModContactInfo convert failed, " + ex.getMessage());
        }
    }

    public ContentValues toContentValues() {
        // Writes only the fields marked since construction or copy, so an instance made with the
        // no-argument constructor and then only read from a cursor yields empty ContentValues.
        return toContentValuesFor(dirtyFlags);
    }

    public ContentValues toContentValuesFor(int flags) {
        ContentValues values = new ContentValues();
        // Each column is tested against its own bit, and bit 0x1 is not used here. Example: after
        // setUid and setDtime the flags are 0x2 | 0x4 = 0x6, so only uid and dtime are put.
        if ((flags & 0x2) > 0) {
            values.put("uid", uid);
        }
        if ((flags & 0x4) > 0) {
            values.put("dtime", dtime);
        }
        if ((flags & 0x8) > 0) {
            values.put("msgtype", msgType);
        }
        if ((flags & 0x10) > 0) {
            values.put("srctype", srcType);
        }
        if ((flags & 0x20) > 0) {
            values.put("nickname", nickname);
        }

        if ((flags & 0x40) > 0) {
            values.put("accept_type", acceptType);
        }
        if ((flags & 0x80) > 0) {
            values.put("message", message);
        }
        if ((flags & 0x100) > 0) {
            values.put("read", read);
        }
        if ((flags & 0x200) > 0) {
            values.put("province", province);
        }
        if ((flags & 0x400) > 0) {
            values.put("city", city);
        }
        if ((flags & 0x800) > 0) {
            values.put("figureurl", figureUrl);
        }
        if ((flags & 0x1000) > 0) {
            values.put("faceuid", faceUid);
        }

        return values;

    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        dirtyFlags |= 0x8;
        this.msgType = msgType;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        dirtyFlags |= 0x2;
        this.uid = uid;
    }

    public String getFaceUid() {
        return faceUid;
    }

    public void setFaceUid(String faceUid) {
        dirtyFlags |= 0x1000;
        this.faceUid = faceUid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        dirtyFlags |= 0x20;
        this.nickname = nickname;
    }

    public String getDisplayName() {


        // When nickname counts as empty, faceUid is returned whatever it holds.
        String displayName = StringUtils.isEmpty(nickname)
                ? faceUid : nickname;

        return displayName;

    }

    public void setSrcType(int srcType) {
        dirtyFlags |= 0x10;
        this.srcType = srcType;
    }

    public int getSrcType(){
        return srcType;
    }

    public String getMessage() {

        // An empty stored message is replaced by the localized str_apply_friend string, so this
        // getter can differ from what toContentValues writes, since that method reads the field
        // itself.
        String defMessage = StringUtils.isEmpty(message)
                ? AppContext.getInstance().getContext().getString(R.string.str_apply_friend)
                : message;
        return defMessage;

    }

    public void setMessage(String message) {
        dirtyFlags |= 0x80;
        this.message = message;
    }

    public int getDtime() {
        return dtime;
    }

    public void setDtime(int dtime) {
        dirtyFlags |= 0x4;
        this.dtime = dtime;
    }

    public int getAcceptType() {
        return acceptType;
    }

    public void setAcceptType(int acceptType) {
        dirtyFlags |= 0x40;
        this.acceptType = acceptType;
    }


    public void setRead(int read) {
        dirtyFlags |= 0x100;
        this.read = read;
    }


    // 已设置字段的位标记, 决定 toContentValues 写入哪些列
    int dirtyFlags = 0;

    public int getDirtyFlags() {
        return dirtyFlags;
    }

}
