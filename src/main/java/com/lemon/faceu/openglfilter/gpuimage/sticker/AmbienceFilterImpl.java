package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * An ambience sticker drawn over the whole output as its frames play.
 */
public class AmbienceFilterImpl extends FullScreenFilterImpl {
    public AmbienceFilterImpl(String folder, AmbienceFilter config) {
        // Only the sequence fields are passed; width and height are not.
        super(folder, config.name, config.frameCount, config.frameDuration, config.looping, config.triggerType);
    }
}
