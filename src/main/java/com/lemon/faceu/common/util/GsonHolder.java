/*
 * One Gson instance, created at class load, shared by every caller.
 */
package com.lemon.faceu.common.util;

import com.google.gson.Gson;

public class GsonHolder {
    static Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
