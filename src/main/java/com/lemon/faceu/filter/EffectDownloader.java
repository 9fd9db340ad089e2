/*
 * Downloads, unpacks and records one effect's resource zip, driven by a small state machine.
 * download copies the effect and enters state 0. There the zip comes from the image cache, from
 * the app's bundled assets or from the network. State 1 unzips it through TaskRunner into saveDir
 * and stores the unzip path. States 2 and 3 store status 3 or 2 and call the listener, and state 4
 * resets the status to 0 after a network change. Every transition goes through fireStateAction,
 * which checks the rule table and then calls execute to run the new state's work.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.database.EffectStorage;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.openglfilter.gpuimage.resource.MergeResUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class EffectDownloader {

    public interface DownloadListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Told of the end result on success or failure; state 4 calls neither method.
     */
    DownloadListener listener;
    /**
     * Parent folder for unpacked effects, chosen by the constructor's type.
     */
    String saveDir;
    ZipDownloadCallback zipListener;

    StateMachine stateMachine;
    /**
     * Copy of the effect passed to download; when it is non-null, the instance has been used.
     */
    InterEffectInfo currentEffect = null;
    EffectStorage effectStore;
    String urlPrefix;
    boolean started = false;
    /**
     * Set by prepare; only the network listener reads it.
     */
    int downloadType;

    public EffectDownloader(DownloadListener listener) {
        this(0, listener);
    }

    public EffectDownloader(int type, DownloadListener listener) {
        // Type 1 selects the inter-effect storage and folder; any other value, including the 0
        // used by the one-argument constructor, selects the regular ones.
        if (type == 1) {
            effectStore = AppContext.getInstance().getInterEffectStorage();
            saveDir = PathConfig.interEffectPath;
        } else {
            effectStore = AppContext.getInstance().getEffectStorage();
            saveDir = PathConfig.effectPath;
        }
        this.listener = listener;
        stateMachine = new StateMachine();
        // Rules read as (state, action, next state), matching execute's dispatch: in state 0,
        // action 0 goes to unzip, 1 to failed, 2 to success when there is no zip, and 3 to
        // cancelled.
        stateMachine.addRule(0, 0, 1);
        stateMachine.addRule(0, 1, 3);
        stateMachine.addRule(0, 2, 2);
        stateMachine.addRule(0, 3, 4);

        // In state 1, action 0 goes to success and 1 to failed; states 2, 3 and 4 have no rules,
        // so later actions there are logged and dropped.
        stateMachine.addRule(1, 0, 2);
        stateMachine.addRule(1, 1, 3);

        zipListener = new ZipDownloadCallback();
    }

    public void prepare(int downloadType) {
        started = true;
        this.downloadType = downloadType;
        EventPool.getInstance().addListener("NetworkStateChangeEvent", networkListener);
    }

    void unregisterNetworkListener() {
        EventPool.getInstance().removeListener("NetworkStateChangeEvent", networkListener);
    }

    public void download(String urlPrefix, InterEffectInfo effectInfo) {

        // Blocks reuse, since the state machine and the listener registration belong to one
        // effect.
        if (currentEffect != null) {
            throw new RuntimeException("this object can't use twice, please instantiate another object!");
        }

        this.urlPrefix = urlPrefix;
        // Later status changes are saved from this copy; the caller's object is updated only by
        // the block below.
        currentEffect = new InterEffectInfo(effectInfo);

        Logger.d("EffectDownloader", "download effect, id: %d, ver: %d",
                effectInfo.getId(), effectInfo.getVersion());

        // Status 1 and 3 are left as they are; for example, a stored 2 from a past failure is set
        // back to 1 before the retry.
        if (effectInfo.getDownloaded() != 1 &&
                effectInfo.getDownloaded() != 3) {
            effectInfo.setDownloaded(1);
            effectStore.save(effectInfo);
        }

        // Each run begins in state 0, so execute starts by fetching the zip.
        stateMachine.setState(0);
        execute();
    }

    /**
     * Runs the work for the current state; reached from download and after every accepted
     * transition, so synchronous steps, such as state 0 finding no zip and going straight to
     * success, run inside the caller's call stack.
     */
    void execute() {
        // 执行指令

        Logger.i("EffectDownloader", "execute state:%d", stateMachine.getState());

        switch (stateMachine.getState()) {
            case 0:
                checkAndDownloadZip();
                break;
            case 1:
                unzipAsync();
                break;
            case 2:
                onDownloadSuccess();
                break;
            case 3:
                onDownloadFailed();
                break;
            case 4:
                cancelDownload();
                break;
        }
    }

    void checkAndDownloadZip() {
        // No zip path means nothing to fetch or unpack, so action 2 goes straight to success.
        if (StringUtils.isEmpty(currentEffect.getZipPath())) {
            Logger.i("EffectDownloader", "zip url is nil or null, don't need download");
            fireStateAction(2);
            return;
        }

        // The key is the hash of the full URL; unzipAndUpdate and onDownloadSuccess rebuild the
        // same key to read and delete the zip.
        String zipKey = FileUtil.hashFileName(urlPrefix + currentEffect.getZipPath());

        // A zip already in the image cache skips the network and goes to unzip.
        if (null != ImageOptions.getCachedPath(ImageOptions.getDefault(), zipKey, null)) {
            Logger.i("EffectDownloader", "file is already existed, key: " + zipKey);
            fireStateAction(0);
            return;
        }

        // 尝试从 assert 中复制zip包
        if(EffectHardcodeData.hasBundledVersion(currentEffect.getId(), currentEffect.getVersion())) {
            // The bundled copy is saved into the cache under the same key, so unzipAndUpdate reads
            // it as if it were downloaded; if copying fails, control falls through to the network
            // download.
            if(EffectHardcodeData.copyBundledZip(currentEffect.getId(), zipKey)) {
                Logger.i("EffectDownloader", "%d's zip is in assets, just copy it!", currentEffect.getId());
                fireStateAction(0);
                return;
            }
        }

        Logger.i("EffectDownloader", "download zip for effectId: %d", currentEffect.getId());
        // The result arrives on zipListener, which fires action 0 or 1.
        DownloadManager.getInstance().download(urlPrefix + currentEffect.getZipPath(), 60 * 1000, ImageOptions.getDefault(), zipListener);
    }

    void onNetworkChanged() {
        // Only a zip fetch in state 0 can be cancelled; during unzip or after an end state the
        // change is ignored.
        if (stateMachine.getState() == 0) {
            // download(url, listener) without a target is the downloader's cancel of that listener
            DownloadManager.getInstance().download(urlPrefix + currentEffect.getZipPath(), zipListener);

            // Action 3 moves to state 4, whose execute step runs cancelDownload.
            fireStateAction(3);
        }
    }

    void cancelDownload() {
        Logger.d("EffectDownloader", "cancel download");

        unregisterNetworkListener();

        // The reset of the status to 0 is saved on the RxJava io scheduler.
        io.reactivex.Observable.just(1)
         .observeOn(io.reactivex.schedulers.Schedulers.io())
         .subscribe(new io.reactivex.functions.Consumer<Integer>() {
             @Override
             public void accept(Integer integer) throws Exception {
                 currentEffect.setDownloaded(0);
                 effectStore.save(currentEffect);
             }
         });
    }

    void unzipAsync() {
        // The result fires action 0 (success) or 1 (failed) from inside this task, so the
        // end-state work and the listener call happen there as well.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                if (unzipAndUpdate()) {
                    fireStateAction(0);
                } else {
                    Logger.e("EffectDownloader", "unzip and update db failed, effectId:%d", currentEffect.getId());
                    fireStateAction(1);
                }
            }
        }, "unzip_update_db");
    }

    boolean unzipAndUpdate() {
        // Final folder; for example, id 900224 and version 1 give saveDir + "/900224_1". Old
        // contents are cleared first, and a failed clear returns false.
        String resDir = saveDir + "/" + currentEffect.getId() + "_" + currentEffect.getVersion();
        if (FileUtil.fileExists(resDir)) {
            if (!FileUtil.deleteFolderContents(resDir)) {
                Logger.e("EffectDownloader", "remove directory failed, " + resDir);
                return false;
            }
        }
        String zipSaveDir = PathConfig.tmpPath + "/" + currentEffect.getId() + "_" + currentEffect.getVersion();

        // The time and this object's hashCode make the temporary folder name unique per attempt.
        File destUnzipDir = new File(zipSaveDir + "_temp" + System.currentTimeMillis() + hashCode());
        if (destUnzipDir.exists()) {
            FileUtil.deleteFile(destUnzipDir);
        }

        long effectId = currentEffect.getId();
        InputStream in = null;

        String zipKey = FileUtil.hashFileName(urlPrefix + currentEffect.getZipPath());
        String url = urlPrefix + currentEffect.getZipPath();
        Map<String, ArrayList<MergeResUtils.ZipEntryInfo>> fileList = null;
        in = ImageOptions.openStream(ImageOptions.getDefault(), zipKey, null);
        try {
            // The cached zip is opened twice: once here to list its entries, and again below to
            // extract them using that list.
            fileList = MergeResUtils.listZipEntries(in);
        } catch (Exception ex) {
            Logger.e("EffectDownloader", "Exception on get file list from zip, errorMsg:%s, filterId:%d, url:%s", ex.getMessage(), effectId, url);
        } finally {
            StringUtils.closeQuietly(in);
        }

        // A listing failure leaves fileList null, which ends in false.
        if (fileList != null) {
            in = null;
            boolean fileOk = false;
            try {
                in = ImageOptions.openStream(ImageOptions.getDefault(), zipKey, null);
                // A missing cached stream leaves fileOk false, which also ends in false.
                if (null != in) {
                    try {
                        if(12 != currentEffect.getType()) {
                            MergeResUtils.unzip(in, destUnzipDir, fileList);
                        }
                        fileOk = true;
                    } catch (Exception ex) {
                        Logger.e("EffectDownloader", "Exception on unzip " + zipKey + " " + ex.getMessage());
                    }
                }
            } finally {
                StringUtils.closeQuietly(in);
            }

            if (fileOk) {
                // find directory
                File resFolder = null;
                // The zip should hold a single top-level folder; extra entries are only logged,
                // and the first directory found is used.
                File[] files = destUnzipDir.listFiles();

                // listFiles gives null when the temporary folder is missing or unreadable.
                if(files != null) {
                    if (files.length != 1) {
                        Logger.e("EffectDownloader", "zip file have multiple files, count: " + files.length);
                    }

                    for (File file : files) {
                        if (file.isDirectory()) {
                            resFolder = file;
                            break;
                        }
                    }
                } else {
                    Logger.e("EffectDownloader", "unzip file? have not file");
                    return false;
                }

                if(resFolder == null) {
                    Logger.e("EffectDownloader", "res folder can't found!");
                    return false;
                }
                // type 5 effects need the head model copied in
                if(5 == currentEffect.getType()) {
                    if(!copyHeadModels(resFolder.getAbsolutePath())) {
                        return false;
                    }
                }

                // The extracted folder becomes resDir; the unzip path is saved only after that
                // move succeeds.
                if(!renameDir(resFolder, resDir)) {
                    Logger.e("EffectDownloader", "rename to %s failed!", resDir);
                    return false;
                }

                currentEffect.setUnzipPath(resDir);
                effectStore.save(currentEffect);
                return true;
            }
        }
        return false;
    }

    boolean renameDir(File file, String targetPath) {
        // An existing target is emptied first, and the move stops if that fails.
        if (FileUtil.fileExists(targetPath)) {
            if (!FileUtil.deleteFolderContents(targetPath)) {
                Logger.e("EffectDownloader", "remove directory failed, " + targetPath);
                return false;
            }
        }

        // the effect folder is made on first use; a rename into a missing folder fails
        new File(targetPath).getParentFile().mkdirs();
        // File.renameTo returns false instead of throwing when the move cannot be done.
        if (!file.renameTo(new File(targetPath))) {
            Logger.e("EffectDownloader", "rename to %s failed!", targetPath);
            return false;
        }

        FileUtil.deleteFolderContents(file.getAbsolutePath());
        return true;
    }


    void onDownloadSuccess() {
        // Each end state unregisters the listener so later network changes do not reach this
        // finished instance.
        unregisterNetworkListener();

        // 3 marks a finished download, which the manager's start skips.
        currentEffect.setDownloaded(3);
        effectStore.save(currentEffect);

        String zipKey = FileUtil.hashFileName(urlPrefix + currentEffect.getZipPath());
        // The cached zip is dropped once unpacked, so a later download must fetch or copy it
        // again.
        ImageOptions.getDefault().delete(zipKey);

        if (listener != null) {
            listener.onSuccess();
        }
    }

    void onDownloadFailed() {
        unregisterNetworkListener();

        // 2 marks a failure, which the manager's start queues again.
        currentEffect.setDownloaded(2);
        effectStore.save(currentEffect);

        if (listener != null) {
            listener.onFailure();
        }
    }

    void fireStateAction(int action) {
        // Execute state-action if allowed.
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e("EffectDownloader", "no rule for state-action %d-%d", stateMachine.getState(), action);
            return;
        }

        Logger.i("EffectDownloader", "state-action %d-%d", stateMachine.getState(), action);

        // The state changes before execute, so execute dispatches on the new state.
        stateMachine.doAction(action);
        execute();
    }

    boolean copyHeadModels(String resDir) {
        try {
            // Parses the unpacked folder's filter description; any exception, from parsing or
            // copying, fails the whole step.
            FilterParser.ParseFilterData parseFilterData = FilterParser.parse(resDir);
            for (Map.Entry<String, FilterGroup.FilterItem> entry : parseFilterData.filterMap.entrySet()) {
                Object filter = entry.getValue().filter;
                if (filter instanceof ModelFilter) {
                    if (((ModelFilter) filter).needHeadModel) {
                        long nTime = System.currentTimeMillis();
                        // Each model filter that needs a head gets its own copy in that entry's
                        // subfolder, named with the current time, such as
                        // resDir/<key>/pihead_<millis>.dae.
                        String headPath = resDir + "/" + entry.getKey() + "/pihead_" + nTime + ".dae";
                        if(!FileUtil.copyAsset(AppContext.getInstance().getContext(), "head.dae", headPath)) {
                            Logger.e("EffectDownloader", "copy head from assets error");
                            return false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e("EffectDownloader", "copy head model error %s", ex.toString());
            return false;
        }

        return true;
    }

    EventListener networkListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            NetworkStateChangeEvent networkStateChangeEvent = (NetworkStateChangeEvent)event;
            int networkState = networkStateChangeEvent.state;
            // Same test as the manager's listener: with downloadType 2, any network state other
            // than 2 cancels.
            if(downloadType == 2 && networkState != 2) {
                onNetworkChanged();
            }
            return false;
        }
    };

    class ZipDownloadCallback implements com.lemon.faceu.common.download2.DownloadListener {

        @Override
        public void onProgress(float percent) {

        }

        @Override
        public void onSuccess(String url, String path) {
            Logger.i("EffectDownloader", "download zip success, url: " + url);
            // Action 0 in state 0 leads to unzip.
            fireStateAction(0);
        }

        @Override
        public void onFailure(String url) {
            Logger.i("EffectDownloader", "download zip failed, url: " + url);
            // Action 1 in state 0 leads to the failed state.
            fireStateAction(1);
        }
    }
}
