/*
 * Downloads and installs one filter package with a small state machine: get the zip, unzip it,
 * fetch extra resources listed in its params file, merge them, then move the result into place.
 * Every step ends by calling dispatchAction with 0 for success or 1 for failure, which advances
 * the state and calls execute again for the next step. Callbacks from download and background
 * tasks drive this, so steps run on whichever thread reports. The filter record is saved with
 * downloaded set to 1 at the start, 3 on success and 2 on failure, and the callback is told the
 * outcome.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.database.FilterInfo;
import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.openglfilter.gpuimage.resource.MergeResUtils;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class FilterDownloader {
    public interface DownloadCallback {
        public void onDownloadSuccess();
        public void onDownloadFailed();
    }

    DownloadCallback callback;
    FilterInfo filterInfo = null;
    /**
     * resCount, completedResCount and resFailed are shared by every ResDownloadListener of one
     * run.
     */
    int resCount = 0;
    int completedResCount = 0;
    boolean resFailed = false;
    List<String> resNames = new ArrayList<>();
    String urlPrefix;

    File tempDir;
    File contentDir;

    StateMachine stateMachine;

    public FilterDownloader(DownloadCallback callback) {
        this.callback = callback;
        stateMachine = new StateMachine();

        // Action codes given to dispatchAction; states 4 and 5 have no rules, so any action after
        // a finish is ignored.
        final int SUCCESS = 0;
        final int FAILED = 1;

        // states: 0 check or download zip, 1 unzip, 2 download res, 3 merge res,
        // 4 finish success, 5 finish failed
        stateMachine.addRule(0, SUCCESS, 1);
        stateMachine.addRule(0, FAILED, 5);

        stateMachine.addRule(1, SUCCESS, 2);
        stateMachine.addRule(1, FAILED, 5);

        stateMachine.addRule(2, SUCCESS, 3);
        stateMachine.addRule(2, FAILED, 5);

        stateMachine.addRule(3, SUCCESS, 4);
        stateMachine.addRule(3, FAILED, 5);
    }

    class ZipDownloadListener implements DownloadListener {
        @Override
        public void onSuccess(String url, String localPath) {
            Logger.i("FilterDownloadProc", "download zip success, url: " + url);
            dispatchAction(0);
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onFailure(String url) {
            Logger.i("FilterDownloadProc", "download zip failed, url: " + url);
            dispatchAction(1);
        }
    }

    /**
     * One instance per resource download, all counting into the same fields.
     */
    class ResDownloadListener implements DownloadListener {
        @Override
        public void onSuccess(String url, String localPath) {
            ++completedResCount;
            // Success is dispatched only once every resource has completed, for example on the
            // third success when resCount is 3.
            if (completedResCount == resCount) {
                dispatchAction(0);
            }
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onFailure(String url) {
            // resFailed makes sure only the first failure is dispatched; later failures and
            // successes arrive in state 5, which has no rules.
            if (!resFailed) {
                resFailed = true;
                dispatchAction(1);
            }
        }
    }

    /**
     * One use per instance; a second call throws once filterInfo is set, while a null filterInfo
     * does nothing and leaves the object unused.
     */
    public void start(String urlPrefix, FilterInfo filterInfo) {
        if (this.filterInfo != null) {
            throw new RuntimeException("this object can't use twice, please instantiate another object!");
        }

        this.urlPrefix = urlPrefix;
        if (filterInfo != null) {
            // The state machine works on a copy; the caller's object is marked as in progress (1)
            // and saved right away.
            this.filterInfo = new FilterInfo(filterInfo);
            filterInfo.setDownloaded(1);
            AppContext.getInstance().getFilterStorage().save(filterInfo);
            stateMachine.setState(0);
            execute();
        }
    }

    /**
     * Runs the step for the current state; dispatchAction calls back in here, so the whole flow
     * chains through it.
     */
    void execute() {
        Logger.i("FilterDownloadProc", "execute state:%d", stateMachine.getState());
        switch (stateMachine.getState()) {
            case 0:
                checkOrDownloadZip();
                break;
            case 1:
                unzipAndUpdateDb();
                break;
            case 2:
                downloadRes();
                break;
            case 3:
                mergeRes();
                break;
            case 4:
                finishSuccess();
                break;
            case 5:
                finishFailed();
                break;
            default:
                break;
        }
    }

    void checkOrDownloadZip() {
        // The cache key is the hash of the full zip URL; unzip() later derives the same key to
        // read the file.
        String key = FileUtil.hashFileName(urlPrefix + filterInfo.getZipPath());
        if (null != ImageOptions.getCachedPath(ImageOptions.getDefault(), key, null)) {
            Logger.i("FilterDownloadProc", "file is already existed, key: " + key);
            dispatchAction(0);
        } else {
            // A zip bundled in assets is used only when the filter's version matches the bundled
            // entry and the copy succeeds; otherwise it falls back to a download.
            if (FilterHardcodeData.checkVersion(filterInfo.getId(), filterInfo.getVersion())) {
                if (FilterHardcodeData.copyAssetZip(filterInfo.getId(), key)) {
                    Logger.i("FilterDownloadProc", "%d's zip is in assets, just copy it!", filterInfo.getId());
                    dispatchAction(0);
                    return;
                }
            }
            Logger.i("FilterDownloadProc", "download zip for filterId: %d", filterInfo.getId());
            DownloadManager.getInstance().download(urlPrefix + filterInfo.getZipPath(), ImageOptions.getDefault(), new ZipDownloadListener());
            Logger.i("filter zip", urlPrefix + filterInfo.getZipPath());
        }
}

    void unzipAndUpdateDb() {
        // Unzipping runs off the calling thread, and the result is dispatched from that task
        // thread.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (unzip()) {
                    dispatchAction(0);
                } else {
                    dispatchAction(1);
                }
            }
        }, "unzip_update_db");
    }

    boolean unzip() {
        String dstPath = PathConfig.volatileCachePath + "/" + filterInfo.getId() + "_" + filterInfo.getVersion();
        // The current time and hashCode make the temp folder name unique per run, so two runs for
        // the same filter and version do not share a folder.
        tempDir = new File(dstPath + "_temp" + System.currentTimeMillis() + hashCode());
        if (tempDir.exists()) {
            FileUtil.deleteFile(tempDir);
        }
        String zipUrl = urlPrefix + filterInfo.getZipPath();
        long filterId = filterInfo.getId();
        String key = FileUtil.hashFileName(zipUrl);

        InputStream zipInputStream = ImageOptions.openStream(ImageOptions.getDefault(), key, null);
        Map<String, ArrayList<MergeResUtils.ZipEntryInfo>> zipEntityInfo = null;
        try {
            // The first read only lists the entries, which MergeResUtils.unzip then takes as
            // input.
            zipEntityInfo = MergeResUtils.listZipEntries(zipInputStream);
        } catch (Exception ex) {
            Logger.e("FilterDownloadProc", "Exception on get file list from zip, errorMsg:%s, filterId:%d, url:%s", ex.getMessage(), filterId, zipUrl);
        } finally {
            StringUtils.closeQuietly(zipInputStream);
        }

        if (null == zipEntityInfo) {
            return false;
        }

        // The stream is opened again because the listing pass read the first one and closed it.
        zipInputStream = ImageOptions.openStream(ImageOptions.getDefault(), key, null);
        boolean ret = false;
        try {
            // 解压压缩包
            if (null != zipInputStream) {
                MergeResUtils.unzip(zipInputStream, tempDir, zipEntityInfo);
                ret = true;
            }
        } catch (Exception ex) {
            Logger.e("FilterDownloadProc", "Exception on unzip " + key + " " + ex.getMessage());
            ret = false;
        } finally {
            StringUtils.closeQuietly(zipInputStream);
        }

        if (!ret) {
            return false;
        }

        File[] files = tempDir.listFiles();
        if (null == files) {
            Logger.e("FilterDownloadProc", "unzip file? have not file");
            return false;
        } else {
            // More than one top-level entry is only logged; the loop below still takes the first
            // directory it finds.
            if (files.length != 1) {
                Logger.e("FilterDownloadProc", "zip file have multiple files, count: " + files.length);
            }
        }

        contentDir = null;
        for (File file : files) {
            if (file.isDirectory()) {
                contentDir = file;
                break;
            }
        }

        if (null == contentDir) {
            Logger.e("FilterDownloadProc", "res folder can't found!");
            return false;
        }
        return true;
    }

    void downloadRes() {
        // Type 1 filters have no extra resources, so this step passes straight to the merge.
        if (filterInfo.getType() == 1) {
            dispatchAction(0);
            return;
        }

        if (null == contentDir) {
            Logger.e("FilterDownloadProc", "contentPath is null");
            return;
        }

        String txtPath= contentDir + "/" + "params.txt";

        File paramFile = new File(txtPath);
        if (!paramFile.exists()) {
            Logger.i("FilterDownloadProc", "downloadRes falied, txtPath is non-existent");
            dispatchAction(1);
            return;
        }
        try {
            FileInputStream in = new FileInputStream(paramFile);
            String paramStr = FileUtils.readString(in);
            in.close();

            JSONObject infoJson = NBSJSONObjectInstrumentation.init(paramStr);
            // params.txt is JSON with a URL prefix under "urlpre" and an array of relative file
            // names under "res"; each file downloads to the same relative path inside contentDir.
            String resUrlPrefix = infoJson.getString("urlpre");
            JSONArray fileJson = infoJson.getJSONArray("res");
            if (fileJson.length() == 0) {
                // just next
                dispatchAction(0);
                return;
            }

            resCount = fileJson.length();
            // All names are checked before any download starts, so one bad name fails the run with
            // nothing fetched.
            for (int i = 0; i < resCount; ++i) {
                if (!isInsideContentDir(fileJson.getString(i))) {
                    Logger.e("FilterDownloadProc", "res name out of content dir: " + fileJson.getString(i));
                    dispatchAction(1);
                    return;
                }
            }
            for (int i = 0; i < resCount; ++i) {
                String resName = fileJson.getString(i);
                String url = resUrlPrefix + resName;
                resNames.add(resName);
                // resNames is filled before the download starts; mergeRes uses this list, and an
                // empty list skips the merge.
                DownloadManager.getInstance().download(url, FileUtil.resolvePath(contentDir, resName), new ResDownloadListener());
            }
        } catch (Exception e) {
            Logger.e("FilterDownloadProc", "exception on download res, errMsg: " + e.getMessage());
            dispatchAction(1);
        }
    }

    /**
     * Compares canonical paths, with a separator added to the base, so "a/../b.png" passes but
     * "../x" or a sibling folder such as "content2" is rejected.
     */
    private boolean isInsideContentDir(String resName) throws IOException {
        String basePath = contentDir.getCanonicalPath() + File.separator;
        String targetPath = new File(contentDir, resName).getCanonicalPath();
        return targetPath.startsWith(basePath);
    }

    void mergeRes() {
        // Merging runs on a background task; with no resources it succeeds at once.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (resNames.size() == 0) {
                    dispatchAction(0);
                } else if (MergeResUtils.mergeRes(contentDir, resNames)) {
                    dispatchAction(0);
                } else {
                    dispatchAction(1);
                }
            }
        }, "merge_res");
    }

    boolean moveToFinalDir() {
        // The final folder is named by filter id and version, and an existing copy is deleted
        // first so the rename can take its place.
        String contentPath = PathConfig.filterPath + "/" + filterInfo.getId() + "_" + filterInfo.getVersion();
        if (FileUtil.fileExists(contentPath)) {
            if (!FileUtil.deleteRecursiveByPath(contentPath)) {
                Logger.e("FilterDownloadProc", "remove directory failed, " + contentPath);
                return false;
            }
        }

        // the filter folder is made on first use; a rename into a missing folder fails
        new File(contentPath).getParentFile().mkdirs();
        if (!contentDir.renameTo(new File(contentPath))) {
            Logger.e("FilterDownloadProc", "rename to %s failed!", contentPath);
            return false;
        }

        // The content folder has moved out by now, so this removes only the rest of the temp
        // folder.
        FileUtil.deleteRecursiveByPath(tempDir.getAbsolutePath());

        // The unzip path set here is saved with the record in finishSuccess.
        filterInfo.setUnzipPath(contentPath);
        return true;
    }

    void finishSuccess() {
        // A failed move turns the run into a failure, so the record gets downloaded 2 and not 3.
        if (!moveToFinalDir()) {
            finishFailed();
            return;
        }

        Logger.i("FilterDownloadProc", "filter download finish success");
        filterInfo.setDownloaded(3);
        AppContext.getInstance().getFilterStorage().save(filterInfo);

        if (null != callback) {
            callback.onDownloadSuccess();
        }
    }

    void finishFailed() {
        Logger.i("FilterDownloadProc", "filter download finish failed");
        filterInfo.setDownloaded(2);
        AppContext.getInstance().getFilterStorage().save(filterInfo);

        if (null != callback) {
            callback.onDownloadFailed();
        }
    }

    /**
     * Actions with no rule for the current state are logged and dropped; this is how late download
     * callbacks after a finish are ignored.
     */
    void dispatchAction(int action) {
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e("FilterDownloadProc", "no rule for state-action %d-%d", stateMachine.getState(), action);
            return;
        }
        Logger.i("FilterDownloadProc", "state-action %d-%d", stateMachine.getState(), action);
        stateMachine.doAction(action);
        execute();
    }
}
