package com.lemon.faceu.sdk.utils;

import com.lemon.faceu.sdk.f.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a file of failures worth sending with the uploaded logs: report appends a line with the
 * time, getFile gives the file's path.
 */
public class Reporter {

    static final String FILE_NAME = "reporter.log";

    public static String getFile() {
        return new File(AppContext.getInstance().getContext().getFilesDir(), FILE_NAME).getAbsolutePath();
    }

    public static synchronized void report(String message) {
        Writer writer = null;
        try {
            // true appends; synchronized on the class, so lines from different threads do not mix.
            writer = new OutputStreamWriter(new FileOutputStream(getFile(), true), "UTF-8");
            // Locale.US keeps the digits ASCII whatever the device language.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            writer.write(' ');
            writer.write(message);
            writer.write('\n');
        } catch (IOException e) {
            // A failed write is only logged; the caller never sees it.
            Logger.e("Reporter", "report failed: %s", e.getMessage());
        } finally {
            StringUtils.closeQuietly(writer);
        }
    }
}
