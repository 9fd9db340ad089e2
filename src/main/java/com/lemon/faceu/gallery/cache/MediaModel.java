package com.lemon.faceu.gallery.cache;

/**
 * The gallery's data: an album (a named folder with a count and a cover) and a media item (a
 * picture or a video file).
 */
public class MediaModel {

    public static class MediaItem implements Comparable<MediaItem> {
        /**
         * Type 1 is a picture and 2 a video; queries pass these as a bit mask.
         */
        public int type;
        public long mediaId;
        public String path;
        public String thumbPath;
        public long lastModified;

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

        /**
         * Older items come first, so a reversed order puts the newest first.
         */
        @Override
        public int compareTo(MediaItem another) {
            if (lastModified != another.lastModified) {
                return lastModified < another.lastModified ? -1 : 1;
            }
            return mediaId < another.mediaId ? -1 : (mediaId == another.mediaId ? 0 : 1);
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

        public Album(String name, int count) {
            this.name = name;
            this.count = count;
        }

        public MediaItem getCover() {
            return cover;
        }

        public void setCover(MediaItem cover) {
            this.cover = cover;
        }

        public Album copy() {
            Album album = new Album(name, count);
            album.level = level;
            album.cover = cover;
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
                return cover == another.cover ? 0 : (cover == null ? -1 : 1);
            }
            return cover.compareTo(another.cover);
        }
    }
}
