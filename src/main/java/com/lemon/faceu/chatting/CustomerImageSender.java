/*
 * Sends an image to the customer-service conversation. sendImageMessage runs on a TaskRunner
 * thread: it compresses the picked file into a temporary JPEG, then inserts an ImgMsgInfo row and
 * a MsgInfo row that points at it. updateImageMessageStatus then sets status 1, requests an upload
 * token, uploads the file and finally calls syncCustomerMessage with chat type 2. lastMessage is
 * shared across these steps, and every failure callback marks whatever it holds at that moment.
 * retryImageUpload enters the same flow at the status update for a row that already exists.
 */
package com.lemon.faceu.chatting;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.download.HttpSceneGetUploadToken;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 客服 Image 发送
 */

public class CustomerImageSender extends ChatMessageSender {

    private final static String TAG = CustomerImageSender.class.getSimpleName();

    /**
     * Returns at once, since all work happens on the named background thread. If compression
     * yields an empty path, nothing is stored and no message row appears.
     */
    void sendImageMessage(final String talkerId, final String localPath) {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                String picturePath = compressImage(localPath);
                if (TextUtils.isEmpty(picturePath)) {
                    return;
                }

                // The image URL and file URL start empty; saveImageExtInfo fills in the URL once
                // the token request returns it.
                ImgMsgInfo imgMsgInfo = new ImgMsgInfo();
                imgMsgInfo.setImageUrl("");
                imgMsgInfo.setOriginalPath(picturePath);
                imgMsgInfo.setFileUrl("");
                long extInfoId = AppContext.getInstance().getAccount()
                        .getImgMsgStorage().insert(imgMsgInfo);

                MsgInfo msgInfo = new MsgInfo();
                msgInfo.setSrvId(0);
                msgInfo.setTalkerId(talkerId);
                msgInfo.setMsgType(1);
                msgInfo.setCreateTime(CommonUtils.currentTimeSeconds());
                msgInfo.setStatus(0);
                msgInfo.setStatusTime(CommonUtils.currentTimeSeconds());
                msgInfo.setIsSend(0);
                msgInfo.setStartReadTime(0);
                msgInfo.setBurnTime(System.currentTimeMillis());

                // extInfoId is the id returned by the image insert. updateImageMessageStatus later
                // uses it to find the compressed file's path.
                msgInfo.setExtInfoId(extInfoId);
                msgInfo.setAnotherSrvId(0);
                msgInfo.setKeepShow(0);
                // 文件路径保存到 content 字段
                msgInfo.setContent(picturePath);

                long msgLocalId = AppContext.getInstance().getAccount().getMsgStorage()
                        .insert(msgInfo);

                // A negative id from either insert marks the message failed, and no upload is
                // attempted.
                if (extInfoId < 0 || msgLocalId < 0) {
                    markMessageFailed(msgInfo);
                } else {
                    // The local id from the insert is set on msgInfo before it becomes
                    // lastMessage, so later status writes target the right row.
                    msgInfo.setLocalId(msgLocalId);
                    lastMessage = msgInfo;
                    updateImageMessageStatus(msgLocalId);
                }
            }
        }, "upload customer IM Image Thread");
    }


    /**
     * Reloads the row by local id instead of using the caller's copy, so a retry works from stored
     * state. Only -1 is rejected here; any other id goes to the lookup, and a null result ends the
     * flow.
     */
    private void updateImageMessageStatus(long msgLocalId) {
        if (-1 == msgLocalId) {
            Logger.e(TAG, "invalid msgLocalId: " + msgLocalId);
            return;
        }

        final MsgInfo msgInfo = AppContext.getInstance().getAccount()
                .getMsgStorage().getMsgInfo(msgLocalId);
        if (msgInfo == null) {
            Logger.e(TAG, "msgInfo can't find, msgLocalId: " + msgLocalId);
            return;
        }

        // Status 1 is stored before the token request. lastMessage is replaced by the reloaded row
        // so the later failure callbacks mark this message.
        msgInfo.setStatus(1);
        lastMessage = msgInfo;

        boolean ret = AppContext.getInstance().getAccount().
                getMsgStorage().updateMsg(msgInfo.getLocalId(), msgInfo);
        Logger.i(TAG, "update msg status, msgLocalId: %d, msgStatus: %d, ret: %b",
                msgInfo.getLocalId(), msgInfo.getStatus(), ret);

        // Uses lastMessage, which was just set to msgInfo, so the ext id is the reloaded row's.
        ImgMsgInfo imgMsgInfo = AppContext.getInstance().getAccount().
                getImgMsgStorage().getImageInfo(lastMessage.getExtInfoId());
        if (imgMsgInfo == null) {
            Logger.e(TAG, "can't find image info, extInfoId: " + lastMessage.getExtInfoId());
            return;
        }

        uploadImage(imgMsgInfo.getOriginalPath(), imgMsgInfo);
    }


    /**
     * Retry get token and start upload image
     */
    public void retryImageUpload(long msgLocalId) {
        // Repeats the post-insert path: there is no recompression, a fresh token is requested and
        // the stored compressed path is uploaded again.
        updateImageMessageStatus(msgLocalId);
    }


    /**
     * Mutates the passed ImgMsgInfo and writes it back under its image id, so the remote URL is
     * stored.
     */
    private void saveImageExtInfo(ImgMsgInfo imgMsgInfo, String imgUrl) {
        imgMsgInfo.setImageUrl(imgUrl);
        AppContext.getInstance().getAccount()
                .getImgMsgStorage().update(imgMsgInfo.getImgId(), imgMsgInfo);
    }


    /**
     * Bundles the token reply with the local file so sendImageToServer receives everything in one
     * argument.
     */
    private static class ImageUploadInfo {
        private String localPath;
        private String fileName;
        private String url;
        private String qiniuToken;
    }

    /**
     * An empty path logs and returns without marking the message failed, so the row stays at
     * status 1.
     */
    private void uploadImage(final String localPath, final ImgMsgInfo imgMsgInfo) {
        if (TextUtils.isEmpty(localPath)) {
            Logger.d(TAG, "get pic path is null!");
            return;
        }

        // Requests a token under the scope "customerpic". On success the callback supplies a file
        // name, the token and the remote image path.
        HttpSceneGetUploadToken httpSceneGetUploadToken = new HttpSceneGetUploadToken("customerpic",
                new HttpSceneGetUploadToken.UploadTokenListener() {
                    @Override
                    public void onResult(boolean ret, String fileName, String qiniuToken, String imgPath) {
                        if (ret) {
                            Logger.d(TAG, "filename = %s\nurl = %s\n", fileName, imgPath);
                            ImageUploadInfo info = new ImageUploadInfo();
                            info.localPath = localPath;
                            info.fileName = fileName;
                            info.url = imgPath;
                            info.qiniuToken = qiniuToken;

                            // The URL is saved before the upload starts, so the image row holds
                            // the remote path even if the upload later fails.
                            saveImageExtInfo(imgMsgInfo, imgPath);
                            sendImageToServer(info);

                        } else {
                            Logger.w(TAG, "failed to get token");
                            markMessageFailed(lastMessage);
                        }
                    }
                });
        httpSceneGetUploadToken.start();
    }


    /**
     * On success the file name, not the local path, goes to syncCustomerMessage with chat type 2.
     * The server-time callback then marks the message sent, and the temporary JPEG is deleted.
     */
    private void sendImageToServer(final ImageUploadInfo imgInfo) {
        UploadManager.getInstance().upload(0, imgInfo.localPath,
                imgInfo.fileName, imgInfo.qiniuToken, null, new UploadListener() {
                    @Override
                    public void onUploadSuccess(String key) {
                        syncCustomerMessage(2, imgInfo.fileName);
                        FileUtil.deleteByPath(imgInfo.localPath);
                        Logger.d(TAG, "upload customer chat image info success to QiNiu " + key);
                    }

                    @Override
                    public void onUploadProgress(String key) {
                        markMessageFailed(lastMessage);
                        Logger.w(TAG, "upload customer chat image info failure because TokenOverdue " + key);
                    }

                    @Override
                    public void onUploadFailure(String key) {
                        // The temporary file is deleted only on success, so a retry can upload the
                        // same stored path again.
                        markMessageFailed(lastMessage);
                        Logger.w(TAG, "upload customer chat image info failure because unknow errer " + key);
                    }
                }, null);
    }


    /**
     * Writes the bitmap as a quality-100 JPEG into PathConfig.tmpPath, named with the current
     * millisecond time plus ".fdata". mkdir creates only the last directory level. Any exception,
     * including one from a null bitmap, returns null.
     */
    private static File saveBitmapToFile(Bitmap bitmap) {
        File file;
        try {
            File dir = new File(PathConfig.tmpPath);
            if (!dir.exists())
                dir.mkdir();
            file = new File(PathConfig.tmpPath + "/" + System.currentTimeMillis() + ".fdata");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Returns "" for empty input or when saving fails, which sendImageMessage treats as a stop.
     * Otherwise it loads the image with maxSize 1080, saves it, runs resizeAndCompressFile on that
     * file in place and returns the file's absolute path.
     */
    public static String compressImage(String imgPath) {
        String picPath = "";

        if (TextUtils.isEmpty(imgPath)) {
            return picPath;
        }

        int maxSize = 1080;

        Bitmap bitmap = BitmapUtil.loadScaledBitmap(imgPath, maxSize, true);
        File file = saveBitmapToFile(bitmap);
        if (file != null) {
            BitmapUtil.resizeAndCompressFile(file);
            picPath = file.getAbsolutePath();
        }
        return picPath;
    }
}
