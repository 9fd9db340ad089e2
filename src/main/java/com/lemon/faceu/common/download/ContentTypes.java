/*
 * Shared OkHttp media types, parsed once: JSON with a UTF-8 charset, and application/stream.
 */
package com.lemon.faceu.common.download;

public class ContentTypes {
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.parse("application/json; charset=utf-8");
    public static final okhttp3.MediaType STREAM_MEDIA_TYPE = okhttp3.MediaType.parse("application/stream");
}
