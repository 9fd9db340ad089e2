/*
 * Declares a file cache keyed by URL. open reads an entry through a read callback, and openOutput
 * and writeTo write one. delete, getSize and clearCache manage what is stored.
 */
package com.lemon.faceu.sdk.image;

import com.lemon.faceu.sdk.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DiskCache {

    String getCacheDir();

    InputStream open(final String url, final IoUtils.ReadCallback readCallback);
    
    void writeTo(final OutputStream os, final boolean commit) throws IOException;
    
    OutputStream openOutput(final String url) throws IOException;

    void delete(final String url);

    /** Bytes the stored files take. */
    long getSize();

    /** Deletes every stored file. */
    void clearCache();

}
