/*
 * Singleton that gathers one captured photo or video frame per cell of the current GridTemplate
 * and starts composition once every cell is filled. Photos are saved to temporary JPEG files on an
 * io thread, and their paths and texts are stored by cell index. Video frames are stored directly.
 * When savedCount reaches totalCount, the paths go to BitmapComposer or GridVideoComposer, and the
 * outcome returns through the composer callbacks to the GridCameraCallback. The composing flag
 * blocks new input until a terminal callback clears it. contentType keeps a session to photos only
 * or video only. sessionId lets saves that finish after a template change be ignored.
 */
package com.lemon.faceu.gridcamera;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.BitmapComposer.Alignment;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class GridCameraManager {

    /**
     * Created lazily by getInstance. The fields below describe one template session, and
     * setGridStruct resets them.
     */
    static GridCameraManager instance;

    GridTemplate gridStruct; //模板
    List<String> savedPaths; //拍摄的照片或者视频帧所在路径
    List<String> savedTexts; //拍摄的照片或者视频帧对应的文字，
    GridCameraCallback callback; //回调
    int currentIndex; //当前索引数，拍摄照片的时候，+1
    int contentType; //当前的拍摄类型，0 未拍摄，1 照片，2 视频
    int savedCount;  //成功保存的数
    int totalCount; // 总的格数
    float videoDuration; //视频时长，取第一个视频的时长
    boolean composing; //是否正在组合
    int sessionId; //当前模板会话编号，设置模板时 +1

    public static GridCameraManager getInstance() {
        if (instance == null) {
            synchronized (GridCameraManager.class) {
                if (instance == null) {
                    instance = new GridCameraManager();
                }
            }
        }
        return instance;
    }

    public boolean isComposing() {
        return composing;
    }

    public void setCallback(GridCameraCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    public int getSaveCount() {
        return savedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCurrentIndex() {
        // Clamps to the last cell: with 4 cells and currentIndex 4 after the final capture, this
        // returns 3.
        return currentIndex > totalCount - 1 ? totalCount - 1 : currentIndex;
    }

    public float getMaxDuration() {
        // 时长不少于550
        return videoDuration < 550.0F ?
                550.0F : videoDuration;
    }

    public void setGridStruct(GridTemplate gridStruct) {
        // A null template is ignored and the current session is kept.
        if (gridStruct != null) {
            this.gridStruct = gridStruct;
            sessionId++;
            totalCount = this.gridStruct.getCount();

            contentType = 0;
            savedCount = 0;
            currentIndex = 0;
            // The lists are pre-filled with empty strings so that set(index, ...) works for any
            // cell before it is captured.
            savedPaths = new ArrayList<>();
            savedTexts = new ArrayList<>();
            for (int i = 0; i < totalCount; i++) {
                savedPaths.add("");
                savedTexts.add("");
            }
            // Temporary files from the previous session are deleted; saves still in progress for
            // that session are dropped by the sessionId check.
            clearCache();
        }
    }

    public GridTemplate getGridStruct() {
        if (gridStruct == null) {
            // With no template set, preset 1 is installed, which also starts a fresh session.
            setGridStruct(GridPresets.getPreset(1));
            Logger.e("GridCameraManager", "gridStruct is null");
        }
        return gridStruct;
    }

    public int getContentType() {
        return contentType;
    }

    public List<String> getTexts() {
        return savedTexts;
    }

    public void clearCache() {
        File dir = new File(PathConfig.gridCachePath);
        // list() returns null when the directory is missing or unreadable, and that case is
        // treated as empty.
        String[] files = dir.list();
        if (files == null || files.length == 0) {
            return;
        }
        Observable
            .fromArray(files)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String fileName) throws Exception {
                        FileUtil.deleteByPath(PathConfig.gridCachePath + "/" + fileName);
                    }
                });
    }

    public void addPicture(Bitmap pic, String text) {
        // While composing, new captures are dropped.
        if (composing) {
            return;
        }
        // Photos are accepted only before any capture or after earlier photos, so a session never
        // mixes photos and video.
        if (contentType == 0 || contentType == 1) {
            savePicture(pic, text);
        }
    }

    public void add(String path, String text) {
        if (composing) {
            return;
        }
        if (contentType == 0 || contentType == 2) {
            addVideoFrame(path, text);
        }
    }

    public void savePicture(final Bitmap pic, String text) {
        // Captures past the last cell are ignored until setCurrentIndex points at an earlier cell.
        if (currentIndex >= totalCount) {
            return;
        }
        contentType = 1;
        // A single cell is composed at once from the bitmap, with no temporary file and no
        // BitmapComposer.
        if (totalCount == 1) {
            onComposeStart();
            if (gridStruct.isBordered()) {
                Bitmap bordered = com.lemon.faceu.common.util.BitmapComposer.circleAvatar(
                    pic, new Alignment(0, 0, 16), pic.getWidth() / 2, Color.WHITE, true);
                onPicComposed(bordered);
            } else {
                onPicComposed(pic);
            }
        } else {
            final File tempFile = FileUtil.createUniqueFile(PathConfig.gridCachePath, ".jpg");
            // The cell index and session are captured now because currentIndex and sessionId may
            // change before the background save finishes.
            final int index = currentIndex;
            final int session = sessionId;
            // Empty text is stored as the string "null".
            final String tag = StringUtils.isEmpty(text) ? "null" : text;
            if (pic != null && !pic.isRecycled()) {
                Observable
                    .just(pic)
                    .subscribeOn(Schedulers.io())
                    .map(new Function<Bitmap, Boolean>() {
                        @Override
                        public Boolean apply(Bitmap bitmap) throws Exception {
                            return BitmapUtil.saveAsFormatFile(bitmap, tempFile, Bitmap.CompressFormat.JPEG);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean ok) throws Exception {
                            // A save that finishes after setGridStruct started a new session is
                            // discarded.
                            if (session == sessionId) {
                                onSaveResult(ok, tempFile, index, tag);
                            }
                        }
                    });
            }
            // The index advances when the save is scheduled, not when it finishes, so the next
            // capture targets the next cell.
            currentIndex++;
        }
    }

    public void setCurrentIndex(int curIndex) {
        this.currentIndex = curIndex;
    }

    void onSaveResult(boolean ok, File tempFile, int index, String text) {
        if (ok) {
            // When every cell is already filled, this is a re-shot cell: the path is replaced
            // without counting it again.
            if (savedCount == totalCount) {
                savedPaths.set(index, tempFile.getAbsolutePath());
                savedTexts.set(index, text);
            } else {
                savedCount ++;
                savedPaths.set(index, tempFile.getAbsolutePath());
                savedTexts.set(index, text);
            }

            finishIfAllSaved();
        } else {
            // On failure only a log line is written; the cell keeps its empty path and savedCount
            // is unchanged.
            Logger.e("GridCameraManager", "save pic failed");
        }
    }

    void finishIfAllSaved() {
        // Composition starts only when the count matches; otherwise listeners just get a progress
        // update.
        if (savedCount == totalCount) {
            onComposeStart();
            new BitmapComposer(gridStruct, savedPaths, picComposeCallback).start();
        } else {
            onComposeUpdate();
        }
    }

    /**
     * With every cell saved, sets composing first, so addPicture and add are ignored until a
     * composed or failed callback clears it. Otherwise the remaining cells can still be shot.
     */
    public void finishPictureSession() {
        if (savedCount == totalCount) {
            onComposeStart();
        }
        finishIfAllSaved();
    }

    void startVideoCompose() {
        if (savedCount == totalCount) {
            new GridVideoComposer(gridStruct, savedPaths, videoComposeCallback).start();
        } else {
            onComposeUpdate();
        }
    }

    public void finishVideoSession() {
        if (savedCount == totalCount) {
            onComposeStart();
        }
        startVideoCompose();
    }

    void addVideoFrame(String path, String text) {
        if (currentIndex >= totalCount) {
            return;
        }

        contentType = 2;

        // A single unbordered cell needs no composition, so the frame path itself is reported as
        // the result.
        if (totalCount == 1 && !gridStruct.isBordered()) {
            onVideoComposed(path);
            return;
        }

        // The duration is read from the frame of the first cell, and only while cells remain
        // unfilled.
        if (currentIndex == 0 && savedCount != totalCount) {
            setVideoDuration(path);
        }

        // composing is set once this frame fills the last cell (count one short before the
        // increment) or when a cell is re-shot with all cells filled.
        if (savedCount == totalCount - 1 || savedCount == totalCount) {
            onComposeStart();
        }

        if (savedCount == totalCount) {
            // With all cells filled, this replaces the frame at currentIndex without changing the
            // count.
            savedPaths.set(currentIndex, path);
            savedTexts.set(currentIndex, text);
        } else {
            savedCount++;
            savedPaths.set(currentIndex, path);
            savedTexts.set(currentIndex, text);
        }

        currentIndex++;
        onComposeUpdate();
        // Runs GridVideoComposer once the count reaches totalCount.
        startVideoCompose();
    }

    void setVideoDuration(String path) {
        videoDuration = CommonUtils.getVideoDuration(path);
    }

    void onComposeStart() {
        // composing is set before listeners hear of the start, so input they send back is already
        // blocked.
        composing = true;
        if (callback != null) {
            callback.onComposeStart();
        }
    }

    void onComposeUpdate() {
        if (callback != null) {
            callback.onComposeUpdate();
        }
    }

    void onPicComposed(Bitmap result) {
        // Every terminal callback clears composing, which opens the session to new captures.
        composing = false;
        if (callback != null) {
            callback.onPicComposed(result);
        }
    }

    void onPicFailed() {
        composing = false;
        if (callback != null) {
            callback.onPicFailed();
        }
    }

    void onVideoComposed(String result) {
        composing = false;
        if (callback != null) {
            callback.onVideoComposed(result);
        }
    }

    void onVideoFailed() {
        composing = false;
        if (callback != null) {
            callback.onVideoFailed();
        }
    }

    public interface GridCameraCallback {
        void onComposeStart();
        void onComposeUpdate();
        void onPicComposed(Bitmap result);
        void onPicFailed();
        void onVideoComposed(String result);
        void onVideoFailed();
    }

    /**
     * Forwards BitmapComposer results to the same pic success and failure paths that a single-cell
     * capture uses.
     */
    BitmapComposer.ComposeCallback picComposeCallback = new BitmapComposer.ComposeCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) {
            onPicComposed(bitmap);
        }

        @Override
        public void onFailed() {
            Logger.i("GridCameraManager", "compose pic failed");
            onPicFailed();
        }
    };

    /**
     * Forwards GridVideoComposer results to the video success and failure paths.
     */
    GridVideoComposer.ComposeCallback videoComposeCallback = new GridVideoComposer.ComposeCallback() {
        @Override
        public void onComposeSucceeded(String result) {
            onVideoComposed(result);
        }

        @Override
        public void onComposeFailed() {
            Logger.i("GridCameraManager", "compose video failed");
            onVideoFailed();
        }
    };

}
