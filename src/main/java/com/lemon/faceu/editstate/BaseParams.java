/*
 * Holds the capture and beauty settings that go into photo and video reports. ReportParamFactory
 * writes each field and later reads them into a JSON object or a stats map. Fields the constructor
 * leaves out (the beauty ids and versions, reshapeParams, the decorate-page fields and chosenUids)
 * start as null.
 */
package com.lemon.faceu.editstate;

import com.lemon.faceu.common.effect.EffectDataManager;

import java.util.ArrayList;
import java.util.List;

public class BaseParams {
    /**
     * Blank strings make these keys appear in toJsonParams output even when never set. emojis
     * starts as an empty list because toJsonParams calls isEmpty on it with no null check.
     */
    public BaseParams() {
        captureWay = "";
        touchingScreen = "";
        flash = "";
        camera = "";
        stickerCategory = "";
        sticker = "";
        filter = "";
        smooth = "";
        reshape = "";
        orientation = "";
        text = "";
        emojis = new ArrayList<>();
        isPainting = "";
        watermark = "";
        photoId = "";
        grid = "";
        removeAcne = "";
    }

    /** Set when this report must not be sent; reports are sent while it stays false. */
    public boolean skipReport;
    public String captureWay;
    public String touchingScreen;
    public String flash;
    public String camera;
    public String stickerCategory;
    public String sticker;
    /**
     * toJsonParams writes a value of zero or less as an empty string, so an unset id of 0 becomes
     * "".
     */
    public long stickerId;
    public String filter;
    public String smooth;
    public String reshape;
    public String orientation;
    public String text;
    public List<String> emojis;
    public String isPainting;
    public String watermark;
    public String photoId;
    public String grid;
    public String removeAcne;

    //***********美颜参数**************
    public String filterId;
    public String smoothId;
    public String reshapeId;

    public String filterVer;
    public String smoothVer;
    public String reshapeVer;

    /**
     * Package-private and set only through ReportParamFactory.setReshapeParams. When non-null,
     * toJsonParams turns it into seven reshape_*_rate keys.
     */
    EffectDataManager.EffectDataItem reshapeParams = null;

    /** Set on the decorate page; null until then, so left out of the JSON. */
    public String decorateType;
    public String filterName;
    public String filterFlag;
    public String faceModeInfo;
    public List<String> chosenUids;
}
