package com.lemon.faceu.sdk.utils;

/**
 * Holders through which a method hands back values besides its result.
 */
public class ValueHolders {

    public static class IntValue {
        public int value;

        public IntValue(int value) {
            this.value = value;
        }
    }

    public static class LongValue {
        public long value;

        public LongValue(long value) {
            this.value = value;
        }
    }

    /**
     * A width and height; equal sizes are equal keys.
     */
    public static class Size {
        /**
         * The fields are public and mutable, so a Size changed while it is a key in a hash map is
         * no longer found there.
         */
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Size)) {
                return false;
            }
            Size other = (Size) o;
            return width == other.width && height == other.height;
        }

        @Override
        public int hashCode() {
            // Equal sizes give equal hashes, as equals requires. For example, 4 by 3 gives 31 * 4
            // + 3 = 127.
            return 31 * width + height;
        }
    }
}
