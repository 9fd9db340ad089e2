package com.lemon.faceu.common.loader;

/**
 * What a bitmap load is fitted to; also part of the key under which the bitmap is cached.
 */
public class LoadParams {

    /**
     * Target size in pixels; a bitmap is sampled down to it and stretched up when short.
     */
    public static class ImageSize {
        public int width;
        public int height;

        @Override
        public boolean equals(Object o) {
            // Exact class match, not instanceof: an AssetSize never equals an ImageSize of the
            // same size, so their cache keys stay apart.
            if (o == null || o.getClass() != getClass()) {
                return false;
            }
            ImageSize other = (ImageSize) o;
            return width == other.width && height == other.height;
        }

        @Override
        public int hashCode() {
            // Width 100, height 50 gives 31 * 100 + 50 = 3150.
            return 31 * width + height;
        }
    }

    /**
     * The size of a bitmap read from the app's assets.
     */
    public static class AssetSize extends ImageSize {
    }

    /**
     * The size of a video's thumbnail, and its kind for ThumbnailUtils (1 mini, 2 full screen,
     * 3 micro); 0 or less takes the default kind.
     */
    public static class VideoTarget extends ImageSize {
        public int kind;

        @Override
        public boolean equals(Object o) {
            // The cast cannot fail: super.equals has already required o to be of this exact class.
            return super.equals(o) && kind == ((VideoTarget) o).kind;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + kind;
        }
    }
}
