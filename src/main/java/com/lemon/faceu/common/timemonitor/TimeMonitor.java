/*
 * Holds startup timestamps in static fields that are written elsewhere during launch. printTimes
 * logs each one as an offset from startTime, and collectTimes returns a map of six of these
 * offsets once, after the first camera frame has been recorded.
 */
package com.lemon.faceu.common.timemonitor;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;

public class TimeMonitor {

    /**
     * Baseline for every reported value; an unset field stays 0, so its offset comes out as
     * -startTime.
     */
    public static long startTime;

    public static long loadingActivityCreateTime;

    public static long gotoMainTime;

    public static long activityCreateTime;

    public static long fragmentInitTime;
    
    public static long cameraInitBeginTime;

    public static long cameraInitTime;

    public static long startPreviewTime;

    public static long firstCameraFrameTime;

    public static long activityResumeTime;

    public static long firstDrawFrameTime;

    /**
     * Static, so collectTimes yields a map at most once per process.
     */
    static boolean reported = false;
    public static void printTimes() {
        Logger.i("TimeMonitor", "LoadingActivity create: %d, Begin goto Main: %d, MainActivity create: %d, " +
                "MainActivity resume: %d, fragment init: %d, Camera init begin: %d, Camera init: %d, " +
                "Start preview: %d, First Camera Frame: %d, First Draw Frame: %d",
                loadingActivityCreateTime - startTime, gotoMainTime - startTime, activityCreateTime - startTime, activityResumeTime - startTime
                , fragmentInitTime - startTime, cameraInitBeginTime - startTime, cameraInitTime - startTime, startPreviewTime - startTime,
                firstCameraFrameTime - startTime, firstDrawFrameTime - startTime);

    }


    /**
     * Collects the startup times once, after the first camera frame; returns null otherwise.
     */
    public static HashMap<String, Object> collectTimes() {
        HashMap<String, Object> data = null;
        // Before the first camera frame, reported stays false and null is returned, so a later
        // call can still collect. The map leaves out gotoMainTime, fragmentInitTime,
        // cameraInitBeginTime and startPreviewTime, and holds the offsets as boxed Long values.
        if (!reported && firstCameraFrameTime != 0) {
            reported = true;
            data = new HashMap<>();
            data.put("loading-activity-create", loadingActivityCreateTime - startTime);
            data.put("activity-create", activityCreateTime - startTime);
            data.put("activity-resume", activityResumeTime - startTime);
            data.put("camera-init", cameraInitTime - startTime);
            data.put("first-camera-frame", firstCameraFrameTime - startTime);
            data.put("first-draw-frame", firstDrawFrameTime - startTime);

        }
        return data;
    }
}
