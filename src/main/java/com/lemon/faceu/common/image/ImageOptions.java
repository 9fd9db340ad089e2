package com.lemon.faceu.common.image;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.sdk.image.DiskCache;
import com.lemon.faceu.sdk.utils.IoUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.ValueHolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A store of downloaded files (pictures, videos, zips) in one folder, keyed by file name (callers
 * pass FileUtil.hashFileName(url)). A file being written lives under "name.tmp" and takes its name
 * only when writeTo commits it; when the store passes its byte limit the files least recently
 * written go first (a limit of 0 keeps everything). The app's stores are reached through the
 * static getters.
 */
public class ImageOptions implements DiskCache {
    private static final String TAG = "ImageOptions";

    /** Pictures and videos shown in the app: the common store, kept under 200 MB. */
    private static ImageOptions defaultStore;

    /** Files downloaded by the downloaders, kept under 100 MB. */
    private static ImageOptions downloadStore;

    private final File dir;
    private final long maxBytes;
    /**
     * Maps each open write stream to its key, so writeTo knows which .tmp file to commit; entries
     * leave in writeTo.
     */
    private final Map<OutputStream, String> writing = new HashMap<>();

    public ImageOptions(String dirPath, long maxBytes) {
        this.dir = new File(dirPath);
        this.maxBytes = maxBytes;
        // A failed mkdirs is only logged here; openOutput tries again and throws.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.e(TAG, "can't create store dir %s", dirPath);
        }
    }

    public static synchronized ImageOptions getDefault() {
        if (defaultStore == null) {
            defaultStore = new ImageOptions(PathConfig.commonLimitPath, 200L * 1024 * 1024);
        }
        return defaultStore;
    }

    /** The store of pictures shown in the app, the one settings sizes and clears first. */
    public static DiskCache getPrimaryCache() {
        return getDefault();
    }

    /** The store of downloaded files, the folder the downloaders fill. */
    public static synchronized DiskCache getSecondaryCache() {
        if (downloadStore == null) {
            downloadStore = new ImageOptions(PathConfig.downloadTempPath, 100L * 1024 * 1024);
        }
        return downloadStore;
    }

    /**
     * Opens the stored file of key in cache; outSize, when given, receives its length.
     * @return null when the cache has no such file
     */
    public static InputStream openStream(DiskCache cache, String key, ValueHolders.LongValue outSize) {
        if (cache == null || key == null) {
            return null;
        }
        InputStream in = cache.open(key, null);
        if (in != null && outSize != null) {
            // The length comes from the file named key, so the cache's files must sit directly in
            // getCacheDir under their keys.
            outSize.value = new File(cache.getCacheDir(), key).length();
        }
        return in;
    }

    /**
     * The path of the stored file of key in cache; outSize, when given, receives its length.
     * @return null when the cache has no such file
     */
    public static String getCachedPath(DiskCache cache, String key, ValueHolders.LongValue outSize) {
        if (cache == null || key == null) {
            return null;
        }
        File file = new File(cache.getCacheDir(), key);
        if (!file.isFile()) {
            return null;
        }
        if (outSize != null) {
            outSize.value = file.length();
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies in to file, through a temporary file renamed at the end, so a failed copy leaves no
     * partial file. closeIn closes in afterwards.
     * @return false when in is null or the copy fails
     */
    public static boolean saveStream(InputStream in, File file, boolean closeIn) {
        if (in == null) {
            return false;
        }
        // The data is written beside file under a .tmp suffix, so file only ever appears whole.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(tmp);
            copy(in, out);
            // out is closed and nulled before the rename, so its bytes are in tmp and the finally
            // block doesn't close it twice.
            out.close();
            out = null;
            // renameTo may fail while file exists, so the old file is deleted and the rename tried
            // once more.
            return tmp.renameTo(file) || (file.delete() && tmp.renameTo(file));
        } catch (IOException e) {
            Logger.e(TAG, "save stream to %s failed, %s", file.getPath(), e.getMessage());
            tmp.delete();
            return false;
        } finally {
            closeQuietly(out);
            if (closeIn) {
                closeQuietly(in);
            }
        }
    }

    /**
     * Copies in into cache under key; the entry is committed only when the whole stream was read.
     * closeIn closes in afterwards.
     * @return false when in or cache is null or the copy fails
     */
    public static boolean saveStream(InputStream in, DiskCache cache, String key, boolean closeIn) {
        if (in == null || cache == null) {
            return false;
        }
        OutputStream out = null;
        boolean done = false;
        try {
            out = cache.openOutput(key);
            copy(in, out);
            // done is set only after the last byte is copied, so a failed read makes writeTo drop
            // the partial entry.
            done = true;
        } catch (IOException e) {
            Logger.e(TAG, "save stream to %s failed, %s", key, e.getMessage());
        } finally {
            if (out != null) {
                try {
                    cache.writeTo(out, done);
                } catch (IOException e) {
                    Logger.e(TAG, "finish %s failed, %s", key, e.getMessage());
                    // A failed commit counts as a failed save.
                    done = false;
                }
            }
            if (closeIn) {
                closeQuietly(in);
            }
        }
        return done;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    @Override
    public String getCacheDir() {
        return dir.getAbsolutePath();
    }

    @Override
    public InputStream open(String url, IoUtils.ReadCallback readCallback) {
        File file = new File(dir, url);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            Logger.e(TAG, "open %s failed, %s", url, e.getMessage());
            return null;
        }
    }

    @Override
    public OutputStream openOutput(String url) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't create store dir " + dir);
        }
        // Writes go to key.tmp, so open never sees a half-written file under the key.
        OutputStream os = new FileOutputStream(new File(dir, url + ".tmp"));
        synchronized (writing) {
            writing.put(os, url);
        }
        return os;
    }

    /**
     * Ends a write begun by openOutput: commit keeps the file under its name (in place of an older
     * one), otherwise what was written is dropped.
     */
    @Override
    public void writeTo(OutputStream os, boolean commit) throws IOException {
        String url;
        synchronized (writing) {
            url = writing.remove(os);
        }
        // The stream is closed before the rename so all its bytes are on disk; a stream this store
        // didn't open is closed and nothing is committed.
        if (os != null) {
            os.close();
        }
        if (url == null) {
            return;
        }
        File tmp = new File(dir, url + ".tmp");
        if (!commit) {
            tmp.delete();
            return;
        }
        File target = new File(dir, url);
        // The old file is deleted first because renameTo may not replace it. If the delete or the
        // rename fails, the .tmp is removed and the caller gets an IOException.
        if (target.exists() && !target.delete() || !tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("can't commit " + url);
        }
        // Trimming follows each commit, so the store stays over its limit only until the next
        // write ends.
        trim();
    }

    @Override
    public void delete(String url) {
        new File(dir, url).delete();
    }

    @Override
    public long getSize() {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // .tmp files count too, so writes in progress count toward the limit.
                size += f.length();
            }
        }
        return size;
    }

    @Override
    public void clearCache() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    synchronized void trim() {
        // A limit of zero or less keeps everything.
        if (maxBytes <= 0) {
            return;
        }
        long size = getSize();
        if (size <= maxBytes) {
            return;
        }
        File[] files = dir.listFiles();
        // Oldest modification time comes first. With a 100 MB limit and 130 MB stored, old files
        // go until at most 100 MB is left.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File f : files) {
            if (size <= maxBytes) {
                break;
            }
            // Files still being written are skipped, though their bytes count toward the size.
            if (f.getName().endsWith(".tmp")) {
                continue;
            }
            size -= f.length();
            f.delete();
        }
    }
}
