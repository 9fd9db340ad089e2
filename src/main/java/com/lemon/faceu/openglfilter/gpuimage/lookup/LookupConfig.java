package com.lemon.faceu.openglfilter.gpuimage.lookup;

/**
 * What a colour lookup effect reads from its folder's params.txt: the 512x512 lookup image
 * ("lookup"), how strongly it is mixed in ("intensity", 0..1), whether the picture is mirrored
 * before blending ("mirrorBlend"), the face trigger it waits for ("filterType", -1 for none) and
 * how it is reported ("filterDesc", "filterCode").
 */
public class LookupConfig {
    public String lookupImage;
    public float intensity = 1.0f;
    public boolean mirrorBlend;
    /**
     * -1 means no trigger; LookupFilter.isFilterTypeSet treats every value from 0 up as one.
     */
    public int filterType = -1;
    public String filterDesc = "";
    public int filterCode;
}
