package com.lemon.faceu.openglfilter.gpuimage.resource;

import android.graphics.Bitmap;

import com.lemon.faceu.openglfilter.util.BitmapLoader;
import com.lemon.faceu.sdk.utils.ValueHolders;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the frames of a sequence merged into one data file. The index has a line a frame, in
 * frame order: "offset length width height", the encoded image (png) being length bytes of the
 * data file at offset.
 */
public class MergeResReader {
    final String indexPath;
    final String dataPath;
    final List<long[]> entries = new ArrayList<>();
    /**
     * Grows to the largest frame read so far and is reused. readFrame is synchronized because
     * every call shares it.
     */
    byte[] buffer = new byte[0];

    public MergeResReader(String indexPath, String dataPath) {
        this.indexPath = indexPath;
        this.dataPath = dataPath;
    }

    public void init() throws IOException {
        // init can run again; the index is rebuilt from scratch.
        entries.clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(indexPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Fields are split on any whitespace. For example "0 20480 256 256" is a 256x256
                // frame of 20480 bytes at offset 0.
                String[] parts = line.split("\\s+");
                if (parts.length != 4) {
                    throw new IOException("bad index line: " + line);
                }
                try {
                    entries.add(new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1]),
                            Long.parseLong(parts[2]), Long.parseLong(parts[3])});
                } catch (NumberFormatException e) {
                    throw new IOException("bad index line: " + line);
                }
            }
        }
    }

    public int getFrameCount() {
        return entries.size();
    }

    /**
     * The frame decoded into the cached bitmap of its size; null for a frame the index lacks.
     */
    public synchronized Bitmap readFrame(int index, java.util.Map<ValueHolders.Size, Bitmap> cache) throws IOException {
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        long[] entry = entries.get(index);
        int length = (int) entry[1];
        if (buffer.length < length) {
            buffer = new byte[length];
        }
        // The data file is opened for each frame and closed again after it.
        try (RandomAccessFile file = new RandomAccessFile(dataPath, "r")) {
            file.seek(entry[0]);
            file.readFully(buffer, 0, length);
        }
        // Only the first length bytes are decoded; the rest of the buffer may still hold a larger
        // earlier frame.
        return BitmapLoader.decode(null, buffer, 0, length,
                new ValueHolders.Size((int) entry[2], (int) entry[3]), cache);
    }
}
