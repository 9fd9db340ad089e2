/*
 * Sends a recorded video as a chat message to one or more recipients by walking a state machine
 * through fixed steps. The steps are: create the local message, save the cover bitmap, mark the
 * message as sending, compose the final video, fetch a token and upload the cover, fetch a token
 * and upload the video, then send through batch senders and store per-recipient results. Each step
 * starts its work, often asynchronously, and its listener reports back through performAction,
 * which applies a rule and runs the next step via execute. The shared VideoMsgInfo record is saved
 * after most steps, and several steps skip themselves when that record already holds their output,
 * which lets resendMessage resume at state 2. Both end states call the optional Callback.
 */
package com.lemon.faceu.videosend;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.download.HttpSceneGetUploadToken;
import com.lemon.faceu.common.events.UpdateMultiSessionEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.ffmpeg.FfmpegComposer;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.messaging.BatchSender;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.storage.ChatGroupInfo;
import com.lemon.faceu.common.storage.ChatGroupMember;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VideoMsgInfo;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.openglfilter.compose.GlComposer;
import com.lemon.faceu.openglfilter.compose.MediaSource;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * execute calls the step method directly, so each step runs on whichever thread triggered the
 * transition: the caller of start or resendMessage, a TaskRunner job, or a composer, token or
 * upload callback.
 */
public class VideoSendProcessor {

    /**
     * Upload path and token from tokenListener; uploadCover passes them to UploadManager, so state
     * 5 depends on a successful token fetch in state 4 of the same run.
     */
    String cdnToken;
    String cdnPath;

    /**
     * Result messages appended by batchSendListener, one per reported user; when its size reaches
     * talkerIds.size() the run moves to state 9, and finishSucceed reads it to choose between
     * updating one row and inserting one row per recipient.
     */
    List<MsgInfo> sendResults;
    /**
     * Set when a batch has already failed, or when commitInfo starts only one batch; a failing
     * batch with this flag set ends the run in state 10.
     */
    boolean batchFailed;

    /**
     * Video record shared by every step; compressPath, coverUrl, videoKey and videoUploaded are
     * persisted as steps finish and are checked later, so finished steps are skipped on a resend.
     */
    VideoMsgInfo videoInfo = null;
    /**
     * Local chat message for this send, created in createMessageSync or passed to resendMessage;
     * for several recipients its talker id is the generated mass group id.
     */
    MsgInfo msgInfo = null;
    Bitmap mBitmap;
    /**
     * Kept in the unit that commitInfo divides by 1000; commitInfo reloads it from msgInfo before
     * sending.
     */
    long burnTime;
    List<String> talkerIds;
    boolean isFrontCamera;

    Callback callback;

    /**
     * Holds (state, action) rules added in the constructor; performAction ignores any action that
     * has no rule for the current state.
     */
    StateMachine stateMachine = new StateMachine();

    public interface Callback {
        void onFinish();
    }

    /**
     * Every state from 0 to 8 has action 0 leading to the next state and action 1 leading to state
     * 10; the other rules below are shortcuts or loops.
     */
    public VideoSendProcessor() {
        // rules: current state, action, next state; state 10 is the failure state
        stateMachine.addRule(0, 0, 1);
        stateMachine.addRule(0, 1, 10);

        stateMachine.addRule(1, 0, 2);
        stateMachine.addRule(1, 1, 10);

        stateMachine.addRule(2, 0, 3);
        stateMachine.addRule(2, 1, 10);

        stateMachine.addRule(3, 0, 4);
        stateMachine.addRule(3, 1, 10);
        // Action 5 comes from composeVideo or composeListener when no cover file exists, jumping
        // past the cover token and upload straight to fetchVideoToken.
        stateMachine.addRule(3, 5, 6);

        stateMachine.addRule(4, 0, 5);
        stateMachine.addRule(4, 1, 10);
        // Action 3 comes from fetchCoverToken when coverUrl is already stored, so a resend does
        // not upload the cover again.
        stateMachine.addRule(4, 3, 6);

        stateMachine.addRule(5, 0, 6);
        stateMachine.addRule(5, 1, 10);

        stateMachine.addRule(6, 0, 7);
        stateMachine.addRule(6, 1, 10);
        // Action 4 jumps from the video token step straight to commitInfo, skipping the video
        // upload.
        stateMachine.addRule(6, 4, 8);

        stateMachine.addRule(7, 0, 8);
        stateMachine.addRule(7, 1, 10);
        // Action 2 comes from videoUploadListener.onUploadProgress after it clears videoKey, so
        // fetchVideoToken runs again and requests a new token before the upload is retried.
        stateMachine.addRule(7, 2, 6);

        stateMachine.addRule(8, 0, 9);
        // States 9 and 10 have no rules, so any performAction call after the run has finished only
        // logs an error.
        stateMachine.addRule(8, 1, 10);
    }

