/*
 * Describes one advertisement as parsed from JSON through Gson field names, and decides whether it
 * can be shown now. isAvailable first checks the show count and the time window, then checks that
 * every needed media file exists in the advertisement cache directory. Those files are named by
 * toCachePath, and each path is memoized per instance. compareTo orders advertisements by that
 * availability, and toContentValues flattens one into a database row, writing play and skip as
 * JSON text. Equality and hashing use only name.
 */
package com.lemon.faceu.common.advertisement.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.StringUtils;

public class Advertisement implements Comparable {

    @SerializedName("name")
    public String name;

    @SerializedName("url")
    public String url;

    @SerializedName("time")
    public int showCount;

    @SerializedName("starttime")
    public long startTime;

    @SerializedName("endtime")
    public long endTime;

    /**
     * Defaults to 2 when the JSON has no burntime value, because Gson builds the object through
     * the no-arg constructor.
     */
    @SerializedName("burntime")
    public long duration = 2;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    @SerializedName("play")
    public Play play;

    @SerializedName("skip")
    public Skip skip;

    @SerializedName("callbackurl")
    public String callbackUrl;

    public Advertisement( ) {

    }

    /**
     * Copies field by field, but play and skip are shared rather than cloned, and the memoized
     * cache paths start empty and are rebuilt on first use.
     */
    public Advertisement( Advertisement src ) {
        name = src.name;
        url = src.url;
        showCount = src.showCount;
        startTime = src.startTime;
        endTime = src.endTime;
        duration = src.duration;
        width = src.width;
        height = src.height;
        play = src.play;
        skip = src.skip;
        callbackUrl = src.callbackUrl;
    }

    @Override
    public String toString() {
        return "Advertisement{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", showCount=" + showCount +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", duration=" + duration +
                ", width=" + width +
                ", height=" + height +
                ", play=" + play +
                ", skip=" + skip +
                ", callBackUrl=" + callbackUrl +
                '}';
    }

    @Override
    public int compareTo( Object another ) {
        return compareAvailability( (Advertisement) another );
    }

    /**
     * Yields 1 when only this one is available, -1 when only the other is, and 0 otherwise, so an
     * ascending sort puts available entries last.
     */
    public int compareAvailability( Advertisement another ) {
        int a = isAvailable() ? 1:0;
        int b = another.isAvailable() ? 1:0;
        return a - b;
    }

    public boolean isAvailable() {
        // The time check runs first so the file system is touched only for advertisements inside
        // their window.
        boolean result = isWithinDisplayWindow();
        if ( result )
            result = isResourceReady();
        return result;
    }

    private boolean isResourceReady() {
        boolean result = FileUtil.fileExists( getCachedUrlPath() );

        // The play file is required only when play is present and of a playable type, but the skip
        // file is required whenever skip is present.
        if ( result && play != null && play.isPlayable() )
            result = FileUtil.fileExists( getCachedPlayPath() );

        if ( result && skip != null )
            result = FileUtil.fileExists( getCachedSkipPath() );

        return result;
    }

    private boolean isWithinDisplayWindow() {
        long now = CommonUtils.currentTimeSeconds();
        // Both bounds are inclusive: with startTime 100 and endTime 200, a now of 200 still
        // passes, while a show count of 0 fails at any time.
        return showCount > 0 && now >= startTime && now <= endTime;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name );
        values.put("url", url );
        values.put("show_count", showCount );
        values.put("start_time", startTime );
        values.put("end_time", endTime );
        values.put("duration", duration );
        values.put("width", width );
        values.put("height", height );
        // A null play or skip leaves its column out of the row instead of writing a value.
        if ( play != null )
            values.put("play", play.toJsonString() );
        if ( skip != null )
            values.put("skip", skip.toJsonString() );
        values.put("callback_url", callbackUrl );
        return values;
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        Advertisement that = (Advertisement) o;

        return name != null ? name.equals( that.name ) : that.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    private String cachedUrlPath;
    /**
     * The hash is computed on the first call and reused while the stored path is non-empty.
     */
    public String getCachedUrlPath() {
        if ( !StringUtils.isEmpty( cachedUrlPath ) ) {
            return cachedUrlPath;
        } else {
            cachedUrlPath = toCachePath(url);
            return cachedUrlPath;
        }
    }

    /**
     * Tests the main url field, not play.url.
     */
    public boolean hasPlayUrl() {
        return !StringUtils.isEmpty( url );
    }

    private String cachedPlayPath;
    public String getCachedPlayPath() {
        if ( play == null )
            return null;

        if ( !StringUtils.isEmpty( cachedPlayPath ) ) {
            return cachedPlayPath;
        } else {
            // Prefixing the name puts the same media url under two advertisements into separate
            // files.
            cachedPlayPath = toCachePath(name + play.url);
            return cachedPlayPath;
        }
    }

    private String cachedSkipPath;
    public String getCachedSkipPath() {
        if ( skip == null )
            return null;

        if ( !StringUtils.isEmpty(cachedSkipPath) ) {
            return cachedSkipPath;
        } else {
            cachedSkipPath = toCachePath(name + skip.url);
            return cachedSkipPath;
        }
    }

    private String toCachePath( String url ) {
        // The hash of the input becomes the file name directly under the advertisement directory,
        // so identical inputs always map to the same path.
        String md5Path = CommonUtils.md5( url );
        return PathConfig.ADVERTISEMENT_DIR + "/" + md5Path;
    }
}
