/*
 * Connects an account's messaging services when an account is set, and removes its event
 * subscriptions when the account is reset. onAccountPostSet registers message-type handlers in
 * ExtensionRegistry and subscribes listeners to the shared EventPool. It also starts a background
 * pass that repairs stored state, starts the daily notification timer, and fetches contacts before
 * publishing CheckIMStatusEvent. Interrupted sends and receives are retried one message at a time:
 * each id list works as a queue, and each finish callback waits one second on the main looper
 * before taking the next id. onAccountReset removes every event listener that onAccountPostSet
 * added.
 */
package com.lemon.faceu.data;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Time;

import com.lemon.faceu.chatting.TextSender;
import com.lemon.faceu.common.download.SinglePicRecvProcessor;
import com.lemon.faceu.common.download.SinglePicSendProcessor;
import com.lemon.faceu.common.download.HttpSceneGetContacts;
import com.lemon.faceu.common.events.CheckIMStatusEvent;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.lifecycle.AccountLifecycle;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.overseas.login.OSChooseEntryActivity;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.services.ExtensionRegistry;
import com.lemon.faceu.services.FriendApplyExtension;
import com.lemon.faceu.services.ScreenshotExtension;
import com.lemon.faceu.services.ChatStatusExtension;
import com.lemon.faceu.services.FriendRegExtension;
import com.lemon.faceu.services.TextMsgExtension;
import com.lemon.faceu.services.SinglePicMsgExtension;
import com.lemon.faceu.services.StrangerAddedMsgExtension;
import com.lemon.faceu.services.SettingExtension;
import com.lemon.faceu.services.VoipMsgExtension;
import com.lemon.faceu.services.StrangerVoipReportMsgExtension;
import com.lemon.faceu.services.UnsupportMsgExtension;
import com.lemon.faceu.services.StateChangeMsgExtension;
import com.lemon.faceu.services.UserInfoMsgExtension;
import com.lemon.faceu.services.VideoMsgExtension;
import com.lemon.faceu.services.CustomerExtension;
import com.lemon.faceu.services.UpdateGalleryExtension;
import com.lemon.faceu.services.UploadLogExtension;
import com.lemon.faceu.stranger.misc.IntroduceInfo;
import com.lemon.faceu.upgrade2.UpgradeChecker;
import com.lemon.faceu.videosend.VideoRecvProcessor;
import com.lemon.faceu.videosend.VideoSendProcessor;
import com.lemon.faceu.voip.interaction.VoipStartReceiver;
import com.lemon.faceu.login.PublicityVideoChecker;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import org.json.JSONException;

public class AppCoreManager implements AccountLifecycle {
    private static final String TAG = "SubCoreApp";
    /**
     * Set by the constructor, so getInstance returns null until an object has been built, and the
     * newest object after that.
     */
    static AppCoreManager instance = null;
    /**
     * Delay to the first tick and the repeat period of the daily timer, in milliseconds; both are
     * filled in by scheduleDailyTimer.
     */
    long timerDelay;
    long timerPeriod;
    public static AppCoreManager getInstance() {
        return instance;
    }

    /**
     * Wall-clock millis taken at the last refreshLastCheckTime call; stays 0 until that call.
     */
    long lastCheckTime = 0;
    String accountTag = null;

    public void refreshLastCheckTime() {
        lastCheckTime = CommonUtils.currentTimeMillis();
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    public void setAccountTag(String tag) {
        accountTag = tag;
    }

    public String getAccountTag() {
        return accountTag;
    }


    /**
     * Sends the user to the login entry screen from any event source; the NEW_TASK | CLEAR_TASK
     * flags start a fresh task with no earlier activities on it.
     */
    EventListener needLoginListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            Logger.d(TAG, "notify need login");
            Intent intent = new Intent(AppContext.getInstance().getContext(),
                    OSChooseEntryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppContext.getInstance().getContext().startActivity(intent);
            // Ending the process right after startActivity discards all in-memory state, this
            // object and its queues included, so nothing registered here outlives a forced
            // re-login.
            android.os.Process.killProcess(android.os.Process.myPid());
            return false;
        }
    };

