/*
 * Holds one img_msginfo row and records in dirtyFlags which fields have been assigned. Each setter
 * ORs in its bit, fromCursor runs every setter, and toContentValues writes only the columns whose
 * bits are set. This lets ImgInfoStorage update single columns from a sparse record.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exception.ConvertException;

public class ImgMsgInfo {
	long imgId = 0;
	String imageUrl;
	String imagePath;
    String fileUrl;
    String cipherStr;
	String originalPath;


	/**
	 * Bits: 1<<0 imgId, 1<<2 imageUrl, 1<<3 imagePath, 1<<4 cipherStr, 1<<5 originalPath,
	 * 1<<6 fileUrl.
	 */
	int dirtyFlags;


	public ImgMsgInfo(){

	}

	/**
	 * Copies the dirty mask too, so a copy writes the same columns as its source.
	 */
	public ImgMsgInfo(ImgMsgInfo other){
		imgId = other.imgId;
		imageUrl = other.imageUrl;
		imagePath =  other.imagePath;
		dirtyFlags =  other.dirtyFlags;
        cipherStr = other.cipherStr;
        fileUrl = other.fileUrl;
		originalPath = other.getOriginalPath();
	}

	/**
	 * Any exception during reading is rethrown as ConvertException with the cause attached; a
	 * successful read leaves all six field bits set.
	 */
	public void fromCursor(Cursor cursor) throws ConvertException{
		try{
			setImgId(cursor.getLong(cursor.getColumnIndex("imgId")));
			setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
			setImagePath(cursor.getString(cursor.getColumnIndex("imagePath")));
            setCipherStr(cursor.getString(cursor.getColumnIndex("cipherStr")));
            setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
			setOriginalPath(cursor.getString(cursor.getColumnIndex("originalPath")));
		} catch ( Exception e){
			throw new ConvertException("CursorConvertException on ImgMsgInfo, ", e);
		}
	}

	public ContentValues toContentValues() {
		return toContentValuesByFlags(dirtyFlags);
	}

	/**
	 * For example, setImgId followed by setImagePath on a new object gives flags 1|8 = 9, and the
	 * result holds only imgId and imagePath. Bit 1<<1 is never tested, and a null field whose bit
	 * is set is written as NULL.
	 */
	public ContentValues toContentValuesByFlags(int flags){
		ContentValues values = new ContentValues();
		if((flags&(1<<0))>0)
			values.put("imgId", getImgId());
		if((flags&(1<<2))>0)
			values.put("imageUrl", getImageUrl());
		if((flags&(1<<3))>0)
			values.put("imagePath", getImagePath());
        if((flags&(1<<4))>0)
            values.put("cipherStr", getCipherStr());
        if((flags&(1<<6))>0)
            values.put("fileUrl", getFileUrl());
		if((flags&(1<<5))>0)
			values.put("originalPath", getOriginalPath());
		return values;
	}


	public long getImgId() {
		return imgId;
	}

	public void setImgId(long imgId){
		dirtyFlags |= (1<<0);
		this.imgId = imgId;
	}


	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl){
		dirtyFlags |= (1<<2);
		this.imageUrl = imageUrl;
	}


	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath){
		dirtyFlags |= (1<<3);
		this.imagePath = imagePath;
	}


    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl){
        dirtyFlags |= (1<<6);
        this.fileUrl = fileUrl;
    }


    public String getCipherStr() {
        return cipherStr;
    }

    public void setCipherStr(String cipherStr){
        dirtyFlags |= (1<<4);
        this.cipherStr = cipherStr;
    }


	public int getDirtyFlags(){
		return dirtyFlags;
	}

	public void setOriginalPath(String path) {
		dirtyFlags |= (1<<5);
		this.originalPath = path;
	}

	public String getOriginalPath() {
		return originalPath;
	}
}
