/*
 * Gson model for the ad response: the JSON "data" array maps to a list of Advertisement, and
 * toString prints that list.
 */
package com.lemon.faceu.spread.model;

import com.google.gson.annotations.SerializedName;
import com.lemon.faceu.common.advertisement.model.Advertisement;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementResponse {
    /**
     * Starts as an empty list, so an instance built without parsing has a non-null list.
     */
    @SerializedName("data")
    public List<Advertisement> data = new ArrayList<>();

    @Override
    public String toString() {
        return data.toString();
    }
}
