/*
 * Holds the skip button part of an advertisement, read from JSON through Gson field names and
 * stored as JSON text in the advertisement row.
 */
package com.lemon.faceu.common.advertisement.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Skip {
    @SerializedName( "url")
    public String url;

    @SerializedName( "width")
    public int width;

    @SerializedName( "height")
    public int height;

    @SerializedName( "location")
    public Location location;

    @Override
    public String toString() {
        return "Skip{" +
                "url='" + url + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", location=" + location +
                '}';
    }

    /**
     * Serializes with the same SerializedName keys used when parsing, so the text matches the
     * parsed JSON shape.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson( this );
    }
}
