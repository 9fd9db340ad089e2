package com.lemon.faceu.common.advertisement.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Parcelable layout is int square, then double left, then double down. The writer and reader must
 * keep this order.
 */
public class Location2 implements Parcelable {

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
    protected Location2( Parcel in ) {
        square = in.readInt();
        left = in.readDouble();
        down = in.readDouble();
    }

    public static final Parcelable.Creator<Location2> CREATOR = new Parcelable.Creator<Location2>() {
        @Override
        public Location2 createFromParcel( Parcel source ) {
            return new Location2( source );
        }

        @Override
        public Location2[] newArray( int size ) {
            return new Location2[size];
        }
    };
}
