package com.lemon.faceu.common.imagedownload;

/**
 * What a picture fetch needs besides its url (see ImageDownloader.download).
 */
public class ImageFetcher {
    /**
     * Carries only the cipher key; a null request downloads the picture unchanged.
     */
    public static class ImageRequest {
        /**
         * The hex key the sender encrypted the picture with; empty when it was sent plain.
         */
        public String cipherKey;
    }
}
