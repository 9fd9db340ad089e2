/*
 * Base class for Java wrappers of native objects. The constructor calls retain on a non-zero
 * handle. delete(), called directly or from finalize, calls release once when the object is owned
 * and then zeroes the handle.
 */
package com.lemon.faceu.fupi;

class RefObject {

    private long nativeHandle;
    private boolean owned;

    RefObject(long nativeHandle, boolean owned) {
        this.owned = owned;
        this.nativeHandle = nativeHandle;
        if (this.nativeHandle != 0) {
            retain(nativeHandle);
        }
    }

    protected static long getNativeHandle(RefObject obj) {
        return obj == null ? 0 : obj.nativeHandle;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        delete();
    }

    /**
     * Synchronized, and it clears owned and nativeHandle, so a second call does nothing; this
     * includes the finalizer after an explicit delete.
     */
    public synchronized void delete() {
        if (nativeHandle != 0) {
            if (owned) {
                owned = false;
                release(nativeHandle);
            }
            nativeHandle = 0;
        }
    }

    private static native void release(long nativeRefObjectHandle);

    private static native void retain(long nativeRefObjectHandle);
}
