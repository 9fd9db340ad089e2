/*
 * Holds one row of the photoalbum table, whose column names match the ones PhotoAlbumHelper
 * creates, and tracks which columns have been assigned so that only those are written. Every
 * setter ORs its own bit into updateFlags, and readFromCursor goes through the setters, so a row
 * read without error has all nine bits set. toContentValues turns the current bits into
 * ContentValues, and toPartialValues does the same for any mask the caller passes. Face points are
 * kept as two comma-separated strings, one of x values and one of y values, which setPoints builds
 * and getPoints parses back.
 */
package com.lemon.faceu.common.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PointF;

import com.lemon.faceu.sdk.exception.ConvertException;
import com.lemon.faceu.sdk.utils.StringUtils;

public class EffectInfo {
    // bit mask of the columns touched by the setters
    int updateFlags;
    /**
     * Array built by the latest getPoints call; setPoints does not update it.
     */
    PointF[] points;
    long localId;
    int id;
    String filePath;
    String fileIconPath;
    long saveTime;
    int haveFace;
    String strPointX;
    String strPointY;
    int isDelete;

    /**
     * Fields are assigned directly instead of through the setters, so the copy starts with
     * updateFlags at 0 and its toContentValues is empty until a setter runs; points is not copied.
     */
    public EffectInfo(EffectInfo effectInfo){
        this.localId = effectInfo.getLocalId();
        this.id = effectInfo.getId();
        this.filePath = effectInfo.getFilePath();
        this.fileIconPath = effectInfo.getFileIconPath();
        this.saveTime = effectInfo.getSaveTime();
        this.haveFace = effectInfo.getHaveFace();
        this.strPointX = effectInfo.getStrPointX();
        this.strPointY = effectInfo.getStrPointY();
        this.isDelete = effectInfo.getIsDelete();
    }

    /**
     * Strings start empty rather than null, so getPoints on a fresh object returns null instead of
     * splitting a null string.
     */
    public EffectInfo() {
        id = 0;
        saveTime = 0L;
        haveFace = 0;
        filePath = "";
        fileIconPath = "";
        strPointX = "";
        strPointY = "";
        isDelete = 0;
    }

    /**
     * Columns are looked up by name, and any exception from the cursor is wrapped in a
     * ConvertException carrying the original message; fields set before the failure keep their new
     * values.
     */
    public void readFromCursor(Cursor cursor) throws ConvertException {
        try {
            setLocalId(cursor.getInt(cursor.getColumnIndex("localid")));
            setId(cursor.getInt(cursor.getColumnIndex("id")));
            setFilePath(cursor.getString(cursor.getColumnIndex("filepath")));
            setFileIconPath(cursor.getString(cursor.getColumnIndex("fileiconpath")));
            setSaveTime(cursor.getLong(cursor.getColumnIndex("savetime")));
            setHaveFace(cursor.getInt(cursor.getColumnIndex("haveface")));
            setStrPointX(cursor.getString(cursor.getColumnIndex("strpointx")));
            setStrPointY(cursor.getString(cursor.getColumnIndex("strpointy")));
            setIsDelete(cursor.getInt(cursor.getColumnIndex("isdelete")));
        } catch (Exception e) {
            throw new ConvertException("CursorConvertException on EffectInfo, " + e.getMessage());
        }
    }

    public ContentValues toContentValues() {
        return this.toPartialValues(this.updateFlags);
    }

