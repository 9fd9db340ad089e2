// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation:
// decodes with android.graphics.BitmapFactory and records each call, with its time, in the trace.
package com.networkbench.agent.impl.instrumentation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.networkbench.agent.impl.TraceLog;

import java.io.InputStream;

public class NBSBitmapFactoryInstrumentation {
    public static Bitmap decodeFile(String pathName) {
        long start = System.nanoTime();
        Bitmap bitmap = BitmapFactory.decodeFile(pathName);
        TraceLog.record("bitmap.decodeFile", pathName, start);
        return bitmap;
    }

    public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
        long start = System.nanoTime();
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        TraceLog.record("bitmap.decodeFile", pathName, start);
        return bitmap;
    }

    public static Bitmap decodeResource(Resources res, int id) {
        long start = System.nanoTime();
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        TraceLog.record("bitmap.decodeResource", "0x" + Integer.toHexString(id), start);
        return bitmap;
    }

    public static Bitmap decodeStream(InputStream is) {
        long start = System.nanoTime();
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        TraceLog.record("bitmap.decodeStream", "", start);
        return bitmap;
    }

    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        long start = System.nanoTime();
        Bitmap bitmap = BitmapFactory.decodeStream(is, outPadding, opts);
        TraceLog.record("bitmap.decodeStream", "", start);
        return bitmap;
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        long start = System.nanoTime();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        TraceLog.record("bitmap.decodeByteArray", String.valueOf(length), start);
        return bitmap;
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        long start = System.nanoTime();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, opts);
        TraceLog.record("bitmap.decodeByteArray", String.valueOf(length), start);
        return bitmap;
    }
}