    /**
     * Created once by scheduleDailyTimer; while it is non-null, later calls return early instead
     * of starting a second timer.
     */
    CountdownTimer timer;

    /**
     * NeedLoginEvent is subscribed here, not in onAccountPostSet, so it stays active with or
     * without an account; onAccountReset does not remove it.
     */
    public AppCoreManager() {
        instance = this;
        EventPool.getInstance().addListener("NeedLoginEvent", needLoginListener);
        bootstrap = new DataInitializer();
    }

    /**
     * Walks every message the storage reports as being read and marks each one whose burn window
     * has passed with status 9.
     */
    void cleanExpiredMessages() {
        List<MsgInfo> msgInfos = AppContext.getInstance().getAccount().getMsgStorage().getReadingMsgs();
        for (MsgInfo info : msgInfos) {
            // A message expires once its read start plus its burn time is in the past; for
            // example, a start of 1,000,000 and a burn of 10,000 expire as soon as the clock
            // passes 1,010,000.
            if (info.getStartReadTime() + info.getBurnTime() < CommonUtils.currentTimeMillis()) {
                AppContext.getInstance().getAccount().getMsgStorage().updateStatus(info.getLocalId(), 9);
                // Runs once per expired message, so a talker with three expired messages has its
                // session refreshed three times.
                tryUpdateSessionForMsg(info.getTalkerId());
            }
        }
    }

    /**
     * Points the talker's session at the local id that ChatMsgHelper reports for it, then tells
     * listeners which session changed.
     */
    void tryUpdateSessionForMsg(String talkerid) {
        long msglocalid = ChatMsgHelper.getLocalIdBySession(talkerid);
        Logger.i(TAG, "tryUpdateSessionListForUpdateMsg, talkerid:%s, msglocalid:%d", talkerid, msglocalid);
        // -1 means no message was found for this talker, so the session is left untouched and no
        // event is published.
        if (-1 == msglocalid) {
            return;
        }

        ChatMsgHelper.syncSessionWithLocalId(talkerid, msglocalid);

        UpdateSingleSessionCurmsgEvent evt = new UpdateSingleSessionCurmsgEvent();
        // msgContent carries the talker id here, not message text; listeners use it to find the
        // session to redraw.
        evt.msgContent = talkerid;
        EventPool.getInstance().publish(evt);
    }



    NetChangeLogUploader wifiStateListener;
    MessageEventSubscriber networkStateListener;
    VoipStartReceiver voipListener;

    /**
     * Queues of message ids awaiting a retry, consumed from the front; each load replaces the
     * whole list.
     */
    List<Long> interruptedSendIds;
    List<Long> interruptedRecvIds;

    /**
     * Called on each IM login success; reloads the send queue from storage and starts the retry
     * chain with its first id.
     */
    void restoreInterruptedSends() {
        interruptedSendIds = AppContext.getInstance().getAccount().getMsgStorage().getInterruptedSendIds();
        resendInterruptedSend();
    }

    /**
     * Processes one id per call. Only a sender that is started gets a finish callback, which
     * schedules the next call; an id whose message is missing or has another status or type is
     * dropped, and that call starts no further step.
     */
    void resendInterruptedSend() {
        if (null == interruptedSendIds || 0 == interruptedSendIds.size()) {
            return;
        }

        // Removing the head before the send starts means a failed resend is not retried from this
        // queue.
        long id = interruptedSendIds.get(0);
        interruptedSendIds.remove(0);
        Logger.d(TAG, "restart interrupt send, id: " + id);
        MsgInfo info = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(id);
        if (null != info) {
            // Only statuses 0 and 1 are resent. The type checks are independent: type 1 uses the
            // picture sender, 0 the text sender, 700 the video sender, and other types are
            // skipped.
            if (info.getStatus() == 1 || info.getStatus() == 0) {
                if (info.getMsgType() == 1) {
                    SinglePicSendProcessor sendProcessor = new SinglePicSendProcessor();
                    sendProcessor.setFinishListener(sendFinishCallback);
                    sendProcessor.resend(info);
                }
                if (info.getMsgType() == 0) {
                    TextSender textSender = new TextSender();
                    textSender.setFinishListener(textSendFinishCallback);
                    textSender.resendText(info.getLocalId());
                }
                if (info.getMsgType() == 700) {
                    VideoSendProcessor sender = new VideoSendProcessor();
                    sender.setCallback(fileSendFinishCallback);
                    sender.resendMessage(info);
                }
            }
        }
    }

