package com.lemon.faceu.common.util;

import com.google.a.f_2;

public class GsonHolder {
    /**
     * One shared instance, created at class load and returned to every caller.
     */
    static f_2 gson = new f_2();

    public static f_2 getGson() {
        return gson;
    }
}
