/*
 * Sends one picture to one or more recipients as a chain of steps: create the local message (a
 * temporary mass group when there are several recipients), write the bitmap to a temp file, mark
 * it sending, fetch an upload token, upload, then hand the file reference to batch senders. Each
 * step ends with handleAction, 0 to advance or 1 to fail, which picks the next state and runs it
 * through execute on the current thread. Token, upload and batch callbacks store their results in
 * shared fields before calling handleAction. start enters at creation and resend at marking, and
 * the two final states report to the FinishListener.
 */
package com.lemon.faceu.common.download;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.events.UpdateMultiSessionEvent;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.storage.ChatGroupInfo;
import com.lemon.faceu.common.storage.ChatGroupMember;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.messaging.BatchSender;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.util.AssistProviderQuery;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
* 单张图片发送：创建消息、保存图片、获取上传token、上传、提交，由状态机依次推进
* */

public class SinglePicSendProcessor {

    /**
     * Recipients of the current run. The batch-send callback compares the number of collected
     * result messages against this size to detect completion, and resend rebuilds the list from
     * the stored talker.
     */
    ArrayList<String> targetUids;
    String fileName;
    Bitmap mBitmap;
    /**
     * Set once a file holding the picture exists; markSending fails the run while it is still
     * false.
     */
    boolean imageSaved;
    /**
     * Copied into every created message and divided by 1000 with integer division before batch
     * sending; a negative value fails the run in checkTargets.
     */
    long burnTime;
    /**
     * Server reference of the uploaded file, set on upload success or copied from the stored image
     * URL when markSending skips the upload.
     */
    String fileKey;
    /**
     * Hex string of the random payload bytes embedded in the image, or empty when the image is
     * saved without a payload; it is sent along with the file reference.
     */
    String imageHash;
    /**
     * Filled by the token callback together with fileName and uploadDomain, and consumed by
     * uploadFile.
     */
    String qiniuToken;
    String uploadDomain;
    /**
     * Reset to 0 on each successful token fetch, then passed to the upload manager.
     */
    int uploadIndex;
    /**
     * Temp image path. It is deleted after success but kept on failure, and it is stored on the
     * image row, which lets resend reuse the file.
     */
    String filePath;
    /**
     * Current message: the single-recipient message or the mass-group placeholder, replaced by the
     * message the batch sender reports with its result.
     */
    MsgInfo msgInfo;
    StateMachine stateMachine;

    FinishListener finishListener;

