/*
 * Takes one incoming video message through a chain of steps driven by a state machine: mark it
 * receiving, fetch the cover image, fetch the video, then finish with success or failure.
 * startProcessing loads the message and sets state 1. Each step ends by calling applyAction with 0
 * for success or 1 for error. applyAction moves the machine along the rules built in the
 * constructor and runs execute for the new state. Steps 2 and 3 continue from the download
 * callbacks rather than returning directly. The message status in storage becomes 5 while
 * receiving, 6 on success and 7 on failure. Each write is followed by a session status event, and
 * the finish listener is called at either end.
 */
package com.lemon.faceu.videosend;

import android.graphics.Bitmap;

import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VideoMsgInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class VideoRecvProcessor {
    /**
     * Message being processed. It is null when the local id is not found, and a new
     * startProcessing call replaces it.
     */
    MsgInfo msgInfo;
    StateMachine stateMachine;

    FinishListener finishListener;

    public interface FinishListener {
        void onFinish();
    }

    /**
     * A non-null bitmap counts as success (action 0) and a null one as failure (action 1).
     */
    ImageLoader.BitmapListener imageCallback = new ImageLoader.BitmapListener() {
        @Override
        public void onBitmapLoaded(String imgUrl, Bitmap bitmap) {
            if (bitmap != null) {
                AppContext.getInstance().getAccount().getVideoInfoStorage().updateCoverPath(msgInfo.getExtInfoId(), "");
                Logger.i("VideoRecvProcessor", "download image success!");
                applyAction(0);
            } else {
                Logger.i("VideoRecvProcessor", "download image failed!");
                applyAction(1);
            }
        }
    };

    /**
     * On success, the downloaded file path is stored before action 0. Failure gives action 1, and
     * progress is ignored.
     */
    DownloadListener videoCallback = new DownloadListener() {
        @Override
        public void onSuccess(String url, String filePath) {
            AppContext.getInstance().getAccount().getVideoInfoStorage().updateVideoPath(msgInfo.getExtInfoId(), filePath);
            applyAction(0);
        }

        @Override
        public void onProgress(float progress) {

        }

        @Override
        public void onFailure(String url) {
            applyAction(1);
        }
    };

    public VideoRecvProcessor() {
        stateMachine = new StateMachine();

        // Rules read as state, action, next state. Action 0 walks 1 → 2 → 3 → 5, and action 1 from
        // any of 1, 2 or 3 leads to 6. There are no rules out of 5 or 6.
        stateMachine.addRule(1, 0, 2);
        stateMachine.addRule(1, 1, 6);    // error

        stateMachine.addRule(2, 0, 3);
        stateMachine.addRule(2, 1, 6);

        stateMachine.addRule(3, 0, 5);
        stateMachine.addRule(3, 1, 6);

    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * The steps run synchronously on the caller's thread up to the first asynchronous download.
     */
    public void startProcessing(long msgLocalId) {
        msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(msgLocalId);
        stateMachine.setState(1);
        execute();
    }

    void execute() {

        Logger.i("VideoRecvProcessor", "execute state:%d", stateMachine.getState());
        switch (stateMachine.getState()) {
            case 1: {
                markRecving();
                break;
            }
            case 2: {
                downloadImage();
                break;
            }
            case 3: {
                downloadVideo();
                break;
            }

            case 5: {
                finishSuccess();
                break;
            }
            case 6: {
                finishFailure();
                break;
            }

            // Only states 1, 2, 3, 5 and 6 have work attached.
            default:
                break;
        }
    }

    void markRecving() {

        // A missing message takes action 1 (1 → 6). finishFailure then logs and returns before
        // touching storage.
        if (msgInfo == null) {
            applyAction(1);
            return;
        }

        Logger.i("VideoRecvProcessor", "markStatusRecving, msgLocalId: %d, msgSrvId: %d", msgInfo.getLocalId(), msgInfo.getSrvId());
        // Status 5 marks receiving. finishSuccess only promotes a message to 6 when it is still in
        // 5.
        msgInfo.setStatus(5);
        AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), msgInfo.getStatus());
        publishStatus(msgInfo.getTalkerId());

        applyAction(0);
    }

    void downloadImage() {
        Logger.i("VideoRecvProcessor", "download image");
        VideoMsgInfo videoMsgInfo = AppContext.getInstance().getAccount().getVideoInfoStorage().getVideoMsg(msgInfo.getExtInfoId());

        if (StringUtils.isEmpty(videoMsgInfo.getCoverUrl())) { // 不用下载封面了,直接下视频
            applyAction(0);
        } else {
            // The result arrives in imageCallback. Success moves state 2 to 3 and failure moves it
            // to 6.
            ImageDownloader.getInstance().loadBitmap(videoMsgInfo.getCoverUrl(), null, ImageOptions.getDefault(), imageCallback);
        }
    }

    void downloadVideo() {
        Logger.i("VideoRecvProcessor", "download video");
        VideoMsgInfo videoMsgInfo = AppContext.getInstance().getAccount().getVideoInfoStorage().getVideoMsg(msgInfo.getExtInfoId());
        // The result arrives in videoCallback. Success moves state 3 to 5, which runs
        // finishSuccess.
        DownloadManager.getInstance().download(videoMsgInfo.getVideoUrl(), ImageOptions.getDefault(), videoCallback);
    }

    void finishSuccess() {
        if (msgInfo == null) { // 确保不为空才
            return;
        }

        String talkerId = msgInfo.getTalkerId();

        // A message no longer in status 5 keeps its status. The status event and listener still
        // fire.
        if (msgInfo.getStatus() == 5) {
            msgInfo.setStatus(6);
            Logger.i("VideoRecvProcessor", "finish succeed, localid:%d, status:%d", msgInfo.getLocalId(), msgInfo.getStatus());
            AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), msgInfo.getStatus());
        } else {
            Logger.e("VideoRecvProcessor", "not recving, ignore this");
        }

        publishStatus(msgInfo.getTalkerId());

        // The current-message event is published only when the session update reports true.
        boolean isUpdatedSession = ChatMsgHelper.updateSessionLocalId(msgInfo.getTalkerId());
        if (isUpdatedSession) {
            publishResult(msgInfo.getTalkerId());
        }

        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    void finishFailure() {

        if (msgInfo == null) {
            Logger.e("VideoRecvProcessor", "msginfo is null");
            return;
        }


        // Failure writes 7 whatever the earlier status was.
        msgInfo.setStatus(7);
        Logger.i("VideoRecvProcessor", "finish failed, localid:%d, status:%d", msgInfo.getLocalId(), msgInfo.getStatus());
        AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), msgInfo.getStatus());
        publishStatus(msgInfo.getTalkerId());

        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    void applyAction(int action) {
        // A callback that arrives when the current state has no rule for its action is logged and
        // dropped. An example is a result reaching the machine once it sits in 5 or 6.
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e("VideoRecvProcessor", "no rule for state-action %d-%d", stateMachine.getState(), action);
            return;
        }
        Logger.i("VideoRecvProcessor", "state-action %d-%d", stateMachine.getState(), action);
        stateMachine.doAction(action);
        // execute runs the next step inside this call, so consecutive synchronous steps nest on
        // the same stack.
        execute();
    }


    void publishStatus(String talkerId) {
        UpdateSingleSessionStatusEvent event = new UpdateSingleSessionStatusEvent();
        event.sessionId = talkerId;
        EventPool.getInstance().publish(event);
    }

    void publishResult(String talkerId) {
        UpdateSingleSessionCurmsgEvent event = new UpdateSingleSessionCurmsgEvent();
        // The talker id goes into msgContent.
        event.msgContent = talkerId;
        EventPool.getInstance().publish(event);
    }

}