    /**
     * Copies the recorded video into a new unique file in the video temp directory; finishSucceed
     * later deletes this copy, not videoPath. If the copy fails, it returns without entering the
     * state machine or calling the callback.
     */
    public void start(String videoPath, Bitmap bitmap, long burnTime,
                      boolean isFrontCamera, String audioPath, List<String> userIds) {
        File file = FileUtil.createUniquePngFile(FileUtil.getVideoTmpDir());
        try {
            FileUtil.copyFile(new File(videoPath), file);
        } catch (IOException e) {
            Logger.e("VideoSendProcessor", "copy file failed");
            return;
        }

        videoInfo = new VideoMsgInfo();
        videoInfo.setVideoPath(file.getAbsolutePath());
        videoInfo.setFilterId("10000");
        // An empty compress path makes composeVideo run the composer instead of skipping it.
        videoInfo.setCompressPath("");
        videoInfo.setAudioPath(audioPath);

        this.burnTime = burnTime;
        mBitmap = bitmap;
        talkerIds = userIds;
        this.isFrontCamera = isFrontCamera;
        sendResults = new ArrayList<>();
        batchFailed = false;

        // State 0 creates the local records; every later step follows from listener callbacks.
        transitionTo(0);
    }

    /**
     * Resumes a send for an existing message: it rebuilds the recipient list from the message's
     * talker id, reloads its stored VideoMsgInfo by extInfoId and enters state 2, skipping message
     * creation and cover saving. An early return on a null message, account type -1 or a missing
     * video record leaves the machine idle and does not call the callback.
     */
    public void resendMessage(MsgInfo msgInfo) {
        if (msgInfo == null) {
            Logger.e("VideoSendProcessor", "resend msg, but msginfo is empty!");
            return;
        }
        batchFailed = false;
        sendResults = new ArrayList<>();
        this.msgInfo = msgInfo;
        burnTime = this.msgInfo.getBurnTime();
        int type = CommonUtils.getAccountType(this.msgInfo.getTalkerId());
        if (type == -1) {
            Logger.e("VideoSendProcessor", "resend msg, but talkerid invalid, talkerid:%s", this.msgInfo.getTalkerId());
            return;
        }
        // Type 0 is a single recipient whose id is the talker id itself.
        if (type == 0) {
            talkerIds = new ArrayList<>();
            talkerIds.add(msgInfo.getTalkerId());
        }

        // Type 1 is a mass group whose members are read from storage, e.g. a group with members a
        // and b gives talkerIds [a, b]; for any other type talkerIds is not reassigned here.
        if (type == 1) {
            talkerIds = new ArrayList<>();
            List<ChatGroupMember> members =
                    AppContext.getInstance().getAccount().getMassMemberStorage().getMembers(this.msgInfo.getTalkerId());
            for (int i = 0; i < members.size(); ++i) {
                talkerIds.add(members.get(i).getTalkerId());
            }
        }


        videoInfo = AppContext.getInstance().getAccount().getVideoInfoStorage().getVideoMsg(msgInfo.getExtInfoId());
        if (videoInfo == null) {
            Logger.e("VideoSendProcessor", "can't find videoinfo for extInfoId: " + this.msgInfo.getExtInfoId());
            return;
        }
        // Steps done on the earlier attempt are skipped by the checks in composeVideo,
        // fetchCoverToken, fetchVideoToken and uploadVideo, which read the reloaded record.
        transitionTo(2);
    }

    /**
     * Sets the state directly without checking any rule, then runs that state's step; only start
     * and resendMessage use it to enter the machine.
     */
    void transitionTo(int state) {
        stateMachine.setState(state);
        execute();
    }

    /**
     * Applies the rule for the current state and runs the next step. An action with no rule is
     * logged and dropped, which leaves the state unchanged.
     */
    void performAction(int action) {
        if (false == stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e("VideoSendProcessor", "no rule for state-action %d-%d", stateMachine.getState(), action);
            return;
        }
        Logger.i("VideoSendProcessor", "state-action %d-%d", stateMachine.getState(), action);
        stateMachine.doAction(action);
        execute();
    }

