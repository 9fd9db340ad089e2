/*
 * Posts the app's status-bar notifications (new messages, screenshots, friend events, send
 * failures, update and deep-link prompts, and an APK download's start, progress and finish) and
 * plays a rate-limited sound-and-vibrate alert. Every post method maps a string key to an integer
 * notification id through notificationTags, appending the key on first use, so posting again with
 * the same key replaces the earlier notification instead of adding another. Each kind builds its
 * key its own way, from the uid alone, the uid plus a suffix such as "_ss", or a fixed string such
 * as "_sf", and that choice decides what replaces what. The download methods share the
 * downloadNotification field and are meant to be called start, progress, then finish with the same
 * uid, so all three land on one id. Contact names and unread counts come from the account storages
 * reached through AppContext.
 */
package com.lemon.faceu.common.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;

import com.lemon.faceu.common.FaceuResources;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.FriendRegInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.ContactsReader;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.FileUtils;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotifyHelper {
    String TAG = "NotifyHelper";
    /**
     * Minimum gap in seconds for playAlert; the check uses a strict greater-than, so two alerts
     * are always at least 6 whole seconds apart.
     */
    int vibrateInterval = 5; // 振动间隔
    /**
     * Seconds value from CommonUtils.currentTimeSeconds at the last alert that actually played;
     * skipped calls leave it unchanged.
     */
    int lastVibrateTime = 0; // 上次振动时间

    private NotificationManager notificationManager = null;

    /**
     * Pool and sound id used by playAlert.
     */
    SoundPool soundPool = null;
    int soundId = 0;

    SoundPool hoiSoundPool = null;
    int hoiSoundId = 0;
    Vibrator vibrator = null;

    /**
     * The index of a key is its notification id. Entries are only ever appended, never removed, so
     * an id stays bound to its key for the lifetime of this instance, even after clearAll.
     */
    private List<String> notificationTags = new ArrayList<String>(); // 下标即 notification id

    /**
     * Holds the most recent download notification and is replaced at each download step.
     */
    Notification downloadNotification = new Notification();

    /**
     * Gets the notification and vibrator services and loads both alert sounds through the context
     * held by AppContext, which must already be available. SoundPool.load returns an id at once
     * and decodes in the background, so a playAlert right after construction may be silent.
     */
    public NotifyHelper() {
        notificationManager = (NotificationManager) AppContext.getInstance().getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);

        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 1);
        soundId = soundPool.load(AppContext.getInstance().getContext(), FaceuResources.SoundRes.notification, 1);

        hoiSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 1);
        hoiSoundId = hoiSoundPool.load(AppContext.getInstance().getContext(), FaceuResources.SoundRes.notification_hoi, 1);

        vibrator = (Vibrator) AppContext.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }


    /**
     * Lollipop and later use the gray notification drawable; earlier versions use the launcher
     * icon.
     */
    private int getSmallIcon() {
        int iconId = FaceuResources.DrawableIds.ic_launcher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconId = FaceuResources.DrawableIds.ic_notification_gray;
        }

        return iconId;
    }

    public void postUnReadNotification(String searchUid, int msgType, PendingIntent pendingIntent) {
        int tag = -1;
        // Reuses the id already bound to this uid, so a newer message replaces the older
        // notification for the same chat.
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchUid.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }

        boolean isOfficialUid = OfficialAccountHelper.isOfficialUid(searchUid);

        // The key is registered before the contact check, so a uid with no contact still holds an
        // id slot after the early return below.
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchUid);
        }

        ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(searchUid);

        // Official accounts need no contact record. For anyone else a missing contact drops the
        // notification, leaving only an error log.
        if (!isOfficialUid && contactsInfo == null) {
            Logger.e(TAG, "can't find contact who's uid is " + searchUid);
            return;
        }

        String title;
        if (isOfficialUid) {
            title = "FaceU客服";
        } else {
            title = contactsInfo.getDisplayName();
            // Type codes are 0 for text, 1 for image and 700 for video; any other code leaves the
            // title as the bare display name.
            if (msgType == 0) {
                title += " 文字消息";
            } else if (msgType == 1) {
                title += " 图片消息";
            } else if (msgType == 700) {
                title += " 视频消息";
            }
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon());
        mBuilder.setTicker(title);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);

        mBuilder.setContentTitle(title);
        mBuilder.setContentIntent(pendingIntent);

        // Stays 0 for official accounts, and that 0 is what the log line reports for them.
        int unReadCount = 0;
        String contentText = "";
        if (!isOfficialUid) {
            unReadCount = AppContext.getInstance().getAccount().getSessionStorage().getUnreadCount(searchUid);
            // For example, 3 unread image messages give "[3条] 图片消息".
            contentText = "[" + unReadCount + "条]";
            if (msgType == 0) {
                contentText += " " + "文字消息";
            } else if (msgType == 1) {
                contentText += " " + "图片消息";
            } else if (msgType == 700) {
                contentText += " " + "视频消息";
            }
        } else {
            contentText = "";
            // Overrides the title and ticker set above with a fixed customer-service prompt, so
            // the official account's display name never appears.
            mBuilder.setContentTitle("你有一条客服消息，请查收。");
            mBuilder.setTicker("你有一条客服消息，请查收。");
        }

        mBuilder.setContentText(contentText);

        // Posting under an id already shown replaces that notification in place.
        notificationManager.notify(tag, mBuilder.getNotification());

        Logger.i(TAG, "postUnReadNotification, uid:%s, showname:%s, unread:%d", searchUid, title, unReadCount);
    }


    /**
     * Uses the fixed key "update_effect", so only one update notice exists at a time and each new
     * one replaces the last.
     */
    public void postUpdateNotification(String content, PendingIntent pendingIntent) {
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if ("update_effect".equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }

        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add("update_effect");
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon())
            .setTicker(content)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle("Faceu")
            .setContentText(content)
            .setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());
    }


    public void postScreenShotNotification(String uid, PendingIntent pendingIntent) {
        // The "_ss" suffix gives screenshot notices their own id, separate from the same uid's
        // chat notification, so neither replaces the other.
        String searchTag = uid + "_ss";
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        // As in the unread path, the key is already registered before this check, but here no
        // official-account exception applies.
        ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(uid);

        if (contactsInfo == null) {
            Logger.e(TAG, "can't find contact who's uid is " + uid);
            return;
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon())
            .setTicker(contactsInfo.getDisplayName() + " 截屏！")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle(contactsInfo.getDisplayName())
            .setContentText("截屏").setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());

        Logger.i(TAG, "postScreenShotNotification, uid:%s, showname:%s ", uid, contactsInfo.getDisplayName());
    }


    public void postChatScreenShotNotification(String uid, PendingIntent pendingIntent) {
        // The "_css" suffix separates in-chat screenshots from the "_ss" screenshot notices for
        // the same uid.
        String searchTag = uid + "_css";
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(uid);

        if (contactsInfo == null) {
            Logger.e(TAG, "can't find contact who's uid is " + uid);
            return;
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon()).setTicker(contactsInfo.getDisplayName() + " 聊天中截屏！")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true).setContentTitle(contactsInfo.getDisplayName())
            .setContentText("聊天中截屏").setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());

        Logger.i(TAG, "postChatScreenShotNotification, uid:%s, showname:%s ", uid, contactsInfo.getDisplayName());
    }


    public void postMutualLikeNotification(String uid, PendingIntent pendingIntent) {
        // No contact lookup happens here; the uid string itself is shown as the title and in the
        // ticker.
        String searchTag = uid + "_stradd";
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon())
            .setTicker(uid + " 与你互相喜欢")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true).setContentTitle(uid)
            .setContentText("与你互相喜欢").setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());

    }


    public void postApplyNotification(String uid, PendingIntent pendingIntent) {
        // The "_apply" and "_allow" suffixes give a friend request and its acceptance for the same
        // uid separate ids, so both can be shown at once.
        String searchTag = uid + "_apply";
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        // As with the mutual-like notice, the uid is shown as given, with no contact lookup.
        mBuilder.setSmallIcon(getSmallIcon()).setTicker(uid + " 申请成为你的好友")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true).setContentTitle(uid)
            .setContentText("申请成为你的好友").setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());

        Logger.i(TAG, "postApplyNotification, nickname:%s ", uid);
    }


    public void postAllowNotification(String uid, PendingIntent pendingIntent) {
        String searchTag = uid + "_allow";
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon()).setTicker(uid + " 通过了你的好友请求")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true).setContentTitle(uid)
            .setContentText("通过了你的好友请求").setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());

        Logger.i(TAG, "postAllowNotification, nickname:%s ", uid);
    }


    public void postSendFailNotification(boolean isVideo, PendingIntent pendingIntent) {
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            // The key is fixed, so every send failure, video or image, shares one id and only the
            // latest is shown.
            if ("_sf".equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add("_sf");
        }

        String content;
        // For example, isVideo true gives "视频发送失败" and false gives "图片发送失败".
        content = isVideo ? "视频" : "图片";
        content += "发送失败";

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon()).setTicker(content)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true).setContentTitle("失败")
            .setContentText(content).setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());

        Logger.i(TAG, "postSendFailNotification");
    }

    public void postNewFriendNotification(int count, PendingIntent pendingIntent) {
        // The count is part of the key, so posts with different counts (say 2, then 3) get
        // separate ids and both stay visible, while repeating the same count replaces the earlier
        // one.
        String searchTag = count + "_add";
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        // The name comes from the first registered-friend record: the name stored for its phone
        // number in the device contacts if there is one, otherwise its FaceId. The list from
        // queryAll must be non-empty, since get(0) throws on an empty list.
        HashMap<String, String> mContactsMap = ContactsReader.loadPhoneContacts();
        List<FriendRegInfo> newFrdList = AppContext.getInstance().getAccount().getFriendRegStorage().queryAll();

        String name = "";
        if (mContactsMap.get(newFrdList.get(0).getPhone()) != null) {
            name = mContactsMap.get(newFrdList.get(0).getPhone());
        } else {
            name = newFrdList.get(0).getFaceId();
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon());

        // For example, count 3 gives name + "等3位好友加入", and count 1 or less gives name + "新加入".
        if (count > 1) {
            mBuilder.setTicker(name + "等" + count + "位好友加入");
        } else {
            mBuilder.setTicker(name + "新加入");
        }

        mBuilder.setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle(count + "位好友加入");
        if (count > 1) {
            mBuilder.setContentText(name + "等" + count + "位好友加入");
        } else {
            mBuilder.setContentText(name + "新加入");
        }

        mBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(tag, mBuilder.getNotification());

        Logger.i(TAG, "postNewFriendNotification, count:%d ", count);
    }


    public void postDownloadStartNotification(String uid, PendingIntent pendingIntent) {
        // Download keys are the bare uid, so the start, progress and finish calls for one uid all
        // map to the same id and replace each other in turn.
        String searchTag = uid;
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        downloadNotification = new Notification();

        // The start notice has no auto-cancel, timestamp or content intent, so tapping it does
        // nothing.
        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setContentTitle("开始下载");
        mBuilder.setSmallIcon(getSmallIcon());
        mBuilder.setTicker("开始下载");

        downloadNotification = mBuilder.getNotification();
        notificationManager.notify(tag, downloadNotification);
    }

    /**
     * Rebuilds the notification on every call with a determinate bar out of 100. For example,
     * progress 42 shows "FaceU: 42%" with the bar at 42/100, so callers should pass values from 0
     * to 100.
     */
    public void updateDownloadProgressNotification(String uid, int progress, PendingIntent pendingIntent) {
        if (downloadNotification != null) {
            String searchTag = uid;
            int tag = -1;
            for (int i = 0; i < notificationTags.size(); i++) {
                if (searchTag.equals(notificationTags.get(i))) {
                    tag = i;
                    break;
                }
            }
            if (tag == -1) {
                tag = notificationTags.size();
                notificationTags.add(searchTag);
            }

            Notification.Builder builder = new Notification.Builder(AppContext.getInstance().getContext());
            builder.setSmallIcon(getSmallIcon());
            builder.setContentTitle("FaceU: " + progress + "%");
            builder.setProgress(100, progress, false);

            downloadNotification = builder.getNotification();
            notificationManager.notify(tag, downloadNotification);
        }
    }

    /**
     * Posts the final state, then acts on the APK whose name is a hash of uid plus ".apk": on
     * success it opens that file through activity, and on failure it deletes it. The path is
     * rebuilt here, so it finds the download only if the download was saved under this same name
     * and directory.
     */
    public void postDownloadFinishNotification(Activity activity, boolean result, String uid, PendingIntent pendingIntent) {
        String searchTag = uid;
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if (searchTag.equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }
        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add(searchTag);
        }

        Notification.Builder builder = new Notification.Builder(AppContext.getInstance().getContext());
        builder.setSmallIcon(getSmallIcon());

        if (result) {
            builder.setTicker("下载完成");
            builder.setContentTitle("Faceu下载完成");
        } else {
            builder.setTicker("下载失败");
            builder.setContentTitle("Faceu下载失败");
            // Only a failed download gets a content intent; the success notice does nothing when
            // tapped.
            builder.setContentIntent(pendingIntent);
        }

        downloadNotification = builder.getNotification();
        notificationManager.notify(tag, downloadNotification);

        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        String fileName = FileUtil.hashFileName(uid) + ".apk";
        String fullFileName;
        // Uses the public Downloads directory when it exists, otherwise falls back to
        // PathConfig.downloadPath.
        if (directory.exists()) {
            fullFileName = directory.getAbsolutePath() + "/" + fileName;
        } else {
            fullFileName = PathConfig.downloadPath + "/" + fileName;
        }

        if (result) {
            // ACTION_VIEW with the APK MIME type hands the file to the system package installer,
            // and the activity is what starts it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(fullFileName)), "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } else {
            FileUtil.deleteFile(new File(fullFileName));
        }
    }


    /**
     * Uses the fixed key "deep_link", so a new deep-link notice always replaces the previous one.
     */
    public void postDeepLinkNotification(String content, PendingIntent pendingIntent) {
        int tag = -1;
        for (int i = 0; i < notificationTags.size(); i++) {
            if ("deep_link".equals(notificationTags.get(i))) {
                tag = i;
                break;
            }
        }

        if (tag == -1) {
            tag = notificationTags.size();
            notificationTags.add("deep_link");
        }

        Notification.Builder mBuilder = new Notification.Builder(AppContext.getInstance().getContext());
        mBuilder.setSmallIcon(getSmallIcon())
            .setTicker(content)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentTitle("Faceu")
            .setContentText(content)
            .setContentIntent(pendingIntent);

        notificationManager.notify(tag, mBuilder.getNotification());
    }

    /**
     * Plays the notification sound and a 300 ms vibration at most once per interval. With
     * lastVibrateTime at 100, a call at 105 is skipped because 5 is not greater than 5, while a
     * call at 106 plays and moves the mark to 106.
     */
    public void playAlert() {
        int curTime = CommonUtils.currentTimeSeconds();
        if (curTime - lastVibrateTime > vibrateInterval) {
            // Plays at full volume on both channels, priority 0, no loop, normal rate.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
            vibrator.vibrate(300);

            lastVibrateTime = curTime;
        }
    }


    /**
     * Static, so it fetches its own NotificationManager. cancelAll removes every notification this
     * app has posted, not only the keyed ones, and it leaves notificationTags untouched, so later
     * posts reuse the same ids.
     */
    public static void clearAll() {
        NotificationManager notificationManager = (NotificationManager) AppContext.getInstance().getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
