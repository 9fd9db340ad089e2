package com.lemon.faceu.statistics;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random UUID per app install, kept in the app's private files directory, so it lasts until the
 * app data is cleared.
 */
public class InstallationId {

    private static String installationId = null;

    /**
     * Gets the unique installation ID
     *
     * @param context the current context
     * @return the installation ID
     */
    public synchronized static String getInstallationId(Context context) {
        // The id is cached in memory after the first read. Any failure to read or write it is
        // thrown as an unchecked RuntimeException.
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }

                installationId = readInstallationId(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return installationId;
    }

    /**
     * Reads the unique installation ID
     *
     * @param installation the file path
     * @return the installation ID
     */
    private static String readInstallationId(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();

        // Decoded with the platform default charset. This works because the file holds only ASCII
        // UUID text.
        return new String(bytes);
    }

    /**
     * Generates the unique installation ID
     *
     * @param installation the file path
     */
    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
