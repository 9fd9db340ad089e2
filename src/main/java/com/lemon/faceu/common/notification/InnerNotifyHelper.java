/*
 * Queues short in-app notices, hands each one to registered callbacks, and routes incoming events
 * either to that queue or to a system notification. addNotify pushes onto a stack, so the newest
 * notice is shown first. tryStartShow pops one item once the current item's length has passed,
 * then offers it to the callbacks on the main thread. If any callback shows it, the show time is
 * recorded and a countdown timer starts whose tick calls tryStartShow again; otherwise the item
 * goes back on the stack. showNotifyWithUrl builds a titled notice when the app is in the
 * foreground, otherwise a PendingIntent for the notify manager, and then plays an alert.
 */
package com.lemon.faceu.common.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class InnerNotifyHelper {

    /**
     * The item counts as shown if any single callback returns true; only when every callback
     * returns false is it pushed back onto the stack.
     */
    public interface InnerNotifyCallBack {
        /**
         * show call back
         *
         * @return true if show false if cancel
         */
        boolean onShow(String text, int color, int length, int id);
    }

    String TAG = "InnerNotifyHelper";

    /**
     * Each tick re-enters tryStartShow, so the next queued item appears once the current one's
     * length has run out.
     */
    CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            tryStartShow();
        }
    };
    CountdownTimer timer;
    NotifyItem currentItem;
    /**
     * Used as LIFO, so the most recently added notice is shown first; duplicates are filtered in
     * addNotify.
     */
    Stack<NotifyItem> pendingItems;
    /**
     * Guarded by the instance lock, unlike pendingItems and currentItem.
     */
    List<InnerNotifyCallBack> callbacks;
    /**
     * Set only when a callback actually shows an item, and compared against currentItem.length in
     * tryStartShow.
     */
    long lastShowTime;
    Handler mainHandler;

    public InnerNotifyHelper() {
        callbacks = new ArrayList<>();
        timer = new CountdownTimer(Looper.getMainLooper(), timerCallback);
        pendingItems = new Stack<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void addCallBack(InnerNotifyCallBack callBack) {
        synchronized (InnerNotifyHelper.this) {
            Logger.d(TAG, "addInnerNotifyCallBack");
            callbacks.add(callBack);
        }
    }

    public void removeCallBack(InnerNotifyCallBack callBack) {
        synchronized (InnerNotifyHelper.this) {
            Logger.d(TAG, "removeInnerNotifyCallBack");
            callbacks.remove(callBack);
        }
    }

    /**
     * Duplicates are only checked against items still pending, not the one being shown: adding "A"
     * twice while it waits keeps one copy, but once "A" is popped a second "A" is queued again.
     */
    public void addNotify(String text, int color, int length, int id, int msgType) {
        Logger.d(TAG, "addInnerNotify, text:%s", text);
        boolean duplicated = false;
        for (NotifyItem item : pendingItems) {
            if (StringUtils.isEqual(text, item.text) && id == item.id && msgType == item.msgType) {
                duplicated = true;
                break;
            }
        }
        if (!duplicated) {
            pendingItems.push(new NotifyItem(text, color, length, id, msgType));
        }
        tryStartShow();
    }

    public void tryStartShow() {
        // length uses the same unit as CommonUtils.currentTimeMillis(); e.g. lastShowTime 1000,
        // length 1500, now 2000 gives 1000 < 1500, so the current item is still on screen and
        // nothing is popped.
        if (currentItem != null && CommonUtils.currentTimeMillis() - lastShowTime < currentItem.length) {
            Logger.d(TAG, "tryStartShow, return, stillshow,text:%s", currentItem.text);
            return;
        }
        if (pendingItems.size() <= 0) {
            Logger.d(TAG, "tryStartShow, return, no item in stack");
            return;
        }
        // With no callbacks the item stays queued; adding a callback does not retrigger showing,
        // only a later addNotify or a timer tick does.
        if (callbacks.size() == 0) {
            Logger.d(TAG, "tryStartShow, return, CallBack null");
            return;
        }
        // currentItem is set before the callbacks run, so it stays marked current even if no
        // callback shows it and it is pushed back.
        final NotifyItem showItem = pendingItems.pop();
        currentItem = showItem;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callbacks are copied under the lock so they can add or remove callbacks
                // during onShow without changing the list being iterated.
                List<InnerNotifyCallBack> list = new ArrayList<InnerNotifyCallBack>();
                boolean showSomething = false;
                synchronized (InnerNotifyHelper.this) {
                    list.addAll(callbacks);
                }
                // No short-circuit: every callback gets onShow even after one has returned true.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).onShow(showItem.text, showItem.color, showItem.length, showItem.id)) {
                        showSomething = true;
                    }
                }

                if (showSomething) {
                    lastShowTime = CommonUtils.currentTimeMillis();
                    timer.start(showItem.length);
                } else {
                    // Pushing back puts the item on top again, so it is the next one tried.
                    pendingItems.push(showItem);
                }
            }
        });
    }


    static class NotifyItem {
        public String text;

        public int color;

        public int length;

        public int id;

        public int msgType;

        public NotifyItem(String txt, int color, int length, int id, int msgType) {
            this.text = txt;
            this.color = color;
            this.length = length;
            this.id = id;
            this.msgType = msgType;
        }
    }

    /**
     * Pops everything into a temporary stack, dropping ignored types, then pops back to restore
     * the order. Example: bottom to top [A(20), B(0), C(30)] gives temp [C, A], then pending [A,
     * C].
     */
    public void removeIgnoredItems() {
        Stack<NotifyItem> itemCopyStack = new Stack<>();
        while (!pendingItems.empty()) {
            NotifyItem item = pendingItems.pop();
            if (!isIgnoredMsgType(item.msgType)) {
                itemCopyStack.push(item);
            }
        }

        while (!itemCopyStack.empty()) {
            pendingItems.push(itemCopyStack.pop());
        }
    }

    /**
     * Types 0, 1 and 700 are the chat-message types: they are titled as new messages below,
     * skipped when chat notifications are muted or hidden, and dropped by removeIgnoredItems.
     */
    public static boolean isIgnoredMsgType(int msgType) {
        return msgType == 0
                || msgType == 700
                || msgType == 1;
    }

    /**
     * Passes a null url, so a 10004 event in the background opens the activity intent rather than
     * a link.
     */
    public static void showNotify(String talkerId, String data, int msgType, int id, int innerMsgType, Class activity) {
        showNotifyWithUrl(talkerId, data, msgType, id, innerMsgType, activity, null);
    }

    /**
     * Shows an in-app notice when the app is in the foreground, otherwise a notification bar entry.
     */
    public static void showNotifyWithUrl(String talkerId, String data, int msgType, int id, int innerMsgType, Class activity, String url) {
        if (AppContext.getInstance().isAppForeground()) {
            // This return and the others in this branch come before playAlert, so they also
            // suppress the alert sound.
            if (OfficialAccountHelper.isOfficialUid(talkerId)) {
                return;
            }
            if ((AppContext.getInstance().isChatNotifyMuted()
                    || AppContext.getInstance().isChatNotifyHidden())
                    && isIgnoredMsgType(msgType)) {
                return;
            }
            // Types not listed in the switch are still queued, with an empty title.
            String title = "";
            switch (msgType) {
                case 0:
                case 1:
                case 700: {
                    ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId);
                    title = (contactsInfo == null ? "" : contactsInfo.getDisplayName()) + " 新消息";
                    break;
                }

                case 20: {
                    title = data + " 好友申请";
                    break;
                }

                case 21: {
                    title = data + " 通过好友申请";
                    break;
                }

                case 30: {
                    ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId);
                    title = (contactsInfo == null ? "" : contactsInfo.getDisplayName()) + " 截屏!";
                    break;
                }
                case 500: {
                    ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(talkerId);
                    // Unlike case 30, an unknown contact gives a fully empty title here instead of
                    // the suffix alone.
                    title = (contactsInfo == null ? "" : (contactsInfo.getDisplayName() + " 截屏!"));
                    break;
                }
                // Update and deep-link events get no in-app notice and no alert while in the
                // foreground.
                case 10000:
                case 10004: {
                    return;
                }

            }
            // Goes through the app-wide helper rather than this instance, with fixed color -1 and
            // length 1500.
            AppContext.getInstance().getInnerNotifyHelper().addNotify(title, -1, 1500, id, msgType);

        } else {
            Intent intent;
            // A link intent has no target component and none of the extras or flags of the
            // activity intent below.
            if (msgType == 10004 && !StringUtils.isEmpty(url)) {
                intent = new Intent();
                intent.setData(Uri.parse(url));
            } else {
                intent = new Intent(AppContext.getInstance().getContext(), activity);
                intent.putExtra("page_index", innerMsgType);
                intent.putExtra("notify_msg_type", msgType);
                intent.putExtra("talkerId", talkerId);
                // NEW_TASK combined with CLEAR_TASK starts the activity in a fresh task,
                // discarding any existing activities in it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                if (OfficialAccountHelper.isOfficialUid(talkerId)) {
                    intent.putExtra("open_chatting_page", "open_chatting_page");
                }
            }

            // With request code 0 and FLAG_UPDATE_CURRENT, intents that match apart from extras
            // share one PendingIntent, whose extras are replaced by the latest call.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(AppContext.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // For types not listed, the PendingIntent is built but nothing is posted; the alert
            // still plays.
            switch (msgType) {

                case 0:
                case 1:
                case 700: {
                    AppContext.getInstance().getNotifyManager().postUnReadNotification(talkerId, msgType, pendingIntent);
                    break;
                }

                case 20: {
                    AppContext.getInstance().getNotifyManager().postApplyNotification(data, pendingIntent);
                    break;
                }

                case 21: {
                    AppContext.getInstance().getNotifyManager().postAllowNotification(data, pendingIntent);
                    break;
                }

                case 30: {
                    AppContext.getInstance().getNotifyManager().postScreenShotNotification(talkerId, pendingIntent);
                    break;
                }

                case 500: {
                    AppContext.getInstance().getNotifyManager().postChatScreenShotNotification(talkerId, pendingIntent);
                    break;
                }

                case 10000: {
                    AppContext.getInstance().getNotifyManager().postUpdateNotification(data, pendingIntent);
                    break;
                }

                case 10004: {
                    AppContext.getInstance().getNotifyManager().postDeepLinkNotification(data, pendingIntent);
                    break;
                }
            }
        }

        AppContext.getInstance().getNotifyManager().playAlert();
    }

}
