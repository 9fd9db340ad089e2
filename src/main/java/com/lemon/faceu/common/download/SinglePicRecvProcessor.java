/*
 * Receives one picture message through a small state machine. start loads the message by local id,
 * sets state 1 and runs execute, which picks a step by the current state. Each step reports action
 * 0 (ok) or 1 (error) through transition, which moves to the next state and runs execute again, so
 * the steps chain until a finish state. The download step resumes the chain from the bitmap
 * callback. Both finish steps publish a session status event and call the finish listener when one
 * is set.
 */
package com.lemon.faceu.common.download;

import android.graphics.Bitmap;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.imagedownload.ImageFetcher.ImageRequest;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

public class SinglePicRecvProcessor {
    /**
     * Shared by every step; markRecving and both finish steps check it for null.
     */
    MsgInfo msgInfo;
    StateMachine stateMachine = new StateMachine();
    OnFinishListener finishListener;

    /**
     * A non-null bitmap clears the stored cipher string for the image entry and sends action 0
     * (state 2 to 3). A null bitmap sends action 1 (state 2 to 4).
     */
    ImageLoader.BitmapListener downloadCallback = new ImageLoader.BitmapListener() {
        @Override
        public void onBitmapLoaded(String s, Bitmap bitmap) {
            if (null != bitmap) {
                AppContext.getInstance().getAccount().getImgMsgStorage().updateCipherStr(msgInfo.getExtInfoId(), "");
                transition(0);
                Logger.i("SinglePicRecvProcessor", "download image success");
            } else {
                transition(1);
                Logger.i("SinglePicRecvProcessor", "download image failed");
            }
        }
    };

    public interface OnFinishListener {
        void onFinish();
    }

    // States: 1 mark recving, 2 download, 3 succeeded, 4 failed; actions: 0 ok, 1 error
    public SinglePicRecvProcessor() {
        // Rules read as from-state, action, to-state. For example, state 1 with action 0 moves to
        // state 2.
        stateMachine.addRule(1, 0, 2);
        stateMachine.addRule(2, 0, 3);
        stateMachine.addRule(1, 1, 4);
        stateMachine.addRule(2, 1, 4);
    }

    public void start(long localId) {
        msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(localId);
        // Each call resets the machine to state 1, so the step chain starts from the beginning.
        stateMachine.setState(1);
        execute();
    }

    public void setFinishListener(OnFinishListener listener) {
        this.finishListener = listener;
    }

    void execute() {
        Logger.i("SinglePicRecvProcessor", "execute state:%d", stateMachine.getState());

        switch (stateMachine.getState()) {
            case 1:
                markRecving();
                break;
            case 2:
                downloadImage();
                break;
            case 3:
                finishSucceed();
                break;
            case 4:
                finishFailed();
                break;
        }
    }

    void markRecving() {
        Logger.i("SinglePicRecvProcessor", "mark status recving");

        if (null == msgInfo) {
            // This goes to state 4, but finishFailed returns at once while msgInfo is null, so the
            // finish listener is not called.
            transition(1);
        } else {
            // Status 5 marks receiving. finishSucceed only moves a message in status 5 on to
            // status 6.
            msgInfo.setStatus(5);
            AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), msgInfo.getStatus());
            postStatusEvent(msgInfo.getTalkerId());

            // The refresh event is posted only when the session's local id was updated.
            if (ChatMsgHelper.updateSessionLocalId(msgInfo.getTalkerId())) {
                postRefreshEvent(msgInfo.getTalkerId());
            }
            transition(0);
        }
    }

    void downloadImage() {
        Logger.i("SinglePicRecvProcessor", "download image");

        // msgInfo is non-null here, because state 2 is only reached from the non-null branch of
        // markRecving.
        ImgMsgInfo imgMsgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msgInfo.getExtInfoId());
        ImageRequest imageRequest = new ImageRequest();
        // nullToEmpty means the request key is never null, even when no cipher string is stored.
        imageRequest.cipherKey = StringUtils.nullToEmpty(imgMsgInfo.getCipherStr());
        ImageDownloader.getInstance().download(imgMsgInfo.getImageUrl(), imageRequest, ImageOptions.getDefault(), downloadCallback);
    }

    void finishSucceed() {
        if (null == msgInfo) {
            return;
        }

        msgInfo.getTalkerId();

        // If the status is no longer 5, it is left as is, but the status event, the refresh and
        // the listener still run.
        if (msgInfo.getStatus() == 5) {
            msgInfo.setStatus(6);
            Logger.i("SinglePicRecvProcessor", "finish succeed, localid:%d, status:%d", msgInfo.getLocalId(), msgInfo.getStatus());
            AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), msgInfo.getStatus());
        }

        postStatusEvent(msgInfo.getTalkerId());

        if (ChatMsgHelper.updateSessionLocalId(msgInfo.getTalkerId())) {
            postRefreshEvent(msgInfo.getTalkerId());
        }

        if (null != finishListener) {
            finishListener.onFinish();
        }
    }

    void finishFailed() {
        if (null == msgInfo) {
            return;
        }

        // Unlike the success path, status 7 is written whatever the current status is.
        msgInfo.setStatus(7);
        Logger.i("SinglePicRecvProcessor", "finish failed, localid:%d, status:%d", msgInfo.getLocalId(), msgInfo.getStatus());
        AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), msgInfo.getStatus());

        postStatusEvent(msgInfo.getTalkerId());

        if (null != finishListener) {
            finishListener.onFinish();
        }
    }

    void transition(int action) {
        // A state-action pair with no rule is logged and dropped. For example, action 0 while in
        // state 3 or 4 does nothing, because no rules leave states 3 or 4.
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e("SinglePicRecvProcessor", "no rule for state-action %d-%d", stateMachine.getState(), action);
            return;
        }

        Logger.i("SinglePicRecvProcessor", "state-action %d-%d", stateMachine.getState(), action);
        stateMachine.doAction(action);
        // execute may call transition again, so the steps nest on the call stack until a step
        // returns or waits for the download.
        execute();
    }

    void postStatusEvent(String talkerId) {
        UpdateSingleSessionStatusEvent event = new UpdateSingleSessionStatusEvent();
        event.sessionId = talkerId;
        EventPool.getInstance().publish(event);
    }

    void postRefreshEvent(String talkerId) {
        UpdateSingleSessionCurmsgEvent event = new UpdateSingleSessionCurmsgEvent();
        // The session's talker id is carried in the event's msgContent field.
        event.msgContent = talkerId;
        EventPool.getInstance().publish(event);
    }
}
