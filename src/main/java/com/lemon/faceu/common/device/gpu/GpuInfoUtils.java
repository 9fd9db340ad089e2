/*
 * Only queryGlStrings touches GL, and it tears down everything it makes before returning; the
 * other methods work from text and numbers, so a caller passes the renderer string from it into
 * getFrequency and getAlusOrThroughput. The clock reads go through readLong, which turns any
 * unreadable file into 0, and getFrequency tries its candidate paths in order until one gives a
 * positive value. Failures come back as neutral values (empty strings, 0 or -1) rather than
 * exceptions.
 */
package com.lemon.faceu.common.device.gpu;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what the device tells of its GPU: the GL strings (from a throw-away 1x1 EGL context), the
 * clock limits (from sysfs), the GL ES version, and the shader capacity of known Adreno and Mali
 * parts.
 */
public class GpuInfoUtils {

    /**
     * [0] vendor, [1] version, [2] renderer; empty strings when no GL context can be made.
     */
    public static String[] queryGlStrings() {
        // Filled in only after the context is current, so each early return hands back three empty
        // strings.
        String[] result = {"", "", ""};
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return result;
        }
        int[] version = new int[2];
        // eglInitialize writes the EGL major and minor version into version[0] and version[1];
        // they are not used, but the display must be initialized before a config can be chosen.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return result;
        }
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        // From here on the finally block releases whatever was made, whichever of the returns
        // below is taken.
        try {
            // A pbuffer config is asked for because there is no window to draw into; only the
            // first match is taken.
            int[] configAttribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] <= 0) {
                return result;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // Context and surface come from the same config so eglMakeCurrent can bind them
            // together; 1x1 is the least surface that lets GL calls run.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT || surface == null
                    || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return result;
            }
            // glGetString reads from the current context, so these lines are reached only after
            // eglMakeCurrent has succeeded.
            result[0] = emptyIfNull(GLES20.glGetString(GLES20.GL_VENDOR));
            result[1] = emptyIfNull(GLES20.glGetString(GLES20.GL_VERSION));
            result[2] = emptyIfNull(GLES20.glGetString(GLES20.GL_RENDERER));
            return result;
        } finally {
            // Unbinding first lets the surface and context below be destroyed at once instead of
            // living on while current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            // Matches the eglInitialize above; the returns before the try never initialized the
            // display, so they skip this.
            EGL14.eglTerminate(display);
        }
    }

    /**
     * GPU clock limit in MHz, "max" or "min", read from the kernel's files for the renderer's
     * family; 0 when none can be read.
     */
    public static int getFrequency(String renderer, String which) {
        // Lower-casing lets strings such as "Adreno (TM) 640" or "Mali-G76" match; a null renderer
        // matches neither family and gives 0.
        String r = renderer == null ? "" : renderer.toLowerCase();
        String[] paths;
        if (r.contains("adreno")) {
            // Any value of which other than "max" is taken as "min".
            paths = "max".equals(which)
                    ? new String[]{"/sys/class/kgsl/kgsl-3d0/max_gpuclk", "/sys/class/kgsl/kgsl-3d0/devfreq/max_freq"}
                    : new String[]{"/sys/class/kgsl/kgsl-3d0/devfreq/min_freq"};
        } else if (r.contains("mali")) {
            paths = "max".equals(which)
                    ? new String[]{"/sys/class/misc/mali0/device/devfreq/gpufreq/max_freq", "/sys/class/devfreq/gpufreq/max_freq"}
                    : new String[]{"/sys/class/misc/mali0/device/devfreq/gpufreq/min_freq", "/sys/class/devfreq/gpufreq/min_freq"};
        } else {
            return 0;
        }
        for (String path : paths) {
            long hz = readLong(path);
            if (hz > 0) {
                // The files hold Hz: 585000000 becomes 585 MHz, with the fraction dropped by
                // integer division.
                return (int) (hz / 1000000L);
            }
        }
        return 0;
    }

    /**
     * Major GL ES version the device supports (2, 3...), -1 when unknown.
     */
    public static int getGlVersion(Context context) {
        ActivityManager am = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
        if (info == null || info.reqGlEsVersion == ConfigurationInfo.GL_ES_VERSION_UNDEFINED) {
            return -1;
        }
        // reqGlEsVersion keeps the major version in its upper 16 bits and the minor in the lower:
        // 0x00030002 (ES 3.2) gives 3.
        return info.reqGlEsVersion >> 16;
    }

    /**
     * Adreno: number of ALUs of the model; Mali: shader cores times the per-core rate of the
     * family (Utgard 1, Midgard 1.3, Bifrost and later 2). -1 for parts not known here.
     */
    public static double getAlusOrThroughput(String renderer) {
        String r = renderer == null ? "" : renderer.toLowerCase();
        // Takes three digits after "adreno" and any non-digits: "adreno (tm) 640" gives 640. A
        // model found but missing from ADRENO_ALUS returns -1 without trying the Mali pattern.
        Matcher adreno = Pattern.compile("adreno\\D*(\\d{3})").matcher(r);
        if (adreno.find()) {
            int model = Integer.parseInt(adreno.group(1));
            for (int[] row : ADRENO_ALUS) {
                if (row[0] == model) {
                    return row[1];
                }
            }
            return -1;
        }
        // Group 1 is the t or g letter, group 2 the model number (unused), group 3 the MP core
        // count. "mali-t880 mp12" gives 12 × 1.3 = 15.6; "mali-400 mp4" gives 4 × 1.0 = 4.0;
        // "mali-g76" without mp gives 1 × 2.0 = 2.0.
        Matcher mali = Pattern.compile("mali-(t|g)?(\\d+)(?:\\s*mp(\\d+))?").matcher(r);
        if (mali.find()) {
            int cores = mali.group(3) == null ? 1 : Integer.parseInt(mali.group(3));
            double perCore = mali.group(1) == null ? 1.0 : ("t".equals(mali.group(1)) ? 1.3 : 2.0);
            return cores * perCore;
        }
        return -1;
    }

    // model, ALUs
    static final int[][] ADRENO_ALUS = {
            {200, 8}, {203, 16}, {205, 16}, {220, 32}, {225, 32},
            {302, 24}, {304, 24}, {305, 24}, {306, 24}, {308, 24}, {320, 64}, {330, 128},
            {405, 48}, {418, 128}, {420, 128}, {430, 192},
            {504, 32}, {505, 48}, {506, 96}, {508, 96}, {509, 128}, {510, 128}, {512, 128},
            {530, 256}, {540, 256},
            {610, 96}, {612, 128}, {615, 128}, {616, 128}, {618, 128}, {619, 128}, {620, 192},
            {630, 384}, {640, 384}, {642, 384}, {650, 512}, {660, 512},
    };

    /**
     * Parses only the first line as a decimal long; an unreadable file, an empty file or text that
     * is not a number all give 0, which getFrequency takes as a cue to try its next path.
     */
    static long readLong(String path) {
        File file = new File(path);
        if (!file.canRead()) {
            return 0;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            return line == null ? 0 : Long.parseLong(line.trim());
        } catch (Exception e) {
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}
