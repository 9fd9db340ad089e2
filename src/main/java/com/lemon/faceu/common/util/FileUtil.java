/*
 * Static helpers for the app's file work: choosing and labelling the photo save directory,
 * building per-account directories, creating uniquely named files, copying, moving, zipping and
 * deleting files and trees, and registering images and videos with the Android MediaStore.
 * getSaveDir and getSaveDirDisplayName both read settings entry 143 of the current account, and
 * getSaveDir writes it back when it holds an unrecognised path. Per-user directories hash the
 * account name together with a number kept in the "user" shared preferences, so one account keeps
 * one directory while that preference survives. scanFileToMediaStore hands the file to
 * addToMediaStore, which picks the image or video insert by extension.
 */
package com.lemon.faceu.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.resources.ResourceIds;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    /**
     * Resolves the photo save directory from settings entry 143. An empty entry falls back to
     * PathConfig.cameraDirPath when that directory exists on disk, otherwise to cameraPhotoPath.
     * An entry equal to one of the three known PathConfig paths is returned unchanged. Any other
     * value is replaced by cameraPhotoPath.
     */
    public static String getSaveDir(boolean bCheckDirOnly) {

        String saveDir = AppContext.getInstance().getAccount().getSettings().getString(143, "");

        // TextUtils.isEmpty treats both null and "" as unset, so a missing setting and an empty
        // one take this same branch.
        if (TextUtils.isEmpty(saveDir)) {

            File camera_dir = new File(PathConfig.cameraDirPath);

            if (camera_dir.exists()) {
                saveDir = camera_dir.getAbsolutePath();
            } else {
                saveDir = PathConfig.cameraPhotoPath;
            }

        } else if (PathConfig.cameraPhotoPath.equals(saveDir) ||
                PathConfig.faceuPath.equals(saveDir) ||
                PathConfig.cameraDirPath.equals(saveDir)) {
            // a known directory is kept as stored
        } else {

            // Resetting the stored value keeps later reads of entry 143, including
            // getSaveDirDisplayName, consistent with the path returned here.
            saveDir = PathConfig.cameraPhotoPath;
            AppContext.getInstance().getAccount().getSettings().setString(143, saveDir);
        }

        return saveDir;
    }

    /**
     * Package names checked by getSystemCameraDir; the array index of the first one found
     * installed selects the matching case in its switch, so entries and cases must stay in the
     * same order.
     */
    private static final String[] cameraPackages = {
            "com.htc",
            "com.meizu.mstore",
            "com.sonyericsson.android.camera",
            "com.yulong.android.settings.backup",
            "com.bbk.account",
            "com.gionee.account",
    };

    /**
     * Looks up the listed packages through PackageManager, keeps the index of the first installed
     * one, and then checks the folders that case names under EXTERNAL_ROOT_DIR. The first folder
     * that exists is returned as an absolute path, otherwise an empty string. For example, if the
     * entry at index 2 is installed and index 1 is not, case 2 checks DCIM/100ANDRO.
     */
    public static String getSystemCameraDir(Context context) {

        boolean exists = false;

        int packageIndex = 0;

        for (int i = 1; i < cameraPackages.length; i++) {

            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // catching it lets the loop move on to the next name.
            try {

                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(cameraPackages[i], 0);

                if (packageInfo == null) {
                    continue;
                }

                exists = true;
                packageIndex = i;
                break;
            } catch (Throwable throwable) {
                // do nothing
            }
        }

        // With no installed package found, index 0 selects the DCIM/100MEDIA check.
        if (!exists) {
            packageIndex = 0;
        }

        switch (packageIndex) {

            case 0: {

                File cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/DCIM/100MEDIA");

                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                break;
            }

            // This case and case 4 try two folders in order and return the first that exists.
            case 1: {

                File cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/Camera");

                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/DCIM");
                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                break;
            }

            case 2: {

                File cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/DCIM/100ANDRO");

                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                break;
            }

            case 3: {

                File cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/Camera");

                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                break;
            }

            case 4: {

                File cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/相机");

                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/相机/照片");
                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                break;
            }

            case 5: {

                File cameraDir = new File(PathConfig.EXTERNAL_ROOT_DIR, "/照相机/Camera");

                if (cameraDir.exists()) {
                    return cameraDir.getAbsolutePath();
                }

                break;
            }

            default: {
                return "";
            }
        }

        // A case whose folders are all missing breaks out here, so callers get the same empty
        // string as when nothing matched.
        return "";
    }

    /**
     * Builds the user-facing label for the save directory from settings entry 143 without changing
     * it. For an empty setting, the camera-dir label is used only when bCheckDirOnly is true and
     * cameraDirPath exists; otherwise the DCIM label is used. The three known paths map to their
     * fixed strings, and any other path becomes the str_saved_to text followed by the path with
     * the storage roots removed.
     */
    public static String getSaveDirDisplayName(boolean bCheckDirOnly) {

        String displayName = "";

        String saveDir = AppContext.getInstance().getAccount().getSettings().getString(143, "");

        if (TextUtils.isEmpty(saveDir)) {

            File camera_dir = new File(PathConfig.cameraDirPath);

            if (bCheckDirOnly && camera_dir.exists()) {

                displayName = AppContext.getInstance().getContext().getString(ResourceIds.StringIds.str_save_to_camera_dir);
            } else {
                displayName = AppContext.getInstance().getContext().getString(ResourceIds.StringIds.str_save_to_dcim_camera_dir);
            }
        } else if (PathConfig.cameraPhotoPath.equals(saveDir)) {

            displayName = AppContext.getInstance().getContext().getString(ResourceIds.StringIds.str_save_to_dcim_camera_dir);
        } else if (PathConfig.faceuPath.equals(saveDir)) {

            displayName = AppContext.getInstance().getContext().getString(ResourceIds.StringIds.str_save_to_faceu_dir);
        } else if (PathConfig.cameraDirPath.equals(saveDir)) {

            displayName = AppContext.getInstance().getContext().getString(ResourceIds.StringIds.str_save_to_camera_dir);
        } else {

            // Example: with EXTERNAL_ROOT_DIR "/sdcard" and a stored "/sdcard/Pictures", the label
            // is the str_saved_to text followed by "/Pictures". String.replace removes every
            // occurrence, not only a leading one.
            if (saveDir.contains(PathConfig.EXTERNAL_ROOT_DIR)) {
                saveDir = saveDir.replace(PathConfig.EXTERNAL_ROOT_DIR, "");
            }

            if (saveDir.contains(PathConfig.appDataPath)) {
                saveDir = saveDir.replace(PathConfig.appDataPath, "");
            }

            displayName = AppContext.getInstance().getContext().getString(ResourceIds.StringIds.str_saved_to) + saveDir;
        }

        return displayName;
    }

    /**
     * Produces the prefix plus the local time as yyyyMMddHHmmss, with no extension. Locale.US
     * keeps the digits ASCII whatever the device locale is. Two calls within the same second
     * return the same name.
     */
    public static String createTimestampFileName() {
        long time = System.currentTimeMillis();
        return "faceu_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
    }

    /**
     * A substring test anywhere in the string, so a full path whose directory contains the prefix
     * also matches; isFaceuSsFile is the narrower test.
     */
    public static boolean isFaceuFile(String filename) {
        return (filename.contains("faceu_"));
    }

    public static boolean isFaceuSsFile(String filename) {
        return (filename.contains("faceu_ss_"));
    }

    public static String hashFileName(String fileName) {
        return CommonUtils.md5(fileName);
    }

    /**
     * Builds a fixed path under the system data directory and tries to create it. A failure is
     * only logged, so callers receive the path whether or not the directory exists.
     */
    public static String getAppInternalDir() {
        String dir = Environment.getDataDirectory().getAbsolutePath() + "/data/com.lemon.faceuoversea/FaceU";
        boolean succ = StringUtils.makeDirs(dir);
        if (!succ) {
            Logger.e("IOUtil", "create app internal directory failed!|dir:" + dir);
        }

        return dir;
    }

    /**
     * Same pattern as getAppInternalDir but under external storage; the path is returned even when
     * creation fails.
     */
    public static String getAppExternalDir() {    // 外部分区路径
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.lemon.faceuoversea/FaceU";
        boolean succ = StringUtils.makeDirs(dir);
        if (!succ) {
            Logger.e("IOUtil", "create app external directory failed!|dir:" + dir);
        }
        return dir;
    }

    /**
     * Reads the number stored under the account name in the private "user" preferences, where -1
     * marks absence. When it is absent, the current time in seconds from
     * CommonUtils.currentTimeSeconds is stored and returned. commit() writes synchronously, so the
     * id is persisted before a directory name is derived from it.
     */
    private static int getOrCreateStoredId(Context context, String userAccount) {
        SharedPreferences info = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        int id = info.getInt(userAccount, -1);
        if (-1 == id) {
            id = CommonUtils.currentTimeSeconds();

            SharedPreferences.Editor editor = info.edit();
            editor.putInt("" + userAccount, id);
            editor.commit();
        }

        return id;
    }

    /**
     * The directory name is md5 of account + "_" + stored id. For example, account "u1" with id
     * 1500000000 hashes "u1_1500000000", and the result is placed under PathConfig.appDataPath.
     * Creation failure is only logged.
     */
    public static String getUserDir(Context ctx, String userAccount) {
        int userId = getOrCreateStoredId(ctx, userAccount);
        String dirName = CommonUtils.md5(userAccount + "_" + userId);
        final String dir = PathConfig.appDataPath + "/" + dirName;

        boolean succ = StringUtils.makeDirs(dir);
        if (!succ) {
            Logger.e("IOUtil", "create user directory failed! dir:" + dir);
        }

        return dir;
    }

    /**
     * Same naming as getUserDir, but under getAppInternalDir, which also tries to create that
     * parent first.
     */
    public static String getInternalUserDir(Context ctx, String userAccount) {
        int userId = getOrCreateStoredId(ctx, userAccount);
        String dirName = CommonUtils.md5(userAccount + "_" + userId);
        final String dir = getAppInternalDir() + "/" + dirName;

        boolean succ = StringUtils.makeDirs(dir);
        if (!succ) {
            Logger.e("IOUtil", "create user directory failed!|+dir:" + dir);
        }
        return dir;
    }

    /**
     * Reads the whole file in 1024-char chunks using the default charset. On any exception it logs
     * and returns whatever was read before the error, so a missing file yields an empty string
     * rather than null.
     */
    public static String readStringFromFile(String filePath) {
        File file = new File(filePath);

        StringBuilder builder = new StringBuilder();
        char[] tmp = new char[1024];
        int len;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            while ((len = reader.read(tmp)) != -1) {
                builder.append(tmp, 0, len);
            }
        } catch (Exception e) {
            Logger.e("IOUtil", "read file failed, " + filePath + e.getMessage());
            return builder.toString();
        } finally {
            StringUtils.closeQuietly(reader);
        }

        return builder.toString();
    }

    /**
     * File.renameTo reports failure only through its return value, and that is merely logged here.
     * Callers that need the outcome can use moveFile, which returns it.
     */
    public static void renameFile(String oldname, String newName) {
        final File oldFile = new File(oldname);
        final File newFile = new File(newName);

        if (!oldFile.renameTo(newFile)) {
            Logger.e("IOUtil", "rename file failed, oldname: %s, newName: %s", oldname, newName);
        }
    }

    /**
     * Throws RuntimeException when the account is not ready, because the path depends on the
     * account uid. Only the user directory is created on the way; the video_tmp subfolder is
     * returned as a path and is not created here.
     */
    public static String getVideoTmpDir() {
        if (!AppContext.getInstance().isAccountReady()) {
            throw new RuntimeException("Account not ready!");
        }
        return getUserDir(AppContext.getInstance().getContext(), AppContext.getInstance().getAccount().getUid()) + "/video_tmp";
    }

    /**
     * Shared by both createUnique methods; seeding with the clock gives a different sequence on
     * each process start.
     */
    static Random random = new Random(System.currentTimeMillis());

    /**
     * Loops until a candidate path does not exist. Each candidate is md5 of the current
     * milliseconds plus a random number in 0..999999, with ".png" appended under dir. The returned
     * File is not created on disk; the caller creates it.
     */
    public static File createUniquePngFile(String dir) {

        StringUtils.makeDirs(dir);

        while (true) {
            String filename = System.currentTimeMillis() + "-" + random.nextInt(1000000);

            filename = CommonUtils.md5(filename);
            filename = dir + "/" + filename + ".png";

            File file = new File(filename);
            if (!file.exists()) {
                return file;
            }
        }
    }

    /**
     * Same loop as createUniquePngFile, but the extension is appended verbatim, so it must include
     * the dot: ".mp4" gives "<hash>.mp4", and "mp4" gives "<hash>mp4".
     */
    public static File createUniqueFile(String dir, String extension) {

        StringUtils.makeDirs(dir);

        while (true) {
            String filename = System.currentTimeMillis() + "-" + random.nextInt(1000000);

            filename = CommonUtils.md5(filename);
            filename = dir + "/" + filename + extension;

            File file = new File(filename);
            if (!file.exists()) {
                return file;
            }
        }
    }

    /**
     * Writes each source file into one archive as a flat entry and returns true only after the
     * stream is closed, which finishes the archive. Any exception, such as a missing source,
     * returns false. Two sources with the same final name give duplicate entry names, and
     * ZipOutputStream then throws, which also returns false.
     */
    public static boolean zipFiles(String[] sourceFiles, String zipPath) {

        boolean bRet = false;

        try {
            FileOutputStream dest = new FileOutputStream(zipPath);

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte data[] = new byte[2048];

            for (int i = 0; i < sourceFiles.length; i++) {

                Logger.v("Compress", "Adding: " + sourceFiles[i]);

                FileInputStream fi = new FileInputStream(sourceFiles[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                // The entry name is the text after the last '/': "/a/b/c.jpg" is stored as
                // "c.jpg", and directory structure is dropped.
                ZipEntry entry = new ZipEntry(sourceFiles[i].substring(sourceFiles[i].lastIndexOf("/") + 1));

                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();

            bRet = true;
        } catch (Exception e) {
        }

        return bRet;
    }

    /**
     * A null source counts as success. Otherwise the result is File.renameTo, which is logged and
     * returned; renameTo can fail when source and destination are on different filesystems.
     */
    public static boolean moveFile(File sourceFile, File destFile) {
        boolean bRet = true;

        if (null != sourceFile) {
            bRet = sourceFile.renameTo(destFile);
            Logger.d("IOUtil", "rename file %s -> %s, result: %b", sourceFile.getAbsolutePath(), destFile.getAbsolutePath(), bRet);
        } else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Hands a task to TaskRunner.execute under the name scanFileToMediaStore. The task inserts the
     * MediaStore row through addToMediaStore and then broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE
     * for the file's Uri. The app's own scan_file broadcast, carrying the path as an extra, is
     * sent from the calling thread right after the hand-off returns.
     */
    public static void scanFileToMediaStore(final Context context, final String path) {
        // A null context returns before anything is queued or broadcast.
        if (null == context) {
            Logger.e("IOUtil", "scanFileToMediaSotre context is null");
            return;
        }

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                final ContentResolver contentResolver = context.getContentResolver();
                FileUtil.addToMediaStore(contentResolver, path);

                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(path)));
                context.sendBroadcast(intent);
            }
        }, "scanFileToMediaStore");

        Intent deliveryIntent = new Intent("com.lemon.faceu.action.scan_file");
        deliveryIntent.putExtra("com.lemon.faceu.action.scan_file_key", path);
        context.sendBroadcast(deliveryIntent);

    }

    public static boolean fileExists(String fullPath) {
        File file = new File(fullPath);
        return file.exists();
    }

    /**
     * Recreates the tree under targetLocation, recursing into subdirectories and copying plain
     * files with copyFile. The first IOException stops the walk and propagates, leaving whatever
     * was already copied in place.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

        StringUtils.makeDirs(targetLocation.getPath());

        File[] children = sourceLocation.listFiles();
        for (int i = 0; i < children.length; ++i) {
            if (children[i].isDirectory()) {
                copyDirectory(children[i], new File(targetLocation, children[i].getName()));
            } else {
                copyFile(children[i], new File(targetLocation, children[i].getName()));
            }
        }
    }

    /**
     * Streams in 1024-byte chunks and overwrites an existing target. An IOException is held until
     * both streams have been passed to closeQuietly, then rethrown, so the caller sees the
     * original failure rather than one from closing.
     */
    public static void copyFile(File sourceLocation, File targetLocation) throws IOException {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        IOException ex = null;

        try {
            inputStream = new FileInputStream(sourceLocation);
            outputStream = new FileOutputStream(targetLocation);

            byte[] buf = new byte[1024];
            int len;

            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            ex = e;
        } finally {
            StringUtils.closeQuietly(inputStream);
            StringUtils.closeQuietly(outputStream);
        }

        if (null != ex) {
            throw ex;
        }
    }

    /**
     * Same copy as copyFile, but a failure is reported as false instead of being thrown.
     */
    public static boolean copyFileChecked(File sourceLocation, File targetLocation) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        IOException ex = null;

        try {
            inputStream = new FileInputStream(sourceLocation);
            outputStream = new FileOutputStream(targetLocation);

            byte[] buf = new byte[1024];
            int len;

            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            ex = e;
        } finally {
            StringUtils.closeQuietly(inputStream);
            StringUtils.closeQuietly(outputStream);
        }

        return (null == ex);
    }

    /**
     * Removes the directory itself as well as its contents. Children are deleted depth first, and
     * dirPath is removed through deleteFile only when every child succeeded. A path that does not
     * exist returns true; any failed child returns false and leaves the directory in place.
     */
    public static boolean deleteFolderContents(String dirPath) {
        boolean bRet = true;
        if (FileUtil.fileExists(dirPath)) {

            File dir = new File(dirPath);
            boolean failed = false;
            File[] files = dir.listFiles();
            if (null != files) {
                for (File f : files) {
                    if (f.isDirectory()) { //判断是否为文件夹
                        if (!deleteFolderContents(f.getAbsolutePath())) {
                            Logger.e("IOUtil", "delete file failed: " + f.getPath());
                            failed = true;
                        }
                    } else {
                        if (!f.delete()) {
                            Logger.e("IOUtil", "delete file failed: " + f.getPath());
                            failed = true;
                        }
                    }
                }
            }

            if (!failed) {
                bRet = deleteFile(new File(dirPath));
            } else {
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Copies a bundled asset in 8192-byte chunks and returns true only when the whole stream was
     * copied. Only a FileOutputStream is opened, so the parent directory of dstPath must already
     * exist.
     */
    public static boolean copyAsset(Context context, String sourceFileName, String dstPath) {
        boolean bRet = false;
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = context.getResources().getAssets().open(sourceFileName);
            myOutput = new FileOutputStream(new File(dstPath));

            byte[] buffer = new byte[8192];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            bRet = true;
        } catch (IOException e) {
            Logger.e("IOUtil", "copy file failed, " + e.getMessage());
        } finally {
            StringUtils.closeQuietly(myInput);
            StringUtils.closeQuietly(myOutput);
        }

        return bRet;
    }

    /**
     * The "files" subfolder is only appended to the path; getInternalUserDir creates the user
     * directory but not this child.
     */
    public static String getUserFilesDir(Context context, String userAccount) {
        return getInternalUserDir(context, userAccount) + File.separator + "files";
    }

    /**
     * createFileInDir makes dirPath. When the file already exists, createNewFile returns false;
     * that is logged but still counts as success. Only an IOException makes the result false.
     */
    public static boolean createNoMediaFile(String dirPath) {
        boolean bRet = true;
        File file = createFileInDir(dirPath, ".nomedia");
        if (null != file) {
            try {
                if (!file.createNewFile()) {
                    Logger.e("IOUtil", "create nomedia failed");
                }
            } catch (IOException e) {
                Logger.e("IOUtil", "create nomedia failed", e);
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * A null file counts as success. Otherwise it returns File.delete, which is false for a
     * non-empty directory, and logs the outcome.
     */
    public static boolean deleteFile(File sourceFile) {
        boolean bRet = true;
        if (null != sourceFile) {
            bRet = sourceFile.delete();
            Logger.i("IOUtil", "delete file %s, result: %b", sourceFile.getAbsoluteFile(), bRet);
        } else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * A null or empty path returns false without touching the filesystem.
     */
    public static boolean deleteRecursiveByPath(String fileOrDir) {
        if (StringUtils.isEmpty(fileOrDir)) {
            return false;
        } else {
            final File file = new File(fileOrDir);
            return deleteRecursive(file);
        }
    }

    /**
     * Deletes children first, ignoring their individual results. The returned value is only that
     * of deleting fileOrDirectory itself, which fails if any child remained.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            //获取目录下所有文件或文件夹
            File[] files = fileOrDirectory.listFiles();
            if (null != files) {
                //删除所有文件夹或者文件
                for (File f : files) {
                    deleteRecursive(f);
                }
            }
        }
        //删除当前文件夹或文件
        return deleteFile(fileOrDirectory);
    }

    /**
     * Non-recursive: a non-empty directory yields false, so use deleteRecursiveByPath for trees.
     */
    public static boolean deleteByPath(String fileOrDir) {
        if (StringUtils.isEmpty(fileOrDir)) {
            return false;
        } else {
            final File file = new File(fileOrDir);
            return deleteFile(file);
        }
    }

    /**
     * Splits the path into parent and name for writeLines. A bare name has a null parent, so
     * createFileInDir returns null and nothing is written.
     */
    public static void writeLinesToFile(String path, List<String> lines) throws IOException {
        File file = new File(path);
        writeLines(file.getParent(), file.getName(), lines);
    }

    /**
     * Truncates the file and writes each line followed by "\n", using the default charset. Every
     * failure, including the null-file case, is caught and logged here rather than thrown, despite
     * the throws clause.
     */
    public static void writeLines(String dir, String name, List<String> lines) throws IOException {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            File file = createFileInDir(dir, name);
            if (null == file) {
                throw new Exception("create file failed");
            }

            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));

            for (int i = 0; i < lines.size(); i++) {
                bufferedOutputStream.write(lines.get(i).getBytes());
                bufferedOutputStream.write("\n".getBytes());
            }

        } catch (Exception e) {
            Logger.e("IOUtil", "writeLinesToFile failed!", e);
        } finally {
            StringUtils.closeQuietly(bufferedOutputStream);
        }
    }

    /**
     * Returns null for a null dir or name, or when the directory cannot be created. The returned
     * File is only a path object; the file itself is not created.
     */
    public static File createFileInDir(String dir, String name) {
        if (dir == null || name == null) {
            return null;
        }

        boolean succ = StringUtils.makeDirs(dir);
        if (!succ) {
            Logger.e("IOUtil", "create parent directory failed, " + dir);
            return null;
        }

        final String path = dir + "/" + name;
        final File file = new File(path);

        return file;
    }

    /**
     * A relative dir is resolved against the process working directory by getAbsolutePath.
     */
    public static String joinPath(String dir, String name) {
        final File file = new File(dir, name);
        return file.getAbsolutePath();
    }

    public static String resolvePath(File dir, String name) {
        final File file = new File(dir, name);
        return file.getAbsolutePath();
    }

    /**
     * Returns the text after the last '.', or null when there is no dot or the dot is last.
     * Examples: "a/b.jpg" gives "jpg", "a/b." gives null, and a dot in a directory counts too, so
     * "a.b/c" gives "b/c".
     */
    public static String getFileExtension(String path) {
        String ext = null;
        if (!StringUtils.isEmpty(path)) {
            int i = path.lastIndexOf('.');

            if (i > -1 && i < path.length() - 1) {
                ext = path.substring(i + 1);
            }
        }
        return ext;
    }

    /**
     * Strips the directory with getFileName, then cuts at the last dot: "/x/clip.mp4" gives
     * "clip", "/x/.nomedia" gives "", and a name without a dot is returned unchanged.
     */
    public static String getFileNameWithoutExtension(String path) {
        path = FileUtil.getFileName(path);
        if (!StringUtils.isEmpty(path)) {
            int i = path.lastIndexOf('.');
            if (i > -1 && i < path.length()) {
                path = path.substring(0, i);
            }
        }

        return path;
    }

    /**
     * Only '/' is treated as a separator. "/x/y.png" gives "y.png", a trailing slash gives "", and
     * a path without '/' is returned as is.
     */
    public static String getFileName(String path) {
        if (!StringUtils.isEmpty(path)) {
            int i = path.lastIndexOf('/');
            if (i > -1 && i < path.length()) {
                path = path.substring(i + 1);
            }
        }

        return path;
    }

    /**
     * File.lastModified returns 0 when the file does not exist.
     */
    public static long getFileLastModified(String path) {
        File file = new File(path);
        return file.lastModified();
    }

    /**
     * The comparison is case-sensitive, so "JPG" or "jpeg" do not count as images.
     */
    static boolean isImageFile(String path) {
        String ext = getFileExtension(path);

        if (!StringUtils.isEmpty(ext)) {
            String[] exts = new String[]{"jpg", "png", "gif"};

            for (String e : exts) {
                if (ext.equals(e)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only a lowercase "mp4" extension is recognised.
     */
    static boolean isVideoFile(String path) {
        String ext = getFileExtension(path);

        if (!StringUtils.isEmpty(ext)) {
            String[] exts = new String[]{"mp4"};

            for (String e : exts) {
                if (ext.equals(e)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Paths that are neither image nor video by these extension checks are skipped silently.
     */
    public static void addToMediaStore(ContentResolver contentResolver, String path) {
        if (isImageFile(path)) {
            insertImageToMediaStore(contentResolver, path);
        } else if (isVideoFile(path)) {
            insertVideoToMediaStore(contentResolver, path);
        }
    }

    /**
     * The MIME type is built from the extension, so "png" gives "image/png" and a missing
     * extension gives "image/jpg". DATE_TAKEN is the insert time in milliseconds, not the file's
     * own time. Insert failures are logged and swallowed.
     */
    public static void insertImageToMediaStore(ContentResolver contentResolver, String filePath) {

        String name = getFileName(filePath);
        String ext = getFileExtension(filePath);
        if (StringUtils.isEmpty(ext)) {
            ext = "jpg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + ext);
        values.put(MediaStore.Images.Media.DATA, filePath);

        long dateTaken = System.currentTimeMillis();
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);

        try {
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.e("IOUtil", "failed to inser image:" + filePath + " to mediastore!");
        }
    }

    /**
     * DATE_TAKEN is in milliseconds while DATE_MODIFIED and DATE_ADDED are in seconds, following
     * the MediaStore column units. TITLE keeps the extension and DISPLAY_NAME drops it. SIZE and
     * DURATION are read from the file at call time, and an unreadable video gets duration 0.
     */
    public static void insertVideoToMediaStore(ContentResolver contentResolver, String filePath) {

        long dateTaken = System.currentTimeMillis();
        String ext = getFileExtension(filePath);
        if (StringUtils.isEmpty(ext)) {
            ext = "mp4";
        }

        long dateSeconds = dateTaken / 1000;

        File file = new File(filePath);

        ContentValues values = new ContentValues(13);

        values.put(MediaStore.Video.Media.TITLE, getFileName(filePath));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, getFileNameWithoutExtension(filePath));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/" + ext);
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, dateSeconds);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateSeconds);
        values.put(MediaStore.Video.Media.DATA, filePath);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, getVideoDuration(filePath));

        try {
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Logger.e("IOUtil", "failed to inser video:" + filePath + " to mediastore!");
        }
    }

    /**
     * Returns the duration in milliseconds as reported by METADATA_KEY_DURATION, or 0 when the
     * source cannot be opened or has no duration. The retriever is released on both the
     * early-return path and the normal path.
     */
    public static int getVideoDuration(String videoPath) {
        int videoDuration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
        } catch (Exception e) {
            Logger.e("IOUtil", "setDataSource exception %s", e.getMessage());
            try {
                retriever.release();
            } catch (IOException e1) {
                Logger.e("IOUtil", "release exception %s", e1.getMessage());
            }
            return videoDuration;
        }

        String duration =retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            videoDuration = Integer.parseInt(duration);
        }
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.e("IOUtil", "release exception %s", e.getMessage());
        }

        return  videoDuration;

    }

    /**
     * Overwrites the file with the whole array and returns false on any IOException.
     */
    public static boolean writeBytesToFile(byte[] data, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps the whole file read-only, digests it with MD5, and hex-encodes the result through
     * StringUtils.toHex. Any error, such as a missing file, prints the stack trace and returns
     * null.
     */
    public static String getFileMd5(String path) {
        File file = new File(path);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            return StringUtils.toHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Writes list.txt in dir with one line of the form file '<path>' per entry. It returns the
     * file's absolute path, or "/" when the file could not be created or written.
     */
    public static String writeConcatList(String dir, List<String> list) {
        BufferedOutputStream bufferedOutputStream = null;
        String result = "/";
        try {
            File file = createFileInDir(dir, "list.txt");
            if (null == file) {
                throw new Exception("create file failed");
            }

            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));

            for (String val : list) {
                bufferedOutputStream.write(("file '" + val + "'\n").getBytes());
                Logger.i("IOUtil", "Writing to list file: file '" + val + "'");
            }
            result = file.getAbsolutePath();

        } catch (Exception e) {
            Logger.i("IOUtil", "writeLinesToFile failed!", e);
        } finally {
            StringUtils.closeQuietly(bufferedOutputStream);
        }
        return result;
    }
}
