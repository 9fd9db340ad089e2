/*
 * Single front for the audio layer: background music goes to one BackgroundMusicPlayer, short
 * effects go to one SoundEngine, and mIsStarted keeps start and stop from running twice. start()
 * creates the SoundEngine's pool, so sound calls need it first. stop() tears down both players,
 * and a later start() builds a fresh pool with empty caches. Ids from createSoundId are
 * SoundEngine instance ids, with 0 meaning the load failed.
 */
package com.lemon.pi;

class AudioEngine {
    static final String TAG = "PI-MEDIA";
    private BackgroundMusicPlayer mBGMController;
    private SoundEngine mSoundEngine;
    private boolean mIsStarted = false;

    AudioEngine() {
        mBGMController = new BackgroundMusicPlayer();
        mSoundEngine = new SoundEngine();
    }

    public boolean start() {
        if (!mIsStarted) {
            mIsStarted = mSoundEngine.start();
        }
        return mIsStarted;
    }

    static void init() {
    }

    /**
     * Music is stopped before it is released, then the pool goes; preloaded music and sounds must
     * be loaded again after the next start().
     */
    public void stop() {
        if (mIsStarted) {
            mBGMController.stopBackgroundMusic();
            mBGMController.releaseBackgroundMusic();
            mSoundEngine.stop();
            mIsStarted = false;
        }
    }

    public boolean preloadBackgroundMusic(String path) {
        return mBGMController.preloadBackgroundMusic(path);
    }

    public void backgroundMusicSetLoop(boolean loop) {
        mBGMController.setLooping(loop);
    }

    public void playBackgroundMusic(String path) {
        mBGMController.playBackgroundMusic(path);
    }

    public void pauseBackgroundMusic() {
        mBGMController.pauseBackgroundMusic();
    }

    public void resumeBackgroundMusic() {
        mBGMController.resumeBackgroundMusic();
    }

    public void rewindBackgroundMusic() {
        mBGMController.rewindBackgroundMusic();
    }

    public void stopBackgroundMusic() {
        mBGMController.stopBackgroundMusic();
    }

    public void releaseBackgroundMusic() {
        mBGMController.releaseBackgroundMusic();
    }

    public boolean preloadSound(String path) {
        return mSoundEngine.preloadSound(path);
    }

    public int createSoundId(String path) {
        return mSoundEngine.createSoundId(path);
    }

    public void soundSetLoop(int soundId, boolean loop) {
        mSoundEngine.soundSetLoop(soundId, loop);
    }

    public void playSound(int soundId) {
        mSoundEngine.playSound(soundId);
    }

    public void pauseSound(int soundId) {
        mSoundEngine.pauseSound(soundId);
    }

    public void resumeSound(int soundId) {
        mSoundEngine.resumeSound(soundId);
    }

    public void pauseAllSound(){
        mSoundEngine.pauseAllSound();
    }

    public void resumeAllSound(){
        mSoundEngine.resumeAllSound();
    }

    /**
     * Stops the stream but keeps the id playable; destroySoundId also forgets the id.
     */
    public void stopSound(int soundId) {
        mSoundEngine.stopSound(soundId);
    }

    public void destroySoundId(int soundId) {
        mSoundEngine.destroySoundId(soundId);
    }

    /**
     * Drops every instance of the path and unloads its pool entry.
     */
    public void unloadSound(String path) {
        mSoundEngine.unloadSound(path);
    }

    public void stopAllSound(){
        mSoundEngine.stopAllSound();
    }

    public void unloadAllSound(){
        mSoundEngine.unloadAllSound();
    }

}
