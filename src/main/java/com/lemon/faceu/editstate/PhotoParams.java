/*
 * Lazily created singleton that adds photo-only report fields to BaseParams. reset drops the
 * instance, so the next getInstance call builds a fresh one with the constructor's blank values.
 */
package com.lemon.faceu.editstate;

public class PhotoParams extends BaseParams {


    private static PhotoParams instance = null;

    /**
     * Blank strings keep these photo keys present in the JSON when they are never set.
     */
    private PhotoParams() {
        delayTake = "";
        pictureScale = "";
        pictureMode = "";
        destroy = "";
        hdTakeMode = "";
        glassReduce = "";
    }

    public synchronized static PhotoParams getInstance() {
        if (instance == null) {
            instance = new PhotoParams();
        }

        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public String delayTake;
    public String pictureScale;
    public String pictureMode;
    public String destroy;
    public String hdTakeMode;
    public String glassReduce;
}
