package com.lemon.faceu.openglfilter.gpuimage.sticker;

/**
 * An animated sticker drawn over the whole output as its frames play.
 */
public class AnimatedFilterImpl extends FullScreenFilterImpl {
    public AnimatedFilterImpl(String folder, AnimatedFilter config) {
        super(folder, config.name, config.frameCount, config.frameDuration, config.looping, config.triggerType);
    }
}
