/*
 * Android Handler subclass that only forwards to the two base constructors.
 */
package com.lemon.faceu.gallery.cache;

import android.os.Looper;

public class LooperHandler extends android.os.Handler
{
    public LooperHandler() {
        super();
    }

    public LooperHandler(Looper looper) {
        super(looper);
    }
}