    /**
     * Maps each state to its step method; every step except the two end states has to end in a
     * performAction call, or the run stays in that state.
     */
    void execute() {
        Logger.i("VideoSendProcessor", "execute state: %d", stateMachine.getState());
        switch (stateMachine.getState()) {
            case 0:
                createMessage();
                return;
            case 2:
                markSending();
                return;
            case 3:
                composeVideo();
                return;
            case 4:
                fetchCoverToken();
                return;
            case 5:
                uploadCover();
                return;
            case 6:
                fetchVideoToken();
                return;
            case 7:
                uploadVideo();
                return;
            case 8:
                commitInfo();
                return;

            case 1:
                saveCoverImage();
                return;

            case 10:
                finishFailed();
                return;

            case 9:
                finishSucceed();
                return;

            // No rule in the constructor leads to a state outside 0 to 10.
            default:
                return;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Output path of the running composer; composeListener copies it into videoInfo only once
     * composing finishes.
     */
    String composePath;

    MediaSource.Listener composeListener = new MediaSource.Listener() {
        @Override
        public void onFinished() {
            // Persisting the composed path lets a later resend skip composing.
            videoInfo.setCompressPath(composePath);
            AppContext.getInstance().getAccount().getVideoInfoStorage().update(videoInfo.getVideoId(), videoInfo);
            // No cover file means there is nothing to upload, so action 5 goes straight to
            // fetchVideoToken; otherwise action 0 goes on to fetchCoverToken.
            if (StringUtils.isEmpty(videoInfo.getCoverPath())) {
                performAction(5);
            } else {
                performAction(0);
            }
        }

        @Override
        public void onError(String message) {
            Logger.e("VideoSendProcessor", "compose video failed");
            // Any compose error ends the run in state 10.
            performAction(1);
        }
    };

    HttpSceneGetUploadToken.UploadTokenListener tokenListener = new HttpSceneGetUploadToken.UploadTokenListener() {
        @Override
        public void onResult(boolean success, String csp, String token, String pngPath) {
            if (success) {
                // cdnPath and cdnToken are read by uploadCover; pngPath becomes coverFileUrl,
                // which commitInfo sends to the dispatcher 4 recipients.
                cdnPath = csp;
                cdnToken = token;
                videoInfo.setCoverFileUrl(pngPath);
                Logger.i("VideoSendProcessor", "getqiniutoken succ");
                performAction(0);
            } else {
                Logger.e("VideoSendProcessor", "getqiniutoekn failed");
                performAction(1);
            }
        }
    };

    UploadListener imageUploadListener = new UploadListener() {
        @Override
        public void onUploadSuccess(String url) {
            Logger.i("VideoSendProcessor", "upload image finish success");
            if (updateImageMsg(url)) {
                performAction(0);
            } else {
                performAction(1);
            }
        }

        @Override
        public void onUploadProgress(String url) {
            onUploadFailure(url);
        }

        @Override
        public void onUploadFailure(String url) {
            Logger.i("VideoSendProcessor", "upload image finish failed");
            performAction(1);
        }

        // Stores the uploaded cover URL and persists the record, and its result decides between
        // advancing to state 6 and failing; with no msgInfo it fails without touching videoInfo.
        boolean updateImageMsg(String url) {
            if (msgInfo == null) {
                Logger.e("VideoSendProcessor", "update Image msg info, bug msginfo null?");
                return false;
            }
            videoInfo.setCoverUrl(url);
            return AppContext.getInstance().getAccount().getVideoInfoStorage().update(videoInfo.getVideoId(), videoInfo);
        }
    };

    CdnTokenFetchTask.CdnTokenListener cdnTokenListener = new CdnTokenFetchTask.CdnTokenListener() {

        @Override
        public void onTokenResult(boolean succ, String cdnPath, String url, String token, String salt, String systime) {
            Logger.d("VideoSendProcessor", "cdnPath: %s, salt: %s, sysTime: %s", cdnPath, salt, systime);
            if (succ) {
                // The file URL goes to dispatcher 4 recipients, while cdnPath becomes videoUrl,
                // the upload target used by uploadVideo and the URL sent through dispatcher 0.
                videoInfo.setVideoFileUrl(url);
                videoInfo.setVideoUrl(cdnPath);
                videoInfo.setVideoKey(token);
                videoInfo.setTokenSalt(salt);
                videoInfo.setSystime(systime);

                // It advances only if the record is stored, so a resend finds videoKey set and
                // fetchVideoToken reuses the token.
                if (AppContext.getInstance().getAccount().getVideoInfoStorage().update(videoInfo.getVideoId(), videoInfo)) {
                    performAction(0);
                } else {
                    performAction(1);
                }
            } else {
                performAction(1);
            }
        }

    };

    UploadListener videoUploadListener = new UploadListener() {
        @Override
        public void onUploadSuccess(String url) {
            Logger.i("VideoSendProcessor", "upload video success!");
            // videoUploaded is persisted so that uploadVideo skips the upload on a later resend.
            videoInfo.setVideoUploaded(true);
            if (AppContext.getInstance().getAccount().getVideoInfoStorage().update(videoInfo.getVideoId(), videoInfo)) {
                performAction(0);
            } else {
                performAction(1);
            }
        }

        @Override
        public void onUploadProgress(String url) {
            // Handled as an expired token, as its log says: clearing the key makes
            // fetchVideoToken, reached through action 2, request a new one before uploadVideo runs
            // again.
            Logger.i("VideoSendProcessor", "upload video Token Overdue!");
            videoInfo.setVideoKey(null);
            performAction(2);
        }

        @Override
        public void onUploadFailure(String url) {
            Logger.i("VideoSendProcessor", "upload video failed!");
            performAction(1);
        }
    };

    /**
     * A null or empty recipient list fails at once; otherwise the storage work runs on a
     * TaskRunner job named create_msg, and that job drives the following steps.
     */
    void createMessage() {
        if (talkerIds == null || talkerIds.size() == 0) {
            performAction(1);
            return;
        }
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                createMessageSync();
            }
        }, "create_msg");
    }

    /**
     * Inserts the video record, then either one message in the recipient's own session or, for
     * several recipients, a new mass group with its members, a group session and one message.
     * msgInfo ends up pointing at that message, and every failure path ends with action 1.
     */
    void createMessageSync() {
        long msg_id = -1;
        long video_id;

        for (int i = 0; i < talkerIds.size(); ++i) {
            // prepareTalker runs for each recipient before any row is inserted.
            AppContext.getInstance().getAccount().getMsgStorage().prepareTalker(talkerIds.get(i));
        }

        video_id = AppContext.getInstance().getAccount().getVideoInfoStorage().insert(videoInfo);
        // A return of -1 means the video record could not be stored, so no message is created.
        if (-1 == video_id) {
            Logger.e("VideoSendProcessor", "create chatmsg, but video local id is -1");
            performAction(1);
            return;
        }
        // One recipient: its existing session is reused, or one is created with type 0 before the
        // message is inserted.
        if (1 == talkerIds.size()) {
            String talkerId = talkerIds.get(0);
            if (AppContext.getInstance().getAccount().getSessionStorage().exists(talkerId)
                    || AppContext.getInstance().getAccount().getSessionStorage().createSession(talkerId, 0, false)) {
                MsgInfo info = new MsgInfo();
                info.setSrvId(0);
                info.setTalkerId(talkerId);
                // Type 700 is also set on every per-recipient result in onSendSuccess; status 0 is
                // replaced by 1 in markSending.
                info.setMsgType(700);
                info.setCreateTime(CommonUtils.currentTimeSeconds());
                info.setStatus(0);
                info.setStatusTime(CommonUtils.currentTimeSeconds());
                info.setIsSend(0);
                info.setStartReadTime(0);
                info.setBurnTime(burnTime);
                info.setExtInfoId(video_id);
                info.setAnotherSrvId(0);
                info.setKeepShow(0);
                msg_id = AppContext.getInstance().getAccount().getMsgStorage().insert(info);
                Logger.i("VideoSendProcessor", "create chatmsg, new msg local id: " + msg_id);
                if (-1 == msg_id) {
                    Logger.e("VideoSendProcessor", "create chatmsg, but msg id is -1");
                    performAction(1);
                    return;
                }
                // The stored local id is kept on msgInfo so that markSending, finishSucceed and
                // finishFailed update this row.
                info.setLocalId(msg_id);
                msgInfo = info;
                AppContext.getInstance().getAccount().getSessionStorage().updateLastMsg(talkerId, msg_id, msgInfo.getCreateTime());
                AppContext.getInstance().getAccount().getSessionStorage().updateTime(talkerId, msgInfo.getCreateTime());
                ChatMsgHelper.updateSessionLocalId(talkerId);

                List<String> sessionIds = new ArrayList<>();
                sessionIds.add(talkerId);
                notifySessionList(sessionIds);
                performAction(0);
                return;
            } else {
                Logger.e("VideoSendProcessor", "createChatMsgSync, but create session fail, uid: %s", talkerId);
            }
        } else {
            // Several recipients: a newly generated mass id becomes the message's talker. The
            // group name joins display names with a comma and two spaces, e.g. contacts shown as
            // a, b and c give "a,  b,  c".
            String groupId = AppContext.getInstance().getAccount().getMassInfoStorage().generateMassId();
            String groupName = "";
            for (int i = 0; i < talkerIds.size(); ++i) {
                groupName += AppContext.getInstance().getAccount().getContactStorage().getContact(talkerIds.get(i)).getDisplayName();
                if (i != talkerIds.size() - 1) {
                    groupName += ",  ";
                }
            }

            ChatGroupInfo chatGroupInfo = new ChatGroupInfo();
            chatGroupInfo.setMassId(groupId);
            chatGroupInfo.setMassName(groupName);
            AppContext.getInstance().getAccount().getMassInfoStorage().insert(chatGroupInfo);

            // One ChatGroupMember object is reused, changing only its talker id before each
            // insert, so insert is called once per recipient under the same mass id.
            ChatGroupMember groupMember = new ChatGroupMember();
            groupMember.setMassId(groupId);
            for (int i = 0; i < talkerIds.size(); ++i) {
                groupMember.setTalkerId(talkerIds.get(i));
                AppContext.getInstance().getAccount().getMassMemberStorage().insert(groupMember);
            }

            // Session type 1 is used for the group; unlike the single case, exists is not checked
            // before creating it.
            if (AppContext.getInstance().getAccount().getSessionStorage().createSession(groupId, 1, false)) {
                MsgInfo info = new MsgInfo();
                info.setSrvId(0);
                info.setTalkerId(groupId);
                info.setMsgType(700);
                info.setCreateTime(CommonUtils.currentTimeSeconds());
                info.setStatus(0);
                info.setStatusTime(CommonUtils.currentTimeSeconds());
                info.setIsSend(0);
                info.setStartReadTime(0);
                info.setBurnTime(burnTime);
                info.setExtInfoId(video_id);
                info.setAnotherSrvId(0);
                msg_id = AppContext.getInstance().getAccount().getMsgStorage().insert(info);
                Logger.i("VideoSendProcessor", "create chatmsg, new msg local id: " + msg_id);

                if (-1 == msg_id) {
                    Logger.e("VideoSendProcessor", "create chatmsg, but msg id is -1");
                    performAction(1);
                    return;
                }

                info.setLocalId(msg_id);
                msgInfo = info;
                AppContext.getInstance().getAccount().getSessionStorage().updateLastMsg(chatGroupInfo.getMassId(), msg_id, msgInfo.getCreateTime());
                AppContext.getInstance().getAccount().getSessionStorage().updateTime(chatGroupInfo.getMassId(), msgInfo.getCreateTime());
                List<String> groupIds = new ArrayList<>();
                groupIds.add(chatGroupInfo.getMassId());
                notifySessionList(groupIds);
                performAction(0);
                return;
            } else {
                Logger.e("VideoSendProcessor", "createChatMsgSync create session fail, massId: %s", groupId);
            }
        }

        // Reached only when session creation failed in either branch.
        performAction(1);
    }

    /**
     * Moves on without saving when a cover path is already set or there is no bitmap; with no
     * bitmap the cover stays empty, so composeVideo later skips the cover steps with action 5.
     * Otherwise it writes the bitmap as PNG on a TaskRunner job and persists the path under
     * msgInfo's extInfoId, which is the video id inserted in createMessageSync.
     */
    void saveCoverImage() {
        if (!StringUtils.isEmpty(videoInfo.getCoverPath())) {
            performAction(0);
            return;
        }

        if (mBitmap == null) {
            Logger.i("VideoSendProcessor", "bitmap is null");
            performAction(0);
            return;
        }

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                File file = FileUtil.createUniquePngFile(FileUtil.getVideoTmpDir());
                boolean succ = false;
                if (BitmapUtil.saveAsFormat(Bitmap.CompressFormat.PNG, mBitmap, file)) {
                    videoInfo.setCoverPath(file.getAbsolutePath());
                    succ = AppContext.getInstance().getAccount().getVideoInfoStorage().update(msgInfo.getExtInfoId(), videoInfo);
                }

                // Both a failed PNG write and a failed storage update end the run in state 10.
                if (succ) {
                    performAction(0);
                } else {
                    performAction(1);
                }
            }
        }, "save_image");
    }

    /**
     * Moves the message to status 1 with a fresh status time and refreshes that chat before
     * composing; resendMessage enters here, so a resent message also returns to status 1.
     */
    void markSending() {
        if (msgInfo == null) {
            Logger.e("VideoSendProcessor", "markStatusSending, msgInfo is null");
            performAction(1);
            return;
        }
        msgInfo.setStatus(1);
        msgInfo.setStatusTime(CommonUtils.currentTimeSeconds());
        AppContext.getInstance().getAccount().getMsgStorage().updateMsg(msgInfo.getLocalId(), msgInfo);

        notifyChatUpdated(msgInfo.getTalkerId());
        performAction(0);
    }

    /**
     * A non-empty compressPath means the video was already composed, e.g. a record reloaded on
     * resend, so only the cover route is chosen. Otherwise it composes videoPath with the audio
     * track into a new unique file, picks the FFmpeg or GL composer from the server device flag,
     * and composeListener receives the result.
     */
    void composeVideo() {
        if (!StringUtils.isEmpty(videoInfo.getCompressPath())) {
            if (StringUtils.isEmpty(videoInfo.getCoverPath())) {
                performAction(5);
            } else {
                performAction(0);
            }
            return;
        }

        File targetFile = FileUtil.createUniquePngFile(FileUtil.getVideoTmpDir());
        composePath = targetFile.getAbsolutePath();
        MediaSource composer;
        if (ServerDeviceInfo.recordInfo.useFFmpegComposer) {
            composer = new FfmpegComposer(videoInfo.getVideoPath(), targetFile.getAbsolutePath(), null, videoInfo.getAudioPath(), isFrontCamera, false, null, 0);
        } else {
            composer = new GlComposer(videoInfo.getVideoPath(), null, videoInfo.getAudioPath(), targetFile.getAbsolutePath(), isFrontCamera, false, null);
        }
        composer.setListener(composeListener);
        composer.start();
    }

    /**
     * A stored coverUrl means the cover was uploaded already, so action 3 jumps to
     * fetchVideoToken; otherwise tokenListener receives the upload token.
     */
    void fetchCoverToken() {
        if (!StringUtils.isEmpty(videoInfo.getCoverUrl())) {
            Logger.i("VideoSendProcessor", "cover is already uploaded!");
            performAction(3);
        } else {
            Logger.i("VideoSendProcessor", "getqiniutoken start");
            new HttpSceneGetUploadToken("0", tokenListener).start();
        }
    }

    /**
     * The result goes to imageUploadListener, which stores the URL and advances or fails.
     */
    void uploadCover() {
        Logger.i("VideoSendProcessor", "uploadfile, cdnPath:%s, filename:%s", cdnPath, videoInfo.getCoverPath());
        UploadManager.getInstance().upload(0, videoInfo.getCoverPath(), cdnPath, cdnToken, null, imageUploadListener, null);
    }

    /**
     * Requests a token only when videoKey is empty, passing any videoUrl, salt and systime stored
     * by an earlier fetch; a key kept from an earlier attempt lets it advance directly.
     */
    void fetchVideoToken() {
        if (StringUtils.isEmpty(videoInfo.getVideoKey())) {
            Logger.i("VideoSendProcessor", "start get token for video");
            new CdnTokenFetchTask(videoInfo.getVideoUrl(), videoInfo.getTokenSalt(), videoInfo.getSystime(),
                    0, cdnTokenListener).start();
        } else {
            performAction(0);
        }
    }

    /**
     * Skips the upload when an earlier attempt marked it done; otherwise it uploads the composed
     * file, not the copied original, to videoUrl with videoKey.
     */
    void uploadVideo() {
        if (videoInfo.isVideoUploaded()) {
            performAction(0);
        } else {
            UploadManager.getInstance().upload(0, videoInfo.getCompressPath(), videoInfo.getVideoUrl(), videoInfo.getVideoKey(), null, videoUploadListener, null);
        }
    }

    /**
     * Splits the recipients into two groups and starts one batch send per non-empty group, both
     * reporting to batchSendListener. Dispatcher 0 receives videoUrl and coverUrl, while
     * dispatcher 4 receives videoFileUrl and coverFileUrl from the two token fetches.
     */
    void commitInfo() {
        burnTime = msgInfo.getBurnTime();
        Logger.i("VideoSendProcessor", "commit info, talkerId: %s, burnTime: %d",
                msgInfo.getTalkerId(), burnTime);
        List<String> faceuIds = new ArrayList<>();
        List<String> thirdId = new ArrayList<>();
        // the own uid and contacts of user type 0 go through sender 0, all others through sender 4
        for (String talkerId : talkerIds) {
            // The user's own uid is tested first, so no contact lookup is done for it.
            if (talkerId.equals(AppContext.getInstance().getAccount().getUid())) {
                thirdId.add(talkerId);
                continue;
            }

            if (AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId).getChatVersion() == 0) {
                thirdId.add(talkerId);
                continue;
            }

            faceuIds.add(talkerId);
        }
        // With one group empty only one batch will report, so the flag is set up front and that
        // batch's failure ends the run instead of waiting for a second result.
        if (thirdId.size() == 0 || faceuIds.size() == 0) {
            batchFailed = true;
        }

        // burn time is passed in seconds, rounded up
        if (thirdId.size() > 0) {
            BatchSender batchSender = BatchSenderFactory.getDispatcher(0);
            // E.g. a burnTime of 2500 gives 2 + 1 = 3, 3000 gives 3 + 0 = 3, and 0 stays 0.
            batchSender.send(videoInfo.getVideoUrl(), videoInfo.getCoverUrl(), videoInfo.getFilterId(), burnTime / 1000 + ((burnTime % 1000) > 0 ? 1 : 0), batchSendListener, thirdId);
        }

        if (faceuIds.size() > 0) {
            BatchSender batchSender = BatchSenderFactory.getDispatcher(4);
            batchSender.send(videoInfo.getVideoFileUrl(), videoInfo.getCoverFileUrl(), videoInfo.getFilterId(), burnTime / 1000 + ((burnTime % 1000) > 0 ? 1 : 0), batchSendListener, faceuIds);
        }

    }

    /**
     * Collects results from up to two batches. A failed batch is fatal only when batchFailed is
     * already set; the first of two failures keeps whatever per-user results it carries and sets
     * the flag, so a second failure ends the run.
     */
    BatchSender.BatchSendListener2 batchSendListener = new BatchSender.BatchSendListener2() {
        @Override
        public void onSendResult(boolean succ, long sendTime, Map<String, Long> succUsers, Map<String, Pair<Integer, Long>> failUsers) {
            if (succ) {
                onSendSuccess(sendTime, succUsers, failUsers);
            } else {
                if (batchFailed) {
                    onSendFailed();
                } else {
                    Logger.d("VideoSendProcessor", "one batch send failed!");
                    onSendSuccess(sendTime, succUsers, failUsers);
                    batchFailed = true;
                }
            }
        }

        // Turns each reported user into a result MsgInfo. Successes get status 2 with the send
        // time and server id, failure code 1008 gets status 10 with the send time and server id,
        // and other failures get status 3 with the original status time and server id 0. Successes
        // for users outside talkerIds are dropped; failures are not filtered.
        void onSendSuccess(long sendTime, Map<String, Long> succUsers, Map<String, Pair<Integer, Long>> failUsers) {
            Logger.d("VideoSendProcessor", "send onSuccess");
            List<MsgInfo> resultMsgs = new ArrayList<>();
            if (succUsers != null) {
                for (Map.Entry<String, Long> entry : succUsers.entrySet()) {
                    if (!talkerIds.contains(entry.getKey())) {
                        Logger.e("VideoSendProcessor", "can't found msginfo for userId: " + entry.getKey());
                        continue;
                    }
                    MsgInfo info = new MsgInfo();
                    info.setTalkerId(entry.getKey());
                    info.setStatus(2);
                    info.setStatusTime(sendTime);
                    info.setAnotherSrvId(entry.getValue());
                    resultMsgs.add(info);
                }
            }
            if (failUsers != null) {
                for (Map.Entry<String, Pair<Integer, Long>> entry : failUsers.entrySet()) {
                    MsgInfo info = new MsgInfo();
                    info.setTalkerId(entry.getKey());
                    if (1008 == entry.getValue().first) {
                        info.setStatus(10);
                        info.setStatusTime(sendTime);
                        info.setAnotherSrvId(entry.getValue().second);
                    } else {
                        info.setStatus(3);
                        info.setStatusTime(msgInfo.getStatusTime());
                        info.setAnotherSrvId(0);
                    }
                    resultMsgs.add(info);
                }
            }

            // All results share the original message's create time, burn time, video id and local
            // id; finishSucceed uses that local id when it updates a single message.
            for (MsgInfo info : resultMsgs) {
                info.setSrvId(0);
                info.setCreateTime(msgInfo.getCreateTime());
                info.setScreenShot(0);
                info.setMsgType(700);
                info.setIsSend(0);
                info.setStartReadTime(0);
                info.setBurnTime(msgInfo.getBurnTime());
                info.setExtInfoId(msgInfo.getExtInfoId());
                info.setLocalId(msgInfo.getLocalId());
            }
            sendResults.addAll(resultMsgs);
            // The run advances only when the results gathered across batches equal the number of
            // recipients, e.g. 3 recipients split 1 + 2 advance after the second batch; with fewer
            // results it stays in state 8.
            if (sendResults.size() == talkerIds.size()) {
                msgInfo.setStatus(2);
                performAction(0);
            }
        }

        // Marks the in-memory message failed and moves to state 10, where finishFailed stores
        // status 3.
        void onSendFailed() {
            Logger.e("VideoSendProcessor", "send video message failed!");
            msgInfo.setStatus(3);
            performAction(1);
        }
    };

    /**
     * With one result the original message row is updated in place. Otherwise each result is
     * inserted as a new message in its recipient's own session, and the mass group's members,
     * info, session and message are deleted. In both cases the local video, cover and composed
     * files are removed before the callback.
     */
    void finishSucceed() {
        Logger.d("VideoSendProcessor", "send finish succeed");

        boolean updated = false;
        if (sendResults.size() == 1) {
            MsgInfo resultMsg = sendResults.get(0);
            MsgInfo updateMsgInfo = new MsgInfo();
            updateMsgInfo.setLocalId(resultMsg.getLocalId());
            updateMsgInfo.setAnotherSrvId(resultMsg.getAnotherSrvId());
            // Status 3 and 10 are failures and store no status time, while status 2 also stores
            // the send time; any other status leaves updated false, so no events are published.
            if (resultMsg.getStatus() == 3
                    || resultMsg.getStatus() == 10) {
                updateMsgInfo.setStatus(resultMsg.getStatus());
                updated = AppContext.getInstance().getAccount().getMsgStorage().updateMsg(resultMsg.getLocalId(), updateMsgInfo);
                Logger.i("VideoSendProcessor", "talkerid:%s, sendfail, status: %d", resultMsg.getTalkerId(), resultMsg.getStatus());
            } else if (resultMsg.getStatus() == 2) {
                updateMsgInfo.setStatusTime(resultMsg.getStatusTime());
                updateMsgInfo.setStatus(2);
                updated = AppContext.getInstance().getAccount().getMsgStorage().updateMsg(resultMsg.getLocalId(), updateMsgInfo);
                Logger.i("VideoSendProcessor", "talkerid:%s, statustime:%d, sendsucc", resultMsg.getTalkerId(), resultMsg.getStatusTime());
            }
            if (updated) {
                notifyChatUpdated(resultMsg.getTalkerId());
                // A true result from updateSessionLocalId also publishes the current-message event
                // for that session.
                if (ChatMsgHelper.updateSessionLocalId(resultMsg.getTalkerId())) {
                    notifyChatRemoved(resultMsg.getTalkerId());
                }
            }
        } else {
            // Each result carries msgInfo's local id from onSendSuccess, replaced here by the id
            // of its newly inserted row; a failed insert skips only that recipient.
            for (int i = 0; i < sendResults.size(); ++i) {
                MsgInfo resultMsg = sendResults.get(i);
                if (AppContext.getInstance().getAccount().getSessionStorage().exists(resultMsg.getTalkerId())
                        || AppContext.getInstance().getAccount().getSessionStorage().createSession(resultMsg.getTalkerId(), 0, false)) {
                    long msg_id;
                    msg_id = AppContext.getInstance().getAccount().getMsgStorage().insert(resultMsg);
                    if (-1 == msg_id) {
                        Logger.e("VideoSendProcessor", "create chatmsg, but msg id is -1");
                        continue;
                    }
                    resultMsg.setLocalId(msg_id);
                    AppContext.getInstance().getAccount().getSessionStorage().updateLastMsg(resultMsg.getTalkerId(), msg_id, resultMsg.getStatusTime());
                    AppContext.getInstance().getAccount().getSessionStorage().updateTime(resultMsg.getTalkerId(), resultMsg.getStatusTime());
                    ChatMsgHelper.updateSessionLocalId(resultMsg.getTalkerId());
                } else {
                    Logger.e("VideoSendProcessor", "finishSucceed, but create session fail, uid: %s", resultMsg.getTalkerId());
                }
            }
            // The recipient sessions are announced before the group session is removed below.
            notifySessionList(talkerIds);

            // For a group send msgInfo's talker is the mass id, so these calls remove the group
            // created in createMessageSync together with its single message.
            AppContext.getInstance().getAccount().getMassMemberStorage().delete(msgInfo.getTalkerId());
            AppContext.getInstance().getAccount().getMassInfoStorage().delete(msgInfo.getTalkerId());
            AppContext.getInstance().getAccount().getSessionStorage().deleteSession(msgInfo.getTalkerId());
            AppContext.getInstance().getAccount().getMsgStorage().deleteMsg(msgInfo.getLocalId());
            notifyChatRemoved(msgInfo.getTalkerId());
        }
        // videoPath is the copy made in start or the path stored in a reloaded record, so the
        // caller's original file is not the one deleted after a fresh start.
        if (videoInfo != null) {
            if (!StringUtils.isEmpty(videoInfo.getVideoPath())) {
                FileUtil.deleteFile(new File(videoInfo.getVideoPath()));
            }
            if (!StringUtils.isEmpty(videoInfo.getCoverPath())) {
                FileUtil.deleteFile(new File(videoInfo.getCoverPath()));
            }
            if (!StringUtils.isEmpty(videoInfo.getCompressPath())) {
                FileUtil.deleteFile(new File(videoInfo.getCompressPath()));
            }
        }

        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Stores status 3 on the message when one exists and refreshes its chat, then always posts a
     * send-failure notification whose PendingIntent opens HomeActivity at page_index 0, and
     * finally calls the callback.
     */
    void finishFailed() {
        Logger.d("VideoSendProcessor", "send finish Failed");
        if (msgInfo != null) {
            msgInfo.setStatus(3);
            if (AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), 3)) {
                // prepareTalker runs before the events are published, as it does before inserts in
                // createMessageSync.
                AppContext.getInstance().getAccount().getMsgStorage().prepareTalker(msgInfo.getTalkerId());
                notifyChatUpdated(msgInfo.getTalkerId());
                if (ChatMsgHelper.updateSessionLocalId(msgInfo.getTalkerId())) {
                    notifyChatRemoved(msgInfo.getTalkerId());
                }
            }
        }
        Intent intent = new Intent(AppContext.getInstance().getContext(), PathConfig.HomeActivity.class);
        intent.putExtra("page_index", 0);
        PendingIntent pendIntent = PendingIntent.getActivity(AppContext.getInstance().getContext(), 0, intent, 0);
        AppContext.getInstance().getNotifyManager().postSendFailNotification(true, pendIntent);

        if (callback != null) {
            callback.onFinish();
        }
    }

    /**
     * Publishes a status event for one session through EventPool; markSending, finishSucceed and
     * finishFailed use it after changing a message's status.
     */
    void notifyChatUpdated(String talkerId) {
        UpdateSingleSessionStatusEvent event = new UpdateSingleSessionStatusEvent();
        event.sessionId = talkerId;
        EventPool.getInstance().publish(event);
    }

    /**
     * The talker id is carried in the event's msgContent field.
     */
    void notifyChatRemoved(String talkerId) {
        UpdateSingleSessionCurmsgEvent event = new UpdateSingleSessionCurmsgEvent();
        event.msgContent = talkerId;
        EventPool.getInstance().publish(event);
    }

    /**
     * The list object is assigned to the event as is, so subscribers see the caller's list.
     */
    void notifySessionList(List<String> talkerIds) {
        UpdateMultiSessionEvent event = new UpdateMultiSessionEvent();
        event.sessionIds = talkerIds;
        EventPool.getInstance().publish(event);
    }
}
