package com.lemon.faceu.openglfilter.gpuimage.resource;

import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lists and unpacks the zips of filters and effects, merges the frames they download into one
 * data file a folder, and finds the merged frames of a sticker folder: an index NAME.idx beside its data NAME.dat (the
 * format is told in MergeResReader).
 */
public class MergeResUtils {
    public static final String INDEX_SUFFIX = ".idx";
    public static final String DATA_SUFFIX = ".dat";

    /**
     * The names of the index and data file in dir, or null when it holds no complete pair.
     */
    public static Pair<String, String> findMergeResFiles(String dir) {
        // listFiles gives null when dir is missing or not a folder.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        // listFiles has no fixed order, so with several pairs any one of them may be returned.
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(INDEX_SUFFIX)) {
                // For example "hat.idx" pairs with "hat.dat".
                String data = name.substring(0, name.length() - INDEX_SUFFIX.length()) + DATA_SUFFIX;
                if (new File(dir, data).isFile()) {
                    return new Pair<>(name, data);
                }
            }
        }
        return null;
    }

    /** An entry of a zip: its path inside the zip, whether it is a folder, its size when known. */
    public static class ZipEntryInfo {
        public String name;
        public boolean isDirectory;
        public long size;
    }

    /**
     * The entries of the zip read from in, by the folder they lie in ("" for the top level).
     */
    public static Map<String, ArrayList<ZipEntryInfo>> listZipEntries(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no zip stream");
        }
        // A TreeMap, so the folders come out sorted by name.
        Map<String, ArrayList<ZipEntryInfo>> entries = new TreeMap<>();
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            ZipEntryInfo info = new ZipEntryInfo();
            info.name = entry.getName();
            info.isDirectory = entry.isDirectory();
            // -1 when the stream has not yet given the entry's size.
            info.size = entry.getSize();
            // Folder names end in "/", which is dropped here, so "a/b/" is listed under "a" and
            // not under "a/b".
            String path = info.isDirectory ? info.name.substring(0, info.name.length() - 1) : info.name;
            int slash = path.lastIndexOf('/');
            String folder = slash < 0 ? "" : path.substring(0, slash);
            ArrayList<ZipEntryInfo> list = entries.get(folder);
            if (list == null) {
                list = new ArrayList<>();
                entries.put(folder, list);
            }
            list.add(info);
        }
        // A zip with no entries fails here, as does a stream where no zip entry is found.
        if (entries.isEmpty()) {
            throw new IOException("zip has no entry");
        }
        return entries;
    }

    /**
     * Unpacks into destDir the entries of the zip read from in that entries lists (as
     * listZipEntries gave them); an entry that would land outside destDir fails the unpacking.
     */
    public static void unzip(InputStream in, File destDir, Map<String, ArrayList<ZipEntryInfo>> entries) throws IOException {
        // Only names from the listing are unpacked; any other entry of the zip is skipped.
        java.util.Set<String> wanted = new java.util.HashSet<>();
        for (ArrayList<ZipEntryInfo> list : entries.values()) {
            for (ZipEntryInfo info : list) {
                wanted.add(info.name);
            }
        }
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("can't create " + destDir);
        }
        // The trailing separator stops a sibling such as "dest2" from passing the prefix check for
        // "dest".
        String base = destDir.getCanonicalPath() + File.separator;
        // in must be a fresh stream of the same zip, since listing it consumed the earlier stream.
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        while ((entry = zin.getNextEntry()) != null) {
            if (!wanted.contains(entry.getName())) {
                continue;
            }
            File target = new File(destDir, entry.getName());
            // Canonical paths resolve ".." and links, so "a/../../x" is caught before anything is
            // written.
            if (!target.getCanonicalPath().startsWith(base)) {
                throw new IOException("entry out of the folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            File parent = target.getParentFile();
            if (!parent.exists() && !parent.mkdirs()) {
                throw new IOException("can't create " + parent);
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
            try {
                int n;
                // read returns -1 at the end of the current entry, not of the whole zip.
                while ((n = zin.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        }
    }

    /**
     * Merges the downloaded frames resNames (paths inside contentDir) of each folder into
     * FOLDER.idx and FOLDER.dat in that folder, in the order of their names (the format
     * MergeResReader reads), and removes the single frames.
     * @return false when a frame is missing or is no picture, or a file can't be written
     */
    public static boolean mergeRes(File contentDir, List<String> resNames) {
        // Frames are grouped by their own folder, with the folders sorted by path.
        Map<File, List<File>> byFolder = new TreeMap<>();
        for (String name : resNames) {
            File file = new File(contentDir, name);
            // A missing frame fails the merge before anything is written.
            if (!file.isFile()) {
                return false;
            }
            List<File> frames = byFolder.get(file.getParentFile());
            if (frames == null) {
                frames = new ArrayList<>();
                byFolder.put(file.getParentFile(), frames);
            }
            frames.add(file);
        }
        for (Map.Entry<File, List<File>> folder : byFolder.entrySet()) {
            List<File> frames = folder.getValue();
            // Name order, not numeric: "f10.png" sorts before "f2.png".
            Collections.sort(frames);
            String name = folder.getKey().getName();
            // For example, frames in "hat/" give "hat/hat.idx" and "hat/hat.dat", the pair
            // findMergeResFiles looks for.
            File index = new File(folder.getKey(), name + INDEX_SUFFIX);
            File data = new File(folder.getKey(), name + DATA_SUFFIX);
            try (PrintWriter idx = new PrintWriter(index);
                 OutputStream dat = new BufferedOutputStream(new FileOutputStream(data))) {
                long offset = 0;
                byte[] buffer = new byte[8192];
                for (File frame : frames) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the header is read to get the size; no pixels are decoded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(frame.getAbsolutePath(), options);
                    // A file that is no picture leaves the size at -1 and fails the merge; its
                    // single frames are not removed.
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        return false;
                    }
                    // Offsets add up the file sizes: frames of 100 and 250 bytes get offsets 0 and
                    // 100.
                    long length = frame.length();
                    try (InputStream in = new FileInputStream(frame)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            dat.write(buffer, 0, n);
                        }
                    }
                    idx.println(offset + " " + length + " " + options.outWidth + " " + options.outHeight);
                    offset += length;
                }
            } catch (IOException e) {
                // On a write error both partial files are removed, and the single frames are kept.
                index.delete();
                data.delete();
                return false;
            }
            // Frames are removed only once both merged files of their folder are written and
            // closed. Folders merged before a later failure stay merged.
            for (File frame : frames) {
                frame.delete();
            }
        }
        return true;
    }
}
