package com.lemon.faceu.fetch.config;

/**
 * Whether the global config has been synced from the server in this process. Set once the
 * checkconfig settings are flushed.
 */
public class ConfigSyncState {
    static ConfigSyncState instance = new ConfigSyncState();

    /**
     * volatile so a flag set on one thread is seen by others without locking.
     */
    volatile boolean synced = false;

    public static ConfigSyncState getInstance() {
        return instance;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isSynced() {
        return synced;
    }
}
