package com.lemon.faceu.gallery.cache;

import android.os.Parcel;
import android.os.Parcelable;

import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * The gallery's data: an album (a named folder with a count and a cover) and a media item (a
 * picture or a video file).
 */
public class MediaModel {

    public static class MediaItem implements Comparable<MediaItem>, Parcelable {
        /**
         * Type 1 is a picture and 2 a video; queries pass these as a bit mask.
         */
        public int type;
        public long mediaId;
        public String path;
        public String thumbPath;
        public long lastModified;
        /**
         * The file a video's album cover really shows, found once the folder list is built; "" when
         * that file is gone.
         */
        public String resolvedPath;
        /**
         * Set once a video thumbnail was looked for, found or not.
         */
        public boolean thumbResolved;

        public static MediaItem create(int type, long id, String path, String thumbPath) {
            MediaItem item = new MediaItem();
            item.type = type;
            item.mediaId = id;
            item.path = path;
            item.thumbPath = thumbPath;
            return item;
        }

        public String getPath() {
            return path;
        }

        public int getType() {
            return type;
        }

        public boolean isVideo() {
            return type == 2;
        }

        /**
         * The file to show for the item: the resolved one when there is one, else its own path.
         */
        public String getDisplayPath() {
            return StringUtils.isEmpty(resolvedPath) ? path : resolvedPath;
        }

        public String getCoverPath() {
            return thumbPath;
        }

        public MediaItem copy() {
            MediaItem item = new MediaItem();
            copyTo(item);
            return item;
        }

        void copyTo(MediaItem item) {
            item.type = type;
            item.mediaId = mediaId;
            item.path = path;
            item.thumbPath = thumbPath;
            item.lastModified = lastModified;
            item.resolvedPath = resolvedPath;
            item.thumbResolved = thumbResolved;
        }

        /**
         * Items are the same when they are the same file of the same id, so a copy equals its
         * original.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MediaItem)) {
                return false;
            }
            MediaItem other = (MediaItem) o;
            // Paths compare with null as "", so a null path equals an empty one. The time and the
            // resolved fields are ignored, which is why a copy stays equal.
            return mediaId == other.mediaId && type == other.type && StringUtils.nullToEmpty(path).equals(StringUtils.nullToEmpty(other.path));
        }

        @Override
        public int hashCode() {
            // This hashes the id and path only; equal items always agree on both, so they hash
            // alike. The shift folds the long id into an int.
            return (int) (mediaId ^ (mediaId >>> 32)) * 31 + StringUtils.nullToEmpty(path).hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The writes must stay in the same order as the reads in createFromParcel, field for
            // field.
            dest.writeInt(type);
            dest.writeLong(mediaId);
            dest.writeString(path);
            dest.writeString(thumbPath);
            dest.writeLong(lastModified);
            dest.writeString(resolvedPath);
            // The boolean travels as 1 or 0.
            dest.writeInt(thumbResolved ? 1 : 0);
        }

        public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
            @Override
            public MediaItem createFromParcel(Parcel in) {
                MediaItem item = new MediaItem();
                item.type = in.readInt();
                item.mediaId = in.readLong();
                item.path = in.readString();
                item.thumbPath = in.readString();
                item.lastModified = in.readLong();
                item.resolvedPath = in.readString();
                item.thumbResolved = in.readInt() == 1;
                return item;
            }

            @Override
            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };

        /**
         * Older items come first, so a reversed order puts the newest first.
         */
        @Override
        public int compareTo(MediaItem another) {
            // Ties on time fall back to the id; items with the same time and id compare 0 even
            // when their path or type differ.
            if (lastModified != another.lastModified) {
                return lastModified < another.lastModified ? -1 : 1;
            }
            return mediaId < another.mediaId ? -1 : (mediaId == another.mediaId ? 0 : 1);
        }
    }

    /**
     * The item of an album that has nothing to show yet.
     */
    public static class EmptyItem extends MediaItem {
        public EmptyItem() {
            // With path "", getDisplayPath gives "" unless a resolved path is set.
            path = "";
        }
    }

    public static class Album {
        public String name;
        public int count;
        /**
         * Albums of a higher level are listed first.
         */
        public int level;
        private MediaItem cover;
        /**
         * The folder the album's files lie in, when known.
         */
        public String path;

        public Album(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public MediaItem getMediaItem() {
            return cover;
        }

        public void setMediaItem(MediaItem cover) {
            this.cover = cover;
        }

        /**
         * The album's folder; the folder of its cover when none was set.
         */
        public String getPath() {
            if (StringUtils.isEmpty(path) && cover != null && !StringUtils.isEmpty(cover.path)) {
                // The parent is null when the cover path has no folder part.
                return new java.io.File(cover.path).getParent();
            }
            return path;
        }

        public String getThumbnailPath() {
            return cover == null ? null : cover.thumbPath;
        }

        public Album copy() {
            Album album = new Album(name, count);
            album.level = level;
            // The cover is shared, not copied.
            album.cover = cover;
            album.path = path;
            return album;
        }

        /**
         * By level, then by the cover's age, so sorting with the arguments swapped lists the
         * highest level and, within it, the newest album first.
         */
        public int compareWith(Album another) {
            if (level != another.level) {
                return level < another.level ? -1 : 1;
            }
            if (cover == null || another.cover == null) {
                // An album without a cover ranks below one with a cover; two without covers
                // compare 0.
                return cover == another.cover ? 0 : (cover == null ? -1 : 1);
            }
            return cover.compareTo(another.cover);
        }
    }
}
