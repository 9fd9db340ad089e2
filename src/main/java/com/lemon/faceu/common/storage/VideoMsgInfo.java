/*
 * Holds one video message row and maps it to and from the video_msginfo columns. Each setter ORs a
 * bit into modifiedMask, and toContentValues turns only the marked fields into ContentValues. An
 * object filled through a few setters therefore updates just those columns, while fromCursor goes
 * through every setter and marks them all. VideoInfoStorage builds these objects for inserts and
 * partial updates and passes the mask on to its listeners.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class VideoMsgInfo {
    /**
     * Set to -1 by the default constructor until the storage assigns an id.
     */
    long videoId;
    String videoPath;
    long videoLength;
    String videoUrl;
    String coverUrl;
    String videoKey;
    String tokenSalt;
    boolean videoUploaded;
    String coverPath;
    String filterId;
    String systime;
    String compressPath;
    String audioPath;
    String videoFileUrl;
    String coverFileUrl;

    /**
     * One bit per column. The bits record which setters ran and pick the columns in
     * buildContentValues, so each must stay a distinct single bit.
     */
    static final int VIDEO_ID_MASK =        0x00000001;
    static final int VIDEO_PATH_MASK =      0x00000002;
    static final int VIDEO_LENGTH_MASK =    0x00000004;
    static final int VIDEO_URL_MASK =       0x00000008;
    static final int VIDEO_KEY_MASK =       0x00000010;
    static final int VIDEO_TOKEN_SALT_MASK =0x00000020;

    static final int VIDEO_UPLOADED_MASK =  0x00000040;
    static final int COVER_PATH_MASK =      0x00000080;
    static final int COVER_URL_MASK =       0x00000100;
    static final int FILTER_ID_MASK =       0x00000200;
    static final int SYS_TIME_MASK =        0x00000400;
    static final int COMPRESS_PATH_MASK =   0x00000800;
    static final int AUDIO_PATH_MASK =      0x00001000;
    static final int VIDEO_FILE_URL_MASK =  0x00002000;
    static final int COVER_FILE_URL_MASK =  0x00004000;

    // bits of the fields assigned through setters; only these columns are written
    int modifiedMask;

    /**
     * Assigns fields directly, not through setters, so modifiedMask stays 0 and toContentValues is
     * empty until a setter is called.
     */
    public VideoMsgInfo() {
        videoId = -1;
        videoPath = null;
        videoLength = 0;
        videoUrl = null;
        videoKey = null;
        tokenSalt = null;

        videoUploaded = false;
        coverPath = null;
        coverUrl = null;
        filterId = null;
        systime = null;
        compressPath = null;
        audioPath = null;
    }

    /**
     * Copies every field but not modifiedMask, so the copy starts at 0 and writes no columns until
     * one of its setters runs.
     */
    public VideoMsgInfo(VideoMsgInfo src) {
        videoId = src.videoId;
        videoPath = src.videoPath;
        videoLength = src.videoLength;
        videoUrl = src.videoUrl;
        videoKey = src.videoKey;
        tokenSalt = src.tokenSalt;

        videoUploaded = src.videoUploaded;
        coverPath = src.coverPath;
        coverUrl = src.coverUrl;
        filterId = src.filterId;
        systime = src.systime;
        compressPath = src.compressPath;
        audioPath = src.audioPath;
        videoFileUrl = src.videoFileUrl;
        coverFileUrl = src.coverFileUrl;
    }

    /**
     * All fifteen setters run, so on a fresh object the loaded mask is 0x7FFF and toContentValues
     * would write the whole row.
     */
    public void fromCursor(Cursor cursor) throws ConvertException {
        try {
            setVideoId(cursor.getLong(cursor.getColumnIndex("videoId")));
            setVideoPath(cursor.getString(cursor.getColumnIndex("videoPath")));
            setVideoLength(cursor.getLong(cursor.getColumnIndex("videoLength")));
            setVideoUrl(cursor.getString(cursor.getColumnIndex("videoUrl")));
            setVideoKey(cursor.getString(cursor.getColumnIndex("videoKey")));
            setTokenSalt(cursor.getString(cursor.getColumnIndex("tokenSalt")));
            // Any stored value other than 1, including 0, loads as false; buildContentValues
            // writes 1 or 0 back.
            setVideoUploaded(1 == cursor.getInt(cursor.getColumnIndex("videoUploaded")));
            setCoverPath(cursor.getString(cursor.getColumnIndex("coverPath")));
            setCoverUrl(cursor.getString(cursor.getColumnIndex("coverUrl")));
            setFilterId(cursor.getString(cursor.getColumnIndex("filterId")));
            setSystime(cursor.getString(cursor.getColumnIndex("systime")));
            setCompressPath(cursor.getString(cursor.getColumnIndex("compressPath")));
            setAudioPath(cursor.getString(cursor.getColumnIndex("audioPath")));
            setVideoFileUrl(cursor.getString(cursor.getColumnIndex("videoFileUrl")));
            setCoverFileUrl(cursor.getString(cursor.getColumnIndex("coverFileUrl")));
        } catch (Exception e) {
            // Any exception raised while reading a column is wrapped here, with the original kept
            // as the cause.
            throw new ConvertException("CursorConvertException on VideoMsgInfo, ", e);
        }
    }

    public ContentValues toContentValues() {
        return buildContentValues(modifiedMask);
    }

    /**
     * Adds each column whose bit is set in mask, whatever its value, so a set bit with a null
     * field stores null. For example, mask 0x81 yields exactly videoId and coverPath, and bits
     * outside the fifteen defined ones add nothing. Any mask can be passed, not only modifiedMask.
     */
    public ContentValues buildContentValues(int mask) {
        ContentValues cv = new ContentValues();
        // The bits all sit below the sign bit, so mask & bit is positive exactly when the bit is
        // set.
        if ((mask & VIDEO_ID_MASK) > 0) {
            cv.put("videoId", getVideoId());
        }

        if ((mask & VIDEO_PATH_MASK) > 0) {
            cv.put("videoPath", getVideoPath());
        }

        if ((mask & VIDEO_LENGTH_MASK) > 0) {
            cv.put("videoLength", getVideoLength());
        }

        if ((mask & VIDEO_URL_MASK) > 0) {
            cv.put("videoUrl", getVideoUrl());
        }

        if ((mask & VIDEO_KEY_MASK) > 0) {
            cv.put("videoKey", getVideoKey());
        }

        if ((mask & VIDEO_TOKEN_SALT_MASK) > 0) {
            cv.put("tokenSalt", getTokenSalt());
        }

        if ((mask & VIDEO_UPLOADED_MASK) > 0) {
            cv.put("videoUploaded", isVideoUploaded() ? 1:0);
        }

        if ((mask & COVER_PATH_MASK) > 0) {
            cv.put("coverPath", getCoverPath());
        }

        if ((mask & COVER_URL_MASK) > 0) {
            cv.put("coverUrl", getCoverUrl());
        }

        if ((mask & FILTER_ID_MASK) > 0) {
            cv.put("filterId", getFilterId());
        }

        if ((mask & SYS_TIME_MASK) > 0) {
            cv.put("systime", getSystime());
        }

        if ((mask & COMPRESS_PATH_MASK) > 0) {
            cv.put("compressPath", getCompressPath());
        }

        if ((mask & AUDIO_PATH_MASK) > 0) {
            cv.put("audioPath", getAudioPath());
        }

        if ((mask & COVER_FILE_URL_MASK) > 0) {
            cv.put("coverFileUrl", getCoverFileUrl());
        }

        if ((mask & VIDEO_FILE_URL_MASK) > 0) {
            cv.put("videoFileUrl", getVideoFileUrl());
        }

        return cv;
    }


    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Every setter follows this pattern: mark the bit, then assign. Nothing in the class clears a
     * bit, so the mask only grows over the object's life. VideoInfoStorage.updateVideoPath relies
     * on this bit to write just this column.
     */
    public void setVideoPath(String videoPath) {
        modifiedMask |= VIDEO_PATH_MASK;
        this.videoPath = videoPath;
    }

    public String getCoverPath() {
        return coverPath;
    }

    /**
     * VideoInfoStorage.updateCoverPath relies on this bit to write just this column.
     */
    public void setCoverPath(String coverPath) {
        modifiedMask |= COVER_PATH_MASK;
        this.coverPath = coverPath;
    }

    public long getVideoId() {
        return videoId;
    }

    /**
     * VideoInfoStorage calls this on insert and in each of its update methods, so videoId is
     * always among the columns those writes include.
     */
    public void setVideoId(long videoId) {
        modifiedMask |= VIDEO_ID_MASK;
        this.videoId = videoId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isVideoUploaded() {
        return videoUploaded;
    }

    public void setVideoUploaded(boolean videoUploaded) {
        modifiedMask |= VIDEO_UPLOADED_MASK;
        this.videoUploaded = videoUploaded;
    }

    public void setVideoUrl(String videoUrl) {
        modifiedMask |= VIDEO_URL_MASK;
        this.videoUrl = videoUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        modifiedMask |= COVER_URL_MASK;
        this.coverUrl = coverUrl;
    }

    public String getVideoKey() {
        return videoKey;
    }

    public void setVideoKey(String videoKey) {
        modifiedMask |= VIDEO_KEY_MASK;
        this.videoKey = videoKey;
    }

    public String getTokenSalt() {
        return tokenSalt;
    }

    public void setTokenSalt(String tokenSalt) {
        modifiedMask |= VIDEO_TOKEN_SALT_MASK;
        this.tokenSalt = tokenSalt;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        modifiedMask |= FILTER_ID_MASK;
        this.filterId = filterId;
    }

    public long getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(long videoLength) {
        modifiedMask |= VIDEO_LENGTH_MASK;
        this.videoLength = videoLength;
    }

    public String getSystime() {
        return systime;
    }

    public void setSystime(String systime) {
        modifiedMask |= SYS_TIME_MASK;
        this.systime = systime;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        modifiedMask |= COMPRESS_PATH_MASK;
        this.compressPath = compressPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getVideoFileUrl() {
        return videoFileUrl;
    }

    public void setVideoFileUrl(String videoFileUrl) {
        modifiedMask |= VIDEO_FILE_URL_MASK;
        this.videoFileUrl = videoFileUrl;
    }

    public String getCoverFileUrl() {
        return coverFileUrl;
    }

    public void setCoverFileUrl(String coverFileUrl) {
        modifiedMask |= COVER_FILE_URL_MASK;
        this.coverFileUrl = coverFileUrl;
    }

    public void setAudioPath(String audioPath) {
        modifiedMask |= AUDIO_PATH_MASK;
        this.audioPath = audioPath;
    }

    /**
     * VideoInfoStorage hands this to listeners as the changed-field mask after an update.
     */
    public int getModifiedMask() {
        return modifiedMask;
    }
}
