/*
 * Holds one voip message row and maps it to and from the columns named in
 * VoipMsgStorage.VoipMsgStorageInfo.FORMAT. Each setter ORs a bit into modifiedMask, and
 * toContentValues writes only the marked columns. fromCursor calls all five setters and so marks
 * the full row, while an object filled by hand writes just what was set.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class VoipMsgInfo {
    long voipMsgId;
    String groupId;
    String roomId;
    int version;
    String extraData;

    /**
     * One bit per column, each tested with & in buildContentValues. For example, mask 0x09 writes
     * voip_msg_id and room_id only.
     */
    static final int VIDEO_MSG_ID_MASK =            0x00000001;
    static final int GROUP_ID_MASK =                0x00000004;
    static final int ROOM_ID_MASK =                 0x00000008;
    static final int VERSION_MASK =                 0x00000020;
    static final int EXTRA_DATA_MASK =              0x00000040;

    // bits of the fields assigned through setters; only these columns are written
    int modifiedMask;

    /**
     * -1 marks both the id and the version as not yet set, and modifiedMask starts at 0.
     */
    public VoipMsgInfo() {
        voipMsgId = -1;
        groupId = null;
        roomId = null;
        version = -1;
        extraData = null;
    }

    /**
     * modifiedMask is not copied, so the copy writes no columns until a setter runs on it.
     */
    public VoipMsgInfo(VoipMsgInfo src) {
        voipMsgId = src.voipMsgId;
        groupId = src.groupId;
        roomId = src.roomId;
        version = src.version;
        extraData = src.extraData;
    }

    /**
     * On a fresh object the five setters leave the mask at 0x6D. Any exception raised while
     * reading is rethrown as ConvertException, with the cause kept.
     */
    public void fromCursor(Cursor cursor) throws ConvertException {
        try {
            setGroupId(cursor.getString(cursor.getColumnIndex(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.group_id)));
            setRoomId(cursor.getString(cursor.getColumnIndex(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.room_id)));
            setVoipMsgId(cursor.getLong(cursor.getColumnIndex(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.voip_msg_id)));
            setVersion(cursor.getInt(cursor.getColumnIndex(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.version)));
            setExtraData(cursor.getString(cursor.getColumnIndex(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.extra_data)));
        } catch (Exception e) {
            throw new ConvertException("CursorConvertException on VideoMsgInfo, ", e);
        }
    }

    public ContentValues toContentValues() {
        return buildContentValues(modifiedMask);
    }

    /**
     * Columns are put under the same FORMAT names that fromCursor reads, so a round trip keeps
     * each set field. A set bit with a null value writes null.
     */
    public ContentValues buildContentValues(int mask) {
        ContentValues cv = new ContentValues();
        if ((mask & VIDEO_MSG_ID_MASK) > 0) {
            cv.put(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.voip_msg_id, getVoipMsgId());
        }

        if ((mask & GROUP_ID_MASK) > 0) {
            cv.put(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.group_id, getGroupId());
        }

        if ((mask & ROOM_ID_MASK) > 0) {
            cv.put(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.room_id, getRoomId());
        }

        if ((mask & VERSION_MASK) > 0) {
            cv.put(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.version, getVersion());
        }

        if ((mask & EXTRA_DATA_MASK) > 0) {
            cv.put(VoipMsgStorage.VoipMsgStorageInfo.FORMAT.extra_data, getExtraData());
        }

        return cv;
    }

    public long getVoipMsgId() {
        return voipMsgId;
    }

    /**
     * VoipMsgStorage calls this on insert, so the id column is always written there.
     */
    public void setVoipMsgId(long voipMsgId) {
        modifiedMask |= VIDEO_MSG_ID_MASK;
        this.voipMsgId = voipMsgId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        modifiedMask |= GROUP_ID_MASK;
        this.groupId = groupId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        modifiedMask |= ROOM_ID_MASK;
        this.roomId = roomId;
    }

    public void setVersion(int version) {
        modifiedMask |= VERSION_MASK;
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setExtraData(String extraData) {
        modifiedMask |= EXTRA_DATA_MASK;
        this.extraData = extraData;

    }

    public String getExtraData() {
        return extraData;
    }
}
