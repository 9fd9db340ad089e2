package com.lemon.faceu.gallery.cache;

/**
 * Observer that MediaQueryCache keeps for changes of its folders.
 */
public interface OnFolderChangedListener {
}
