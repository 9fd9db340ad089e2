/*
 * Holds an int square and two doubles, left and down. Gson fills them from the JSON keys named in
 * SerializedName, and they travel between components as a Parcelable.
 */
package com.lemon.faceu.common.advertisement.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Parcelable layout is int square, then double left, then double down. The writer and reader must
 * keep this order.
 */
public class Location implements Parcelable {

    @SerializedName( "square")
    public int square;

    @SerializedName( "left")
    public double left;

    @SerializedName( "down")
    public double down;

    @Override
    public String toString() {
        return "Location{" +
                "square=" + square +
                ", left=" + left +
                ", down=" + down +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no special content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeInt( square );
        dest.writeDouble( left );
        dest.writeDouble( down );
    }

    /**
     * Reads in exactly the order that writeToParcel writes.
     */
    protected Location( Parcel in ) {
        square = in.readInt();
        left = in.readDouble();
        down = in.readDouble();
    }

    /**
     * Android finds CREATOR by name to rebuild the object from a parcel. newArray only allocates
     * the array and leaves its entries null.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel( Parcel source ) {
            return new Location( source );
        }

        @Override
        public Location[] newArray( int size ) {
            return new Location[size];
        }
    };
}
