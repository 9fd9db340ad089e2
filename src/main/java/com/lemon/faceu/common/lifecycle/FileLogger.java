package com.lemon.faceu.common.lifecycle;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends info lines to a log file under PathConfig.logsPath, so that what the camera chose
 * (preview sizes and the like) can be read back after the fact.
 */
public class FileLogger {
    private static final String TAG = "FileLogger";

    private final File file;

    public FileLogger(File file) {
        this.file = file;
    }

    /**
     * Without args the format is written as it stands, so a "%" needs no escape; with args,
     * String.format can throw on a bad pattern.
     */
    public synchronized void i(String format, Object... args) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " I " + (args == null || args.length == 0 ? format : String.format(Locale.US, format, args));
        File dir = file.getParentFile();
        // If the folder cannot be made, the line is dropped without any log.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Opened in append mode for each line, so the file only grows.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
            writer.write('\n');
        } catch (IOException e) {
            Logger.e(TAG, "write log failed: %s", e.getMessage());
        }
    }
}
