/*
 * Holds one image record read from the device media store: its numeric id, date added, file path
 * and orientation. A new instance starts with zeros and an empty path until the setters fill it.
 */
package com.lemon.faceu.photo;

public class PhotoInfo {

    int photoId;
    long dateAdded;
    String filePath;
    /**
     * Parsed from the media-store orientation column and passed to PhotoManager.rotateBitmap as
     * rotation degrees.
     */
    int orientation;

    public PhotoInfo() {
        photoId = 0;
        dateAdded = 0;
        filePath = "";
        orientation = 0;
    }

    public void setId(int id) {
        photoId = id;
    }

    public int getId() {
        return photoId;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    public int getOrientation() { return orientation; }
}