    /**
     * Only columns whose bit is set in updateProperty are written, using the same bit per column
     * as the setters; for example a mask of 0x6 writes id and filepath and nothing else.
     */
    public ContentValues toPartialValues(int updateProperty) {
        ContentValues values = new ContentValues();

        if ((updateProperty & 0x1) > 0) {
            values.put("localid", getLocalId());
        }

        if ((updateProperty & 0x2) > 0) {
            values.put("id", getId());
        }

        if ((updateProperty & 0x4) > 0) {
            values.put("filepath", getFilePath());
        }

        if ((updateProperty & 0x10) > 0) {
            values.put("savetime", getSaveTime());
        }

        if ((updateProperty & 0x20) > 0) {
            values.put("haveface", getHaveFace());
        }

        if ((updateProperty & 0x40) > 0) {
            values.put("strpointx", getStrPointX());
        }

        if ((updateProperty & 0x80) > 0) {
            values.put("strpointy", getStrPointY());
        }

        if ((updateProperty & 0x100) > 0) {
            values.put("isdelete", getIsDelete());
        }

        if ((updateProperty & 0x8) > 0) {
            values.put("fileiconpath", getFileIconPath());
        }


        return values;
    }

    /**
     * Each setter marks its bit before storing, so the column is written by toContentValues even
     * if the value did not change.
     */
    public void setLocalId(long localId) {
        updateFlags |= 0x1;
        this.localId = localId;
    }

    public long getLocalId() {
        return localId;
    }

    public void setId(int id) {
        updateFlags |= 0x2;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setFilePath(String filePath) {
        updateFlags |= 0x4;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFileIconPath(String fileIconPath) {
        updateFlags |= 0x8;
        this.fileIconPath = fileIconPath;
    }

    public String getFileIconPath() {
        return fileIconPath;
    }

    public void setSaveTime(long saveTime) {
        updateFlags |= 0x10;
        this.saveTime = saveTime;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setHaveFace(int haveFace) {
        updateFlags |= 0x20;
        this.haveFace = haveFace;
    }

    public int getHaveFace() {
        return haveFace;
    }

    public void setStrPointX(String strPointX) {
        updateFlags |= 0x40;
        this.strPointX = strPointX;
    }

    public String getStrPointX() {
        return strPointX;
    }

    public void setStrPointY(String strPointY) {
        updateFlags |= 0x80;
        this.strPointY = strPointY;
    }

    public void setIsDelete(int isDelete) {
        updateFlags |= 0x100;
        this.isDelete = isDelete;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public String getStrPointY() {
        return strPointY;
    }

    /**
     * Null or empty input leaves both strings and their bits as they are. Otherwise values are
     * joined with commas in array order, e.g. points (1.0, 2.0) and (3.5, 4.0) give strPointX
     * "1.0,3.5" and strPointY "2.0,4.0", and bits 0x40 and 0x80 are set.
     */
    public void setPoints(PointF[] pointFs) {
        if (pointFs != null && pointFs.length != 0) {
            StringBuilder xStrBuilder = new StringBuilder();
            StringBuilder yStrBuilder = new StringBuilder();

            for(int i = 0; i < pointFs.length; ++i) {
                xStrBuilder.append(String.valueOf(pointFs[i].x));
                yStrBuilder.append(String.valueOf(pointFs[i].y));
                if (i != pointFs.length - 1) {
                    xStrBuilder.append(",");
                    yStrBuilder.append(",");
                }
            }

            this.setStrPointX(xStrBuilder.toString());
            this.setStrPointY(yStrBuilder.toString());
        }

    }

    /**
     * Returns null unless both strings are non-empty. The array length follows the x string; entry
     * i pairs the i-th x with the i-th y, each parsed with StringUtils.parseFloat.
     */
    public PointF[] getPoints() {
        if (!StringUtils.isEmpty(this.strPointX) && !StringUtils.isEmpty(this.strPointY)) {
            String[] xPointArr = this.strPointX.split(",");
            String[] yPointArr = this.strPointY.split(",");
            this.points = new PointF[xPointArr.length];

            for(int i = 0; i < xPointArr.length; ++i) {
                this.points[i] = new PointF();
                this.points[i].x = StringUtils.parseFloat(xPointArr[i]);
                this.points[i].y = StringUtils.parseFloat(yPointArr[i]);
            }

            return this.points;
        } else {
            return null;
        }
    }
}