    /**
     * Upload listener. On success it records the file key on the image row, so a later resend can
     * skip the upload, and then advances to commit.
     */
    UploadListener uploadCallback = new UploadListener() {
        @Override
        public void onUploadSuccess(String fileKey) {
            SinglePicSendProcessor.this.fileKey = fileKey;
            updateImageInfo(fileKey, uploadDomain);
            handleAction(0);
        }

        @Override
        public void onUploadProgress(String errMsg) {
            onUploadFailure(errMsg);
        }

        @Override
        public void onUploadFailure(String errMsg) {
            handleAction(1);
        }

        // Writes the file key as the image URL and the upload domain as the file URL; markSending
        // later checks that URL to decide whether to skip uploading. A missing message or image
        // row is only logged, and the caller still advances.
        void updateImageInfo(String fileKey, String uploadDomain) {
            if (null == msgInfo) {
                Logger.e("SinglePicSendProcessor", "update Image msg info, bug msginfo null?");
                return;
            }

            ImgMsgInfo imgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msgInfo.getExtInfoId());
            if (null == imgInfo) {
                Logger.e("SinglePicSendProcessor", "can't find image info, extInfoId: " + msgInfo.getExtInfoId());
                return;
            }

            imgInfo.setImageUrl(fileKey);
            imgInfo.setFileUrl(uploadDomain);
            AppContext.getInstance().getAccount().getImgMsgStorage().updateImageUrl(imgInfo.getImgId(), fileKey, uploadDomain);
        }
    };

    /**
     * On success stores the server-given file name, token and upload domain for uploadFile and
     * advances to state 4; a failure moves to the failed state.
     */
    HttpSceneGetUploadToken.UploadTokenListener tokenCallback = new HttpSceneGetUploadToken.UploadTokenListener() {
        @Override
        public void onResult(boolean bSucc, String fileName, String qiniutoken, String uploadDomain) {
            if (bSucc) {
                uploadIndex = 0;
                SinglePicSendProcessor.this.fileName = fileName;
                SinglePicSendProcessor.this.qiniuToken = qiniutoken;
                SinglePicSendProcessor.this.uploadDomain = uploadDomain;
                Logger.i("SinglePicSendProcessor", "getqiniutoken succ");
                handleAction(0);
            } else {
                Logger.e("SinglePicSendProcessor", "getqiniutoekn failed");
                handleAction(1);
            }
        }
    };

    /**
     * Gathers results from the one or two batches started by commitUploadInfo. batchFailed is
     * preset when only one batch was sent, so that batch's failure ends the run at once. With two
     * batches, the first failure only records its list and leaves the decision to the other batch.
     */
    BatchSender.BatchSendListener sendCallback = new BatchSender.BatchSendListener() {
        @Override
        public void onSendResult(boolean bSucc, MsgInfo msgInfo, List<MsgInfo> errList) {
            if (bSucc) {
                SinglePicSendProcessor.this.msgInfo = msgInfo;
                sentMessages.addAll(errList);
                // Completion test. For example, three recipients split two and one return lists of
                // 2 and 1, which reach 3, and the run advances to success. A partial total only
                // logs and waits for the other batch.
                if (sentMessages.size() == targetUids.size()) {
                    SinglePicSendProcessor.this.msgInfo.setStatus(2);
                    handleAction(0);
                } else {
                    Logger.d("SinglePicSendProcessor", "have one batch send success!");
                }
            } else {
                if (batchFailed) {
                    SinglePicSendProcessor.this.msgInfo = msgInfo;
                    SinglePicSendProcessor.this.msgInfo.setStatus(3);
                    handleAction(1);
                } else {
                    Logger.d("SinglePicSendProcessor", "have one batch send failed!");
                    // A non-empty list means the other batch already succeeded, so this failure
                    // settles the run; otherwise the flag is set and the other batch's report
                    // decides.
                    boolean otherReported = !sentMessages.isEmpty();
                    sentMessages.addAll(errList);
                    batchFailed = true;
                    if (otherReported) {
                        SinglePicSendProcessor.this.msgInfo = msgInfo;
                        SinglePicSendProcessor.this.msgInfo.setStatus(3);
                        handleAction(1);
                    }
                }
            }
        }
    };

    /**
     * Set up front by commitUploadInfo when only one batch is sent, and otherwise by the first
     * failed batch; start and resend reset it.
     */
    boolean batchFailed;
    /**
     * Result messages from the batch senders. finishSucceeded updates the existing message when
     * this holds one entry, and inserts one message per entry otherwise.
     */
    List<MsgInfo> sentMessages;

    public SinglePicSendProcessor() {
        // 状态：0 创建消息 1 保存图片 2 标记发送中 3 获取token 4 上传 5 提交 6 成功 7 失败
        stateMachine = new StateMachine();
        // Each rule maps a current state and an action to the next state, as handleAction uses
        // them. Action 0 advances along 0 to 6, action 1 sends any working state to 7, and action
        // 2 lets state 2 jump to commit (5) when the image is already uploaded. States 6 and 7
        // have no rules, so callbacks arriving after the end are dropped.
        stateMachine.addRule(0, 0, 1);
        stateMachine.addRule(1, 0, 2);
        stateMachine.addRule(2, 0, 3);
        stateMachine.addRule(2, 2, 5);
        stateMachine.addRule(3, 0, 4);
        stateMachine.addRule(4, 0, 5);
        stateMachine.addRule(5, 0, 6);

        stateMachine.addRule(0, 1, 7);
        stateMachine.addRule(1, 1, 7);
        stateMachine.addRule(2, 1, 7);
        stateMachine.addRule(3, 1, 7);
        stateMachine.addRule(4, 1, 7);
        stateMachine.addRule(5, 1, 7);
    }

    /**
     * Sets the state directly, without checking rules, and runs it; start uses this to enter at 0
     * and resend to enter at 2.
     */
    void dispatch(int action) {
        stateMachine.setState(action);
        execute();
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Resets the batch bookkeeping, then enters state 0. Passing imageSaved as true makes
     * saveImage write nothing and move the chain on.
     */
    public void start(long burnTime, boolean imageSaved, Bitmap bitmap, final ArrayList<String> targetUids) {
        this.burnTime = burnTime;
        this.imageSaved = imageSaved;
        this.mBitmap = bitmap;
        this.targetUids = targetUids;
        sentMessages = new ArrayList<>();
        batchFailed = false;
        dispatch(0);
    }

    /**
     * Rebuilds a run from a stored message and enters at state 2, skipping creation and saving.
     * Account type 0 targets the talker itself, type 1 the members of the stored mass group, and
     * -1 stops with a log. Early returns reach neither finish method, so the listener is not
     * called.
     */
    public void resend(MsgInfo msgInfo) {
        if (null == msgInfo) {
            Logger.e("SinglePicSendProcessor", "resend msg, but msginfo is empty!");
            return;
        }
        batchFailed = false;
        sentMessages = new ArrayList<>();
        imageSaved = false;
        burnTime = msgInfo.getBurnTime();
        this.msgInfo = msgInfo;

        int accountType = CommonUtils.getAccountType(this.msgInfo.getTalkerId());
        if (-1 == accountType) {
            Logger.e("SinglePicSendProcessor", "resend msg, but talkerid invalid, talkerid:%s", this.msgInfo.getTalkerId());
            return;
        }

        if (0 == accountType) {
            targetUids = new ArrayList<>();
            targetUids.add(msgInfo.getTalkerId());
        }
        if (1 == accountType) {
            targetUids = new ArrayList<>();
            List<ChatGroupMember> list = AppContext.getInstance().getAccount().getMassMemberStorage().getMembers(this.msgInfo.getTalkerId());
            for (int i = 0; i < list.size(); ++i) {
                targetUids.add(list.get(i).getTalkerId());
            }
        }
        ImgMsgInfo imgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msgInfo.getExtInfoId());
        if (null == imgInfo) {
            Logger.e("SinglePicSendProcessor", "can't find imginfo for extInfoId: " + msgInfo.getExtInfoId());
            return;
        }
        // The stored cipher string becomes the payload hash sent with the file reference, as on a
        // first send.
        imageHash = imgInfo.getCipherStr();
        filePath = imgInfo.getImagePath();
        // The image counts as saved only when a stored path exists; otherwise markSending fails
        // the run.
        if (!StringUtils.isEmpty(filePath)) {
            imageSaved = true;
        }
        dispatch(2);
    }

    /**
     * Runs the step for the current state. Each step ends by calling handleAction, directly or
     * from a task or callback, which keeps the chain moving.
     */
    void execute() {
        Logger.i("SinglePicSendProcessor", "execute state:%d", stateMachine.getState());
        switch (stateMachine.getState()) {
            case 0:
                checkTargets();
                break;
            case 1:
                saveImage();
                break;
            case 2:
                markSending();
                break;
            case 3:
                fetchUploadToken();
                break;
            case 4:
                uploadFile();
                break;
            case 5:
                commitUploadInfo();
                break;
            case 6:
                finishSucceeded();
                break;
            case 7:
                finishFailed();
                break;
        }
    }

    /**
     * Advances only when a rule exists for the current state and this action. For example, action
     * 0 in state 3 moves to 4 and uploads, while action 2 in state 4 is logged and ignored. The
     * next step runs nested inside this call.
     */
    void handleAction(int action) {
        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e("SinglePicSendProcessor", "no rule for state-action %d-%d", stateMachine.getState(), action);
            return;
        }

        Logger.i("SinglePicSendProcessor", "state-action %d-%d", stateMachine.getState(), action);
        stateMachine.doAction(action);
        execute();
    }

    /**
     * Rejects an empty recipient list or a negative burn time before any storage work, then builds
     * the messages on a background task.
     */
    void checkTargets() {
        if (null == targetUids || 0 == targetUids.size()) {
            handleAction(1);
            return;
        }

        if (burnTime < 0) {
            handleAction(1);
            return;
        }

        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                createMessages();
            }
        }, "create_msg_forsend");
    }

    /**
     * Creates the records the later steps update. A placeholder image row is inserted first, and
     * its id becomes the message's extInfoId, which saveImage, markSending and resend use to find
     * the image. One recipient gets a message in their own session; several get a new mass group
     * whose id is the message talker.
     */
    void createMessages() {
        if (null == targetUids || 0 == targetUids.size()) {
            Logger.e("SinglePicSendProcessor", "create chatmsg, but no uids");
            handleAction(1);
            return;
        }

        for (int i = 0; i < targetUids.size(); ++i) {
            AppContext.getInstance().getAccount().getMsgStorage().prepareTalker(targetUids.get(i));
        }
        ImgMsgInfo imgInfo = new ImgMsgInfo();
        imgInfo.setImageUrl("");
        imgInfo.setImagePath("");
        long imgLocalId = AppContext.getInstance().getAccount().getImgMsgStorage().insert(imgInfo);
        Logger.i("SinglePicSendProcessor", "create chatmsg, new image local id: " + imgLocalId);

        // -1 from insert marks a failed write, here and for the message inserts below.
        if (-1L == imgLocalId) {
            Logger.e("SinglePicSendProcessor", "create chatmsg, but img local id is -1");
            handleAction(1);
            return;
        }

        if (targetUids.size() == 1) {
            String uid = targetUids.get(0);
            // An existing session is reused, and one is created only when none exists; failing to
            // create it fails the run.
            if (!AppContext.getInstance().getAccount().getSessionStorage().exists(uid) && !AppContext.getInstance().getAccount().getSessionStorage().createSession(uid, 0, false)) {
                Logger.e("SinglePicSendProcessor", "createChatMsgSync, but create session fail, uid: %s", uid);
                handleAction(1);
                return;
            }

            MsgInfo newMsg = new MsgInfo();
            newMsg.setSrvId(0L);
            newMsg.setTalkerId(uid);
            newMsg.setMsgType(1);
            newMsg.setCreateTime(CommonUtils.currentTimeSeconds());
            // Status 0 is the initial value. markSending later writes 1, and the finish steps
            // write 2 on success or 3 on failure.
            newMsg.setStatus(0);
            newMsg.setStatusTime(CommonUtils.currentTimeSeconds());
            newMsg.setStartReadTime(0);
            newMsg.setAnotherSrvId(0L);
            newMsg.setBurnTime(burnTime);
            newMsg.setExtInfoId(imgLocalId);
            newMsg.setRefLocalId(0L);
            newMsg.setIsSend(0);

            long msgId = AppContext.getInstance().getAccount().getMsgStorage().insert(newMsg);
            Logger.i("SinglePicSendProcessor", "create chatmsg, new msg local id: " + msgId);

            if (-1L == msgId) {
                Logger.e("SinglePicSendProcessor", "create chatmsg, but msg id is -1");
                handleAction(1);
                return;
            }
            newMsg.setLocalId(msgId);
            this.msgInfo = newMsg;

            AppContext.getInstance().getAccount().getSessionStorage().updateLastMsg(uid, msgId, newMsg.getCreateTime());
            AppContext.getInstance().getAccount().getSessionStorage().updateTime(uid, newMsg.getCreateTime());
            ChatMsgHelper.updateSessionLocalId(uid);
            List<String> sessionIds = new ArrayList<>();
            sessionIds.add(uid);
            notifyMessagesCreated(sessionIds);
            handleAction(0);
            return;
        }

        // The mass id is freshly generated, so its session is created below without an exists
        // check, with type 1 where single recipients use type 0.
        String massId = AppContext.getInstance().getAccount().getMassInfoStorage().generateMassId();
        // 创建群 相关信息
        String groupName = "";
        // Joins contact nicknames with a comma and two spaces; for example, nicknames A, B and C
        // give "A,  B,  C".
        for (int i = 0; i < targetUids.size(); i++) {
            groupName += AppContext.getInstance().getAccount().getContactStorage().getContact(targetUids.get(i)).getNickname();
            if (i != targetUids.size() - 1) {
                groupName += ",  ";
            }
        }
        ChatGroupInfo group = new ChatGroupInfo();
        group.setMassId(massId);
        group.setMassName(groupName);
        AppContext.getInstance().getAccount().getMassInfoStorage().insert(group);

        // One member object is reused, with its talker id changed before each insert.
        ChatGroupMember acc = new ChatGroupMember();
        acc.setMassId(massId);
        for (int i = 0; i < targetUids.size(); i++) {
            acc.setTalkerId(targetUids.get(i));
            AppContext.getInstance().getAccount().getMassMemberStorage().insert(acc);
        }

        if (!AppContext.getInstance().getAccount().getSessionStorage().createSession(massId, 1, false)) {
            Logger.e("SinglePicSendProcessor", "createChatMsgSync create session fail, massId: %s", massId);
            handleAction(1);
            return;
        }

        MsgInfo newMsg = new MsgInfo();
        newMsg.setSrvId(0L);
        newMsg.setTalkerId(massId);
        newMsg.setMsgType(1);
        newMsg.setCreateTime(CommonUtils.currentTimeSeconds());
        newMsg.setStatus(0);
        newMsg.setStatusTime(CommonUtils.currentTimeSeconds());
        newMsg.setStartReadTime(0);
        newMsg.setAnotherSrvId(0L);
        newMsg.setBurnTime(burnTime);
        newMsg.setExtInfoId(imgLocalId);
        newMsg.setRefLocalId(0L);

        long msgId = AppContext.getInstance().getAccount().getMsgStorage().insert(newMsg);
        Logger.i("SinglePicSendProcessor", "create chatmsg, new msg local id: " + msgId);

        if (-1L == msgId) {
            Logger.e("SinglePicSendProcessor", "create chatmsg, but msg id is -1");
            handleAction(1);
            return;
        }
        newMsg.setLocalId(msgId);
        AppContext.getInstance().getAccount().getSessionStorage().updateLastMsg(group.getMassId(), msgId, newMsg.getCreateTime());
        AppContext.getInstance().getAccount().getSessionStorage().updateTime(group.getMassId(), newMsg.getCreateTime());

        this.msgInfo = newMsg;
        List<String> sessionIds = new ArrayList<>();
        sessionIds.add(group.getMassId());
        notifyMessagesCreated(sessionIds);
        handleAction(0);
    }

    /**
     * Runs on a background task and picks a new unique file under the temp path. When the "donnot
     * encode" preference reads "true", the JPEG is written without a payload and the hash is
     * empty. Otherwise 64 random bytes are embedded, and their hex string becomes the hash. The
     * image row gets the path and hash, and the chain advances only if imageSaved ends up true.
     */
    void saveImage() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                filePath = FileUtil.createUniquePngFile(PathConfig.tmpPath).getAbsolutePath();
                if (!imageSaved) {
                    if (new String("true").equals(
                            AssistProviderQuery.queryValueByKey(AppContext.getInstance().getContext(), "pref_picture_donnot_encode"))) {
                        if (BitmapUtil.saveAsJpeg(mBitmap, new File(filePath))) {
                            imageSaved = true;
                            MsgInfo msg = msgInfo;
                            ImgMsgInfo imgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msg.getExtInfoId());
                            imgInfo.setImagePath(filePath);
                            imageHash = "";
                            imgInfo.setCipherStr(imageHash);
                            AppContext.getInstance().getAccount().getImgMsgStorage().update(msg.getExtInfoId(), imgInfo);
                        }
                    } else {
                        byte[] keys = StringUtils.randomBytes(64);
                        if (BitmapUtil.saveJpegWithPayload(mBitmap, new File(filePath), keys)) {
                            MsgInfo msg = msgInfo;
                            ImgMsgInfo imgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msg.getExtInfoId());
                            if (null != imgInfo) {
                                imageSaved = true;
                                imgInfo.setImagePath(filePath);
                                imageHash = StringUtils.toHex(keys);
                                imgInfo.setCipherStr(imageHash);
                                AppContext.getInstance().getAccount().getImgMsgStorage().update(msg.getExtInfoId(), imgInfo);
                            }
                        }
                    }
                }

                if (imageSaved) {
                    handleAction(0);
                } else {
                    handleAction(1);
                }
            }
        }, "save_image");
    }

    /**
     * Writes status 1 and its time through a MsgInfo carrying only those fields, then publishes a
     * status event. If the image row already has a URL from an earlier upload, action 2 jumps to
     * commit with that key and domain; otherwise action 0 fetches a token.
     */
    void markSending() {
        if (null == msgInfo) {
            Logger.e("SinglePicSendProcessor", "markStatusSending, msgInfo null");
            handleAction(1);
            return;
        }

        if (!imageSaved) {
            Logger.e("SinglePicSendProcessor", "markStatusSending, bImageSave = false");
            handleAction(1);
            return;
        }

        MsgInfo newMsg = new MsgInfo();
        newMsg.setStatus(1);
        newMsg.setStatusTime(CommonUtils.currentTimeSeconds());
        AppContext.getInstance().getAccount().getMsgStorage().updateMsg(msgInfo.getLocalId(), newMsg);
        notifyMessageUpdated(msgInfo.getTalkerId());

        ImgMsgInfo imgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msgInfo.getExtInfoId());
        if (null != imgInfo && !StringUtils.isEmpty(imgInfo.getImageUrl())) {
            fileKey = imgInfo.getImageUrl();
            uploadDomain = imgInfo.getFileUrl();
            handleAction(2);
            return;
        }

        handleAction(0);
    }

    void fetchUploadToken() {
        Logger.i("SinglePicSendProcessor", "getqiniutoken start");
        HttpSceneGetUploadToken task = new HttpSceneGetUploadToken("0", tokenCallback);
        task.start();
    }

    /**
     * Uploads the temp file under the server-given name with the current token; uploadCallback
     * continues the chain.
     */
    void uploadFile() {
        Logger.i("SinglePicSendProcessor", "uploadfile, filepath:%s, qiniutoken:%s, filename:%s", filePath, qiniuToken, fileName);
        UploadManager.getInstance().upload(uploadIndex, filePath, fileName, qiniuToken, null, uploadCallback, null);
    }

    /**
     * Splits recipients in two. The own account and contacts whose chat version is 0 go to sender
     * 0 with the file key; the rest go to sender 4 with the upload domain. Burn time goes in as
     * burnTime / 1000 cast to int, so 5000 becomes 5 and 1500 becomes 1.
     */
    void commitUploadInfo() {
        if (null == msgInfo) {
            handleAction(1);
            return;
        }

        Logger.i("SinglePicSendProcessor", "commituploadinfo, talkerid:%s, filekey:%s, burntime:%d",
                msgInfo.getTalkerId(), fileKey, burnTime);
            List<String> oneTargetUids = new ArrayList<>();
            List<String> others = new ArrayList<>();
            for (String uid : targetUids) {
                if (uid.equals(AppContext.getInstance().getAccount().getUid())) {
                    oneTargetUids.add(uid);
                } else if (AppContext.getInstance().getAccount().getContactStorage().getContact(uid).getChatVersion() == 0) {
                    oneTargetUids.add(uid);
                } else {
                    others.add(uid);
                }
            }

            // With only one group non-empty, batchFailed is set first, so the lone batch's failure
            // ends the run without waiting.
            if (oneTargetUids.size() == 0 || others.size() == 0) {
                batchFailed = true;
            }
            if (oneTargetUids.size() > 0) {
                BatchSender sender = BatchSenderFactory.getDispatcher(0);
                sender.send(fileKey, imageHash, msgInfo, oneTargetUids, (int)(burnTime/1000), sendCallback);
            }
            if (others.size() > 0) {
                BatchSender sender = BatchSenderFactory.getDispatcher(4);
                sender.send(uploadDomain, imageHash, msgInfo, others, (int)(burnTime/1000), sendCallback);
            }
    }

    /**
     * With a single result, the existing local message takes that result's status: 3 or 10 is
     * copied as a failure, and 2 is copied with its status time as success. Events are published
     * only when that write succeeds.
     */
    void finishSucceeded() {
        Logger.i("SinglePicSendProcessor", "finishsucced");
        if (null != sentMessages) {
            boolean bRet = false;
            if (1 == sentMessages.size()) {
                MsgInfo msg = sentMessages.get(0);

                MsgInfo newMsg = new MsgInfo();
                newMsg.setLocalId(msg.getLocalId());
                newMsg.setRefLocalId(msg.getRefLocalId());
                if (msg.getStatus() == 3 || msg.getStatus() == 10) {
                    newMsg.setStatus(msg.getStatus());
                    bRet = AppContext.getInstance().getAccount().getMsgStorage().updateMsg(msg.getLocalId(), newMsg);
                    Logger.i("SinglePicSendProcessor", "talkerid:%s, sendfail, status: %d", msg.getTalkerId(), msg.getStatus());
                }
                else if (msg.getStatus() == 2) { // 发送成功
                    newMsg.setStatusTime(msg.getStatusTime());
                    newMsg.setStatus(2);
                    bRet = AppContext.getInstance().getAccount().getMsgStorage().updateMsg(msg.getLocalId(), newMsg);
                    Logger.i("SinglePicSendProcessor", "talkerid:%s, statustime:%d, sendsucc",
                            msg.getTalkerId(), msg.getStatusTime());
                }

                if (bRet) {
                    notifyMessageUpdated(msg.getTalkerId());
                    if (ChatMsgHelper.updateSessionLocalId(msg.getTalkerId())) {
                        notifyMessageFailed(msg.getTalkerId());
                    }
                }
            }
            else {
                // Several results: each is inserted as a new message in its recipient's session,
                // creating the session if needed and skipping entries whose session or insert
                // fails; afterwards the temporary mass group, its members, its session and its
                // placeholder message are removed.
                int successMsg = 0;
                for (int i = 0; i < sentMessages.size(); ++i) {
                    MsgInfo msg = sentMessages.get(i);

                    if (!AppContext.getInstance().getAccount().getSessionStorage().exists(msg.getTalkerId())
                            && !AppContext.getInstance().getAccount().getSessionStorage().createSession(msg.getTalkerId(), 0, false)) {
                        Logger.e("SinglePicSendProcessor", "finishSucceed, but create session fail, uid: %s", msg.getTalkerId());
                        continue;
                    }
                    long msgId = AppContext.getInstance().getAccount().getMsgStorage().insert(msg);
                    if (-1L == msgId) {
                        Logger.e("SinglePicSendProcessor", "create chatmsg, but msg id is -1");
                        continue;
                    }
                    msg.setLocalId(msgId);
                    if (msg.getStatus() == 2) {
                        ++successMsg;
                    }
                    AppContext.getInstance().getAccount().getSessionStorage().updateLastMsg(msg.getTalkerId(), msgId, msg.getStatusTime());
                    AppContext.getInstance().getAccount().getSessionStorage().updateTime(msg.getTalkerId(), msg.getStatusTime());
                    ChatMsgHelper.updateSessionLocalId(msg.getTalkerId());
                }
                notifyMessagesCreated(targetUids);
                // 清除记录
                AppContext.getInstance().getAccount().getMassMemberStorage().delete(msgInfo.getTalkerId());
                AppContext.getInstance().getAccount().getMassInfoStorage().delete(msgInfo.getTalkerId());
                AppContext.getInstance().getAccount().getSessionStorage().deleteSession(msgInfo.getTalkerId());
                AppContext.getInstance().getAccount().getMsgStorage().deleteMsg(msgInfo.getLocalId());
            }
        }
        // The temp file is removed only here; finishFailed leaves it, so resend can reuse the
        // stored path.
        if (!StringUtils.isEmpty(filePath)) {
            FileUtil.deleteFile(new File(filePath));
        }
        if (null != finishListener) {
            finishListener.onFinish();
        }
    }

    /**
     * Marks the message as status 3 in memory and in storage, and prepares the talker and
     * publishes events only when the stored update succeeds. A send-failure notification that
     * opens HomeActivity with page_index 0 is posted in every case, and then the listener is told.
     */
    void finishFailed() {
        Logger.i("SinglePicSendProcessor", "finishfailed");
        if (null != msgInfo) {
            msgInfo.setStatus(3);
            if (AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), 3)) {
                AppContext.getInstance().getAccount().getMsgStorage().prepareTalker(msgInfo.getTalkerId());
                notifyMessageUpdated(msgInfo.getTalkerId());
                if (ChatMsgHelper.updateSessionLocalId(msgInfo.getTalkerId())) {
                    notifyMessageFailed(msgInfo.getTalkerId());
                }
            }
        }

        Intent intent = new Intent(AppContext.getInstance().getContext(), PathConfig.HomeActivity.class);
        intent.putExtra("page_index", 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getInstance().getContext(), 0, intent, 0);
        AppContext.getInstance().getNotifyManager().postSendFailNotification(false, pendingIntent);
        if (null != finishListener) {
            finishListener.onFinish();
        }
    }

    /**
     * These helpers publish events on the shared EventPool: a status change for one session, a
     * current-message change, and a list of sessions with new messages.
     */
    void notifyMessageUpdated(String sessionId) {
        UpdateSingleSessionStatusEvent event = new UpdateSingleSessionStatusEvent();
        event.sessionId = sessionId;
        EventPool.getInstance().publish(event);
    }

    void notifyMessageFailed(String sessionId) {
        UpdateSingleSessionCurmsgEvent event = new UpdateSingleSessionCurmsgEvent();
        event.msgContent = sessionId;
        EventPool.getInstance().publish(event);
    }

    void notifyMessagesCreated(List<String> sessionIds) {
        UpdateMultiSessionEvent event = new UpdateMultiSessionEvent();
        event.sessionIds = sessionIds;
        EventPool.getInstance().publish(event);
    }

    /**
     * Called at the end of finishSucceeded and finishFailed.
     */
    public interface FinishListener {
        void onFinish();
    }
}
