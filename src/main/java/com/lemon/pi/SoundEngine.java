/*
 * Loads short sounds into a SoundPool and makes the load blocking: loadSound waits on a LoadWaiter
 * until the load-complete callback, running on LoadCompleteThread, marks it done. The waiter lives
 * in pendingLoads under the pool id, and whichever side gets there first creates it, so neither
 * order loses the result. soundIdCache keeps one pool id per path so each path loads once, while
 * soundInstances maps caller ids to SoundInstance objects that each own a playback stream. start()
 * must run before any load; stop() releases the pool and clears everything.
 */
package com.lemon.pi;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SoundEngine {
    private SoundPool soundPool;
    private HashMap<String, Integer> soundIdCache = new HashMap<>();
    /**
     * Shared with the callback thread, hence a concurrent map.
     */
    private ConcurrentHashMap<Integer, LoadWaiter> pendingLoads = new ConcurrentHashMap<>();
    private HashMap<Integer, SoundInstance> soundInstances = new HashMap<>();
    /**
     * Pre-incremented, so the first id is 1 and 0 can mean failure; it is never reset, so ids that
     * were cleared are not reused.
     */
    private int nextInstanceId = 0;
    private LoadCompleteThread loadThread;

    /**
     * Monitor that loadSound waits on until the load-complete listener sets done.
     */
    private class LoadWaiter {
        private boolean loaded = false;
        private boolean done = false;
    }

    /**
     * One playable copy of a loaded sound. Several can share a pool id, each with its own stream,
     * and the stream id stays 0 until the first play.
     */
    private class SoundInstance {
        private String filePath;
        private int soundId;
        private int streamId = 0;
        private boolean looping = false;

        private SoundInstance(String filePath, int soundId) {
            this.filePath = filePath;
            this.soundId = soundId;
        }

        private String getFilePath() {
            return filePath;
        }

        private void setLoop(boolean loop) {
            looping = loop;
            // A SoundPool loop value of -1 repeats forever; 0 plays once.
            soundPool.setLoop(streamId, looping ? -1 : 0);
        }

        private void play() {
            // Stopping the previous stream first makes a replay restart instead of layering a
            // second copy. play uses full volume on both sides, priority 1 and normal rate.
            soundPool.stop(streamId);
            streamId = soundPool.play(soundId, 1, 1, 1, looping ? -1 : 0, 1f);
        }

        private void pause() {
            soundPool.pause(streamId);
        }

        private void resume() {
            soundPool.resume(streamId);
        }

        private void stop() {
            soundPool.stop(streamId);
        }
    }

    private class LoadCompleteThread extends HandlerThread {
        /**
         * start() waits on lock until looperReady shows the listener is in place.
         */
        private Object lock = new Object();
        private boolean looperReady = false;

        public LoadCompleteThread() {
            super("LoadCompleteHandlerThread");
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            synchronized (lock) {
                // SoundPool delivers load callbacks on the looper of the thread that set the
                // listener, so they arrive here instead of on a caller that may be blocked in
                // loadSound.
                soundPool.setOnLoadCompleteListener(new LoadCompleteListener());
                looperReady = true;
                lock.notifyAll();
            }
        }
    }

    private class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int id, int status) {
            LoadWaiter loader = new LoadWaiter();
            // putIfAbsent makes this callback and loadSound share one waiter, whichever of them
            // runs first.
            LoadWaiter existing = pendingLoads.putIfAbsent(id, loader);
            if (existing != null) {
                loader = existing;
            }
            synchronized (loader) {
                // A status of 0 means the load succeeded.
                loader.loaded = status == 0;
                loader.done = true;
                loader.notifyAll();
            }
        }
    }

    SoundEngine() {
    }

    public boolean start() {
        if (soundPool == null) {
            // At most 5 streams play at once, on the music stream.
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            loadThread = new LoadCompleteThread();
            loadThread.start();
            synchronized (loadThread.lock) {
                // Checked under the lock, so a notify sent before this wait is not missed; an
                // interrupt only repeats the wait.
                while (!loadThread.looperReady) {
                    try {
                        loadThread.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return soundPool != null;
    }

    /**
     * Blocks the caller until SoundPool reports the load as complete, then caches the id for the
     * path. Returns 0 when the load cannot start or fails.
     */
    private int loadSound(String path) {
        // A cached path returns at once, with no new load and no wait.
        Integer cacheId = soundIdCache.get(path);
        if (cacheId != null) {
            return cacheId;
        }

        int droidSoundId = 0;
        try {
            if (path.startsWith("/")) {
                droidSoundId = soundPool.load(path, 0);
            } else if (AudioContext.mContext != null) {
                AssetFileDescriptor afd = AudioContext.mContext.getAssets().openFd(path);
                droidSoundId = soundPool.load(afd, 0);
            } else {
                Log.e(AudioEngine.TAG, "AudioEngine did not set context!");
            }
        } catch (Exception e) {
            droidSoundId = 0;
            Log.e(AudioEngine.TAG, "error: " + e.getMessage(), e);
        }

        // sound id 0 is invalid
        if (droidSoundId == 0) {
            return 0;
        }

        // wait for the load to finish only when load was successful
        if (droidSoundId != 0) {
            LoadWaiter loadWaiter = new LoadWaiter();
            LoadWaiter existing = pendingLoads.putIfAbsent(droidSoundId, loadWaiter);
            if (existing != null) {
                loadWaiter = existing;
            }
            synchronized (loadWaiter) {
                // Checking done first covers a callback that ran before this lock.
                if (!loadWaiter.done) {
                    try {
                        // An interrupt ends this single wait early; unless the callback has
                        // already run, loaded is still false and 0 is returned.
                        loadWaiter.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Removed so finished waiters do not stay in the map.
            pendingLoads.remove(droidSoundId);
            if (!loadWaiter.loaded) {
                return 0;
            }
            // Only successful loads are cached, so a path that failed is tried again on the next
            // call.
            soundIdCache.put(path, droidSoundId);
        }
        return droidSoundId;
    }

    public boolean preloadSound(String path) {
        int soundId = loadSound(path);
        return soundId != 0;
    }

    /**
     * Example: the first call for a path loads it and returns 1; a second call hits the cache and
     * returns 2, and both instances play the same pool sound on separate streams.
     */
    public int createSoundId(String path) {
        int soundId = loadSound(path);
        if (soundId != 0) {
            ++nextInstanceId;
            SoundInstance instance = new SoundInstance(path, soundId);
            soundInstances.put(nextInstanceId, instance);
            return nextInstanceId;
        }
        return 0;
    }

    /**
     * Unknown instance ids are ignored here and in the other per-instance calls.
     */
    public void soundSetLoop(int instanceId, boolean looping) {
        SoundInstance instance = soundInstances.get(instanceId);
        if (instance != null) {
            instance.setLoop(looping);
        }
    }

    public void playSound(int instanceId) {
        SoundInstance instance = soundInstances.get(instanceId);
        if (instance != null) {
            instance.play();
        }
    }

    public void pauseSound(int instanceId) {
        SoundInstance instance = soundInstances.get(instanceId);
        if (instance != null) {
            instance.pause();
        }
    }

    public void resumeSound(int instanceId) {
        SoundInstance instance = soundInstances.get(instanceId);
        if (instance != null) {
            instance.resume();
        }
    }

    /**
     * autoPause pauses every active stream; autoResume restarts the streams it paused.
     */
    public void pauseAllSound(){
        if(soundPool != null){
            soundPool.autoPause();
        }
    }

    public void resumeAllSound(){
        if(soundPool != null){
            soundPool.autoResume();
        }
    }

    public void stopSound(int instanceId) {
        SoundInstance instance = soundInstances.get(instanceId);
        if (instance != null) {
            instance.stop();
        }
    }

    /**
     * The pool sound stays loaded and cached; only this instance is dropped.
     */
    public void destroySoundId(int instanceId) {
        SoundInstance instance = soundInstances.get(instanceId);
        if (instance != null) {
            instance.stop();

            soundInstances.remove(instanceId);
        }
    }

    public void unloadSound(String path) {
        // Removing through the iterator avoids a ConcurrentModificationException during the scan.
        Iterator it = soundInstances.entrySet().iterator();
        while(it.hasNext()) {
            SoundInstance instance = ((Map.Entry<Integer, SoundInstance>)it.next()).getValue();
            if (instance != null && instance.getFilePath().equals(path)) {
                instance.stop();
                it.remove();
            }
        }

        // The pool entry is unloaded after its instances stop, and its cache entry is removed with
        // it.
        Integer soundId = soundIdCache.get(path);
        if (soundId != null) {
            soundPool.unload(soundId);
            soundIdCache.remove(path);
        }
    }

    /**
     * Instances are kept, so their ids can be played again.
     */
    public void stopAllSound() {
        Iterator it = soundInstances.entrySet().iterator();
        while(it.hasNext()) {
            SoundInstance instance = ((Map.Entry<Integer, SoundInstance>)it.next()).getValue();
            instance.stop();
        }
    }

    public void unloadAllSound() {
        Iterator it = soundInstances.entrySet().iterator();
        while(it.hasNext()) {
            SoundInstance instance = ((Map.Entry<Integer, SoundInstance>)it.next()).getValue();
            instance.stop();
        }
        soundInstances.clear();

        // Each cached pool id is unloaded once, since the cache holds one id per path.
        it = soundIdCache.entrySet().iterator();
        while(it.hasNext()) {
            int soundId = (int)((Map.Entry<String, Integer>)it.next()).getValue();
            soundPool.unload(soundId);
        }
        soundIdCache.clear();
    }

    /**
     * Releasing the pool invalidates every loaded id, so the cache and instances are cleared.
     * start() creates a new pool and loader thread.
     */
    public void stop() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (loadThread != null) {
            // Quitting ends the callback thread's looper; start() makes a new thread.
            loadThread.quit();
            loadThread = null;
        }
        soundIdCache.clear();
        soundInstances.clear();
        pendingLoads.clear();
    }
}
