package com.lemon.faceu.sdk.utils;

/**
 * A worker thread that decodes until it is done or canceled: run calls decodeFrames, hands what
 * it throws to onFailure, and always ends with releaseCodec. cancel only raises the flag that
 * decodeFrames checks through isCanceled.
 */
public abstract class CancelableThread extends Thread {

    /**
     * Volatile so the decoding thread sees a cancel raised on another thread.
     */
    private volatile boolean canceled = false;

    public CancelableThread(String name) {
        super(name);
    }

    public void cancel() {
        // Interrupts nothing; decodeFrames stops only when it checks isCanceled.
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void run() {
        try {
            decodeFrames();
        } catch (Exception e) {
            Logger.e(getName(), "decode failed: %s", e.toString());
            onFailure(e);
        } finally {
            releaseCodec();
        }
    }

    protected abstract void decodeFrames() throws Exception;

    protected abstract void onFailure(Exception e);

    protected abstract void releaseCodec();
}