    /**
     * Only logs connection changes; it keeps no state.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.i(TAG, "onServiceConnected, componentName: " + componentName);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.i(TAG, "onServiceDisconnected, componentName: " + componentName);
        }
    };

    /**
     * The one-second delay spaces out resends, and posting to the main looper runs each next step
     * on the main thread, whatever thread called onFinish.
     */
    SinglePicSendProcessor.FinishListener sendFinishCallback = new SinglePicSendProcessor.FinishListener() {
        @Override
        public void onFinish() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resendInterruptedSend();
                }
            }, 1000);
        }
    };

    /**
     * Same one-second, main-thread hand-off as the picture callback, for resent text.
     */
    TextSender.FinishListener textSendFinishCallback = new TextSender.FinishListener() {
        @Override
        public void onFinish() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resendInterruptedSend();
                }
            }, 1000);
        }
    };

    /**
     * Same hand-off for resent video messages.
     */
    VideoSendProcessor.Callback fileSendFinishCallback = new VideoSendProcessor.Callback() {
        @Override
        public void onFinish() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resendInterruptedSend();
                }
            }, 1000);
        }
    };

    /**
     * Moves the receive queue forward one second after a picture download finishes, on the main
     * thread.
     */
    SinglePicRecvProcessor.OnFinishListener recvFinishCallback = new SinglePicRecvProcessor.OnFinishListener() {
        @Override
        public void onFinish() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeInterruptedRecv();
                }
            }, 1000);
        }
    };

    /**
     * Same hand-off for video downloads.
     */
    VideoRecvProcessor.FinishListener fileRecvFinishCallback = new VideoRecvProcessor.FinishListener() {
        @Override
        public void onFinish() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeInterruptedRecv();
                }
            }, 1000);
        }
    };

    @Override
    public void onAccountPostSet() {
        Logger.i(TAG, "onAccountPostSet");
        // Tags crash reports with the account's uid so that later reports can be matched to it.
        CrashReport.setUserId(AppContext.getInstance().getAccount().getUid());

        // Creates the video temp directory before any video sender or receiver started below can
        // need it.
        StringUtils.makeDirs(FileUtil.getVideoTmpDir());

        UpgradeChecker upgradeChecker = new UpgradeChecker();
        boolean isCloseIMFlag = upgradeChecker.isUpgradeEnabled();
        Logger.d(TAG, "isCloseIMFlag = %b",isCloseIMFlag);

        // When isUpgradeEnabled returns true, the chat message types in this block get no handler;
        // types 21 and 20 share FriendApplyExtension.
        if(!isCloseIMFlag) {
            // Init extension registry
            ExtensionRegistry.register(21, new FriendApplyExtension());
            ExtensionRegistry.register(20, new FriendApplyExtension());
            ExtensionRegistry.register(1, new SinglePicMsgExtension());
            ExtensionRegistry.register(30, new ChatStatusExtension());
            ExtensionRegistry.register(200, new FriendRegExtension());
            ExtensionRegistry.register(0, new TextMsgExtension());
            ExtensionRegistry.register(500, new ScreenshotExtension());
            ExtensionRegistry.register(700, new VideoMsgExtension());
            ExtensionRegistry.register(800, new StrangerAddedMsgExtension());
            ExtensionRegistry.register(1100, new SettingExtension());
            ExtensionRegistry.register(2000, new VoipMsgExtension());
            ExtensionRegistry.register(4000, new StrangerVoipReportMsgExtension());
            ExtensionRegistry.register(300, new UnsupportMsgExtension());
        }

        // The types registered from here on get handlers whatever the flag above says.
        ExtensionRegistry.register(5000, new CustomerExtension());

        ExtensionRegistry.register(600, new UpdateGalleryExtension());
        ExtensionRegistry.register(100, new UploadLogExtension());
        ExtensionRegistry.register(50, new UserInfoMsgExtension());

        ExtensionRegistry.register(3000, new StateChangeMsgExtension());


        wifiStateListener = new NetChangeLogUploader();
        networkStateListener = new MessageEventSubscriber();

        // Three listeners share NetworkStateChangeEvent; onAccountReset removes each of them by
        // the same reference.
        EventPool.getInstance().addListener("NetworkStateChangeEvent", wifiStateListener);
        EventPool.getInstance().addListener("NetworkStateChangeEvent", networkStateListener);
        EventPool.getInstance().addListener("NetworkStateChangeEvent", AppContext.getInstance().getRequestQueue());
        EventPool.getInstance().addListener("StartMainActivityEvent", startMainActivityListener);

        EventPool.getInstance().addListener("IMLoginSuccessEvent", mIMLoginSuccessLsn);


        // Runs on a TaskRunner thread named checkMsgStatus: the session check comes first, then
        // the repair pass, so the first receive retry starts off the main thread.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                AppContext.getInstance().getAccount().getSessionStorage().checkMsgStatus();
                runDailyTasks();
            }
        }, "checkMsgStatus");


        // Retries previously failed requests without waiting for the repair pass that resets
        // processing scenes.
        AppContext.getInstance().getRequestQueue().resendFailedScenesAsync();

        // Returns early after the first successful call, so setting a second account keeps the
        // first timer.
        scheduleDailyTimer();
        EventPool.getInstance().addListener("GoBackgroundEvent", goBackgroundListener);

        voipListener = new VoipStartReceiver();
        EventPool.getInstance().addListener("VoipStartEvent", voipListener);

        // The initializer is created in the constructor and run once for each account that is set.
        bootstrap.init();

        PublicityVideoChecker.cleanUpInvalidLogin();

        // Cleared before the listener is added and before the contacts reply can publish
        // CheckIMStatusEvent.
        messageSync.loggedIn = false;
        EventPool.getInstance().addListener("CheckIMStatusEvent", messageSync);

        // The contacts (the account's own row among them) come first, so the messages then fetched
        // find their talkers.
        new HttpSceneGetContacts(new HttpSceneGetContacts.ContactsListener() {
            @Override
            public void onContacts(List<ContactsInfo> list) {
                sessionListCallback.onContacts(list);
                // Published only after sessionListCallback has stored the list.
                EventPool.getInstance().publish(new CheckIMStatusEvent());
            }
        }).start();
    }

    /**
     * Each time the app goes to the background, a new cleaner is started on a TaskRunner thread,
     * so the caller is not blocked.
     */
    EventListener goBackgroundListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    BackgroundCleaner cleaner = new BackgroundCleaner();
                    cleaner.start();
                }
            }, "background_check");
            return false;
        }
    };

    /**
     * Posts the new-friend notification on each daily tick, but only when there are pending friend
     * registrations and the app is in the background.
     */
    CountdownTimer.TimerListener timerCallback = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            int friendCount = AppContext.getInstance().getAccount().getFriendRegStorage().count();
            if (friendCount > 0 && !AppContext.getInstance().isAppForeground()) {
                Logger.i(TAG, "notify, new register friend count：" + friendCount);
                Intent intent = new Intent(AppContext.getInstance().getContext(), MainActivity.class);
                // These extras tell MainActivity which page and child screen to open when the
                // notification is tapped.
                intent.putExtra("page_index", 2);
                intent.putExtra("activity_index", 1);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across ticks
                // and refreshes its extras each time.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AppContext.getInstance().getNotifyManager().postNewFriendNotification(friendCount, pendingIntent);
            }
        }
    };

    /**
     * Counts ScreenShotEvent deliveries while the listener is registered; resetScreenShotCount
     * sets it back to 0.
     */
    int screenShotCount;

    public void resetScreenShotCount() {
        screenShotCount = 0;
    }

    public void registerScreenShotListener() {
        EventPool.getInstance().addListener("ScreenShotEvent", screenShotListener);
    }

    public void unregisterScreenShotListener() {
        EventPool.getInstance().removeListener("ScreenShotEvent", screenShotListener);
    }

    EventListener screenShotListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            screenShotCount++;
            return false;
        }
    };



    /**
     * Replaces the stored contacts with the server list and records the fetch time in seconds
     * under settings key 38.
     */
    HttpSceneGetContacts.ContactsListener sessionListCallback = new HttpSceneGetContacts.ContactsListener() {
        @Override
        public void onContacts(List<ContactsInfo> list) {
            // A null list leaves both the contacts and the timestamp unchanged; an empty list
            // still replaces everything.
            if (null == list) {
                return;
            }

            AppContext.getInstance().getAccount().getContactStorage().replaceAll(list);
            AppContext.getInstance().getAccount().getSettings().setLong(38, CommonUtils.currentTimeSeconds());
        }
    };

    /**
     * Reloads the receive queue from storage and starts its chain; called from the repair pass, so
     * this first step runs on the background thread.
     */
    void loadInterruptedRecv() {
        interruptedRecvIds = AppContext.getInstance().getAccount().getMsgStorage().getInterruptedRecvIds();
        resumeInterruptedRecv();
    }

    /**
     * Mirrors resendInterruptedSend: it takes the head id and starts at most one download, and a
     * skipped id ends the chain.
     */
    void resumeInterruptedRecv() {
        if (null == interruptedRecvIds || 0 == interruptedRecvIds.size()) {
            return;
        }

        long id = interruptedRecvIds.get(0);
        interruptedRecvIds.remove(0);
        Logger.d(TAG, "restart interrupt recv, id: " + id);
        MsgInfo info = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(id);
        if (null != info) {
            // Only statuses 4 and 5 are resumed: type 1 as a picture and type 700 as a video;
            // other types are dropped.
            if (info.getStatus() == 4 || info.getStatus() == 5) {
                if (info.getMsgType() == 1) {
                    SinglePicRecvProcessor recvProcessor = new SinglePicRecvProcessor();
                    recvProcessor.setFinishListener(recvFinishCallback);
                    recvProcessor.start(id);
                }

                if (info.getMsgType() == 700) {
                    VideoRecvProcessor processor = new VideoRecvProcessor();
                    processor.setFinishListener(fileRecvFinishCallback);
                    processor.startProcessing(id);
                }
            }
        }
    }

    /**
     * Puts the download state of both effect stores back to not downloaded, as the log below says,
     * and logs how many rows changed in each.
     */
    void resetEffectDownloadStates() {
        int effectcount = AppContext.getInstance().getEffectStorage().resetDownloadState();
        int interEffectCount = AppContext.getInstance().getInterEffectStorage().resetDownloadState();
        Logger.i(TAG, "reset effect state to not download, effect count:%d, interEffect count:%d", effectcount, interEffectCount);
    }

    void resetProcessingScenes() {
        // Resets the processing flag of stored failed requests; the returned count is only logged.
        int affectedCount = AppContext.getInstance().getAccount().getFailedSceneStorage().resetProcessing();
        Logger.i(TAG, "affect count: " + affectedCount);
    }

    /**
     * Moves the stored intro upload info from state 1 to state 2 and persists it at once with
     * flush.
     */
    void fixIntroUploadInfo() {
        String uploadInfoStr = AppContext.getInstance().getAccount().getSettings().getString(55);
        // An empty or missing setting skips the step; JSON that cannot be parsed is logged and
        // left as it is.
        if(!StringUtils.isEmpty(uploadInfoStr)) {
            try {
                IntroduceInfo introInfo = IntroduceInfo.fromJson(uploadInfoStr);
                if(1 == introInfo.state) {
                    introInfo.state = 2;
                    uploadInfoStr = introInfo.toJsonString();
                    AppContext.getInstance().getAccount().getSettings().setString(55, uploadInfoStr);
                    AppContext.getInstance().getAccount().getSettings().flush();
                }
            } catch (JSONException e) {
                Logger.e(TAG, "parse introuploadinfo failed", e);
            }
        }
    }

    void clearPendingMessages() {
        AppContext.getInstance().getAccount().getMsgStorage().resetPendingMsgs();
    }

    /**
     * Repair pass run once per account set, after checkMsgStatus; the daily timer does not call
     * it.
     */
    void runDailyTasks() {
        cleanExpiredMessages();
        loadInterruptedRecv();
        fixIntroUploadInfo();
        resetProcessingScenes();

        clearVersionPending();

        clearPendingMessages();

        resetEffectDownloadStates();
    }

    /**
     * Holder for callers' sync time; 0 until setLastSyncTime is called.
     */
    long lastSyncTime = 0L;

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastTime) {
        lastSyncTime = lastTime;
    }

    DataInitializer bootstrap;

    // Fires daily at 20:00; first delay is the time left until then
    void scheduleDailyTimer() {
        // Keeps one timer per process, so repeated onAccountPostSet calls do not add ticks.
        if (null != timer) {
            return;
        }
        timerPeriod = 24 * 3600 * 1000;
        Time time = new Time();
        time.setToNow();
        int hour = time.hour;
        int minute = time.minute;
        int sec = time.second;
        // Seconds since local midnight in milliseconds; for example, 18:30:00 gives 66,600,000,
        // and the largest value, 86,399,000, fits in an int.
        int nowInMillis = (hour * 3600 + minute * 60 + sec) * 1000;
        Logger.i(TAG, "app start time,hour:%d minute:%d second:%d", hour, minute, sec);
        // 72,000,000 ms is 20 hours. At 18:30 the delay is 5,400,000 (1.5 h); at 21:00 it is
        // 86,400,000 - 3,600,000 = 82,800,000 (23 h); at exactly 20:00:00 the else branch gives a
        // full day.
        if (nowInMillis < 72000000) {
            timerDelay = 72000000 - nowInMillis;
        } else {
            timerDelay = timerPeriod - (nowInMillis - 72000000);
        }
        Logger.i(TAG, "SmTimer interval:" + timerDelay);
        // Ticks are delivered on the main looper, where timerCallback reads storage and posts the
        // notification.
        timer = new CountdownTimer(Looper.getMainLooper(), timerCallback);
        timer.start(timerDelay, timerPeriod);
    }

    /**
     * Opens MainActivity from the context carried by the event, passing the tab name as
     * launch_case.
     */
    EventListener startMainActivityListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            StartMainActivityEvent startMainActivityEvent = (StartMainActivityEvent)event;
            Intent intent = new Intent(startMainActivityEvent.context, MainActivity.class);
            intent.putExtra("launch_case", startMainActivityEvent.tabName);
            // CLEAR_TOP removes any activities above an existing MainActivity; NEW_TASK lets the
            // event's context be something other than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("is_from_start_event", true);
            startMainActivityEvent.context.startActivity(intent);
            return false;
        }
    };

    /**
     * Turns a download status of 1 back to 0 and saves it; with no stored version info the default
     * status is 0, so nothing is written.
     */
    void clearVersionPending(){
        VersionInfo info = VersionUpdateManager.loadVersionInfo();
        if(info.getDownloadStatus() == 1){
            info.setDownloadStatus(0);
            VersionUpdateManager.saveVersionInfo(info);
        }
    }

    /**
     * Each IM login success replaces the send queue with a fresh read from storage and restarts
     * its chain.
     */
    EventListener mIMLoginSuccessLsn = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            restoreInterruptedSends();
            Logger.d(TAG, "mIMLoginSuccessLsn");
            return false;
        }
    };


    /**
     * Created with this object and reused for each account; onAccountPostSet clears its loggedIn
     * flag before subscribing it.
     */
    MessageSync messageSync = new MessageSync();

    /**
     * Removes the listeners by the references onAccountPostSet registered; the daily timer and the
     * NeedLoginEvent listener stay in place.
     */
    public void onAccountReset() {
        EventPool.getInstance().removeListener("CheckIMStatusEvent", messageSync);
        EventPool.getInstance().removeListener("NetworkStateChangeEvent", wifiStateListener);
        EventPool.getInstance().removeListener("NetworkStateChangeEvent", networkStateListener);
        EventPool.getInstance().removeListener("NetworkStateChangeEvent", AppContext.getInstance().getRequestQueue());
        EventPool.getInstance().removeListener("StartMainActivityEvent", startMainActivityListener);
        EventPool.getInstance().removeListener("IMLoginSuccessEvent", mIMLoginSuccessLsn);
        EventPool.getInstance().removeListener("GoBackgroundEvent", goBackgroundListener);
        EventPool.getInstance().removeListener("VoipStartEvent", voipListener);
    }



}
