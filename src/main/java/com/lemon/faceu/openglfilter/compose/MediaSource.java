/*
 * Startable, stoppable media producer that reports completion or an error message through its
 * Listener.
 */
package com.lemon.faceu.openglfilter.compose;

public interface MediaSource {
    public static interface Listener {
        public void onFinished();
        public void onError(String message);
    }

    void setListener(Listener listener);

    void start();
    void stop();
}
