package com.lemon.faceu.sdk.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading text files and streams, and the paths the app starts from. Deleting and writing files
 * are in com.lemon.faceu.common.util.FileUtil.
 */
public class FileUtils {

    static final Charset UTF8 = Charset.forName("UTF-8");

    public static String getSDPath() {
        // The root of shared external storage, not a folder of the app.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * A "file://" uri as a plain path; anything else is returned as given.
     */
    public static String toFilePath(String path) {
        if (null != path && path.startsWith("file://")) {
            return path.substring("file://".length());
        }
        return path;
    }

    /**
     * The stream's text (UTF-8); the stream stays open.
     */
    public static String readString(InputStream in) throws IOException {
        return readString(in, false);
    }

    /**
     * The stream's text (UTF-8); closes the stream afterwards when close is true.
     */
    public static String readString(InputStream in, boolean close) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            // The reader is never closed on its own, since closing it would also close in when
            // close is false.
            InputStreamReader reader = new InputStreamReader(in, UTF8);
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } finally {
            if (close) {
                // Closed even when reading throws.
                StringUtils.closeQuietly(in);
            }
        }
    }

    /**
     * The lines of the text file, without their line ends.
     */
    public static List<String> readLines(String path) throws IOException {
        // Opened before the try: a missing file throws here with nothing yet to close.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), UTF8));
        try {
            List<String> lines = new ArrayList<>();
            String line;
            // readLine strips "\n", "\r\n" and "\r" alike.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } finally {
            StringUtils.closeQuietly(reader);
        }
    }
}
