package com.lemon.faceu.common.download;

/**
 * Media types used for request bodies.
 */
public class ContentTypes {
    public static final i.u JSON_MEDIA_TYPE = i.u.po("application/json; charset=utf-8");
    public static final i.u STREAM_MEDIA_TYPE = i.u.po("application/stream");
}
