/*
 * Holds the playback part of an advertisement, read from JSON through Gson field names, written
 * back as JSON by toJsonString, and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, so
 * adding a field means changing both. isPlayable decides whether Advertisement requires the play
 * file in its cache.
 */
package com.lemon.faceu.common.advertisement.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lemon.faceu.sdk.utils.StringUtils;

public class Play implements Parcelable {
    @SerializedName("url")
    public String url;

    @SerializedName("type")
    public int type;

    @SerializedName("callbacktype")
    public int callbackType;

    @SerializedName("bigid")
    public String bigId;

    /**
     * Private and read through getSmallIdAsInt, though Gson still reads and writes it by
     * reflection.
     */
    @SerializedName("smallid")
    private String smallId;

    @SerializedName("htmlurl")
    public String htmlUrl;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    @SerializedName("location")
    public Location location;

    @SerializedName("callbackurl")
    public String callbackUrl;

    public Play() {
    }

    @Override
    public String toString() {
        return "Play{" +
                "url='" + url + '\'' +
                ", type=" + type +
                ", callbackType=" + callbackType +
                ", bigId='" + bigId + '\'' +
                ", smallId='" + smallId + '\'' +
                ", htmlUrl='" + htmlUrl + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", location=" + location +
                ", callBackUrl=" + callbackUrl +
                '}';
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson( this );
    }

    public boolean isPlayable() {
        // Only type values 0, 1 and 10 count as playable, and any other value makes Advertisement
        // skip the play file check.
        return type == 0 || type == 1 || type == 10;
    }

    public int getSmallIdAsInt() {
        // Returns -1 for a null or empty id, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return StringUtils.isEmpty( smallId ) ? -1 : Integer.parseInt( smallId );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( url );
        dest.writeInt( type );
        dest.writeInt( callbackType );
        dest.writeString( bigId );
        dest.writeString( smallId );
        dest.writeString( htmlUrl );
        dest.writeInt( width );
        dest.writeInt( height );
        // A null location is written as null and read back as null by readParcelable.
        dest.writeParcelable( location, flags );
        dest.writeString( callbackUrl );
    }

    protected Play( Parcel in ) {
        url = in.readString();
        type = in.readInt();
        callbackType = in.readInt();
        bigId = in.readString();
        smallId = in.readString();
        htmlUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        // Location's class loader is passed so the nested object can be rebuilt with the right
        // class.
        location = in.readParcelable( Location.class.getClassLoader() );
        callbackUrl = in.readString();
    }

    public static final Parcelable.Creator<Play> CREATOR = new Parcelable.Creator<Play>() {
        @Override
        public Play createFromParcel( Parcel source ) {
            return new Play( source );
        }

        @Override
        public Play[] newArray( int size ) {
            return new Play[size];
        }
    };
}
