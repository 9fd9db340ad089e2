/*
 * Keeps the app-wide objects together in one instance made by initialize. They include the
 * application context, a background handler thread, the common database with its config, and the
 * effect, filter, audio and photo storages. Helpers for notifications, HTTP, fragment state and
 * logging are made lazily. openAccount sets the account and then calls onAccountPostSet on every
 * registered sub-core; resetAccount calls onAccountReset before it closes the account's storages.
 * Flags for foreground state, the open chat and the login state are only stored here and set from
 * outside.
 */
package com.lemon.faceu.common.lifecycle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.lemon.faceu.common.database.AudioDbHelper;
import com.lemon.faceu.common.database.AudioStorage;
import com.lemon.faceu.common.database.EffectTableStorage;
import com.lemon.faceu.common.database.FaceModelLevelStorage;
import com.lemon.faceu.common.database.FilterDbHelper;
import com.lemon.faceu.common.database.FilterStorage;
import com.lemon.faceu.common.database.InterEffectStorage;
import com.lemon.faceu.common.database.PhotoAlbumHelper;
import com.lemon.faceu.common.database.PhotoDatabaseHelper;
import com.lemon.faceu.common.database.PhotoStorage;
import com.lemon.faceu.common.download.InaudiblySceneSender;
import com.lemon.faceu.common.download.SceneDispatcher;
import com.lemon.faceu.common.download.SceneQueue;
import com.lemon.faceu.common.loader.BitmapCache;
import com.lemon.faceu.common.util.BigObjectCache;
import com.lemon.faceu.common.notification.InnerNotifyHelper;
import com.lemon.faceu.common.notification.NotifyHelper;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.CommonDbHelper;
import com.lemon.faceu.common.storage.ConfigStorage;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.common.storage.SysConfig;
import com.lemon.faceu.sdk.g.StateDataSaver;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import junit.framework.Assert;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app core: the application context, the worker thread, the common database with its login
 * table and app-wide config, and the account with its own database and storages. The account is
 * set on login (saveAccountInfo) or, at start, from the last login that still has a token, and
 * reset on logout.
 */
public class AppContext {
    private static final String TAG = "AppContext";

    /**
     * initialize writes it and getInstance reads it, with no lock between them.
     */
    private static AppContext instance = null;

    /**
     * Must run before any getInstance call, as FuApplication.onCreate does; calling again builds a
     * new core.
     */
    /** Whether the "new" marks of filter and effect groups are shown; on unless turned off. */
    private volatile boolean newTipEnabled = true;

    public boolean isNewTipEnabled() {
        return newTipEnabled;
    }

    public static void initialize(Context context) {
        instance = new AppContext();
        // instance is assigned before init runs, so code reached from init can already call
        // getInstance.
        instance.init(context);
    }

    public static AppContext getInstance() {
        // Fails with an assertion error if initialize has not run yet.
        Assert.assertNotNull(instance);
        return instance;
    }

    private Context mContext;
    /**
     * A Handler on the core_work thread; whatever is posted to it runs in order on that one
     * thread.
     */
    private Handler mWorkHandler;
    private CommonDbHelper mDatabaseHelper;
    private ConfigStorage mConfigStorage;
    private EffectTableStorage mEffectStorage;
    private InterEffectStorage mInterEffectStorage;
    private FaceModelLevelStorage mFaceLevelStorage;
    private FilterStorage mFilterStorage;
    private AudioStorage mAudioStorage;
    private PhotoStorage mPhotoStorage;
    /**
     * The same AccountStorage object lives through every login and logout; only its contents
     * change.
     */
    private final AccountStorage mAccount = new AccountStorage();
    private final StringKeyCache<Bitmap> mUrlBitmapCache = new StringKeyCache<>();
    /**
     * LinkedHashMap keeps registration order, so sub-cores are called in the order they
     * registered. Registering again under the same name replaces the object but keeps its place in
     * that order.
     */
    private final Map<String, AccountLifecycle> mSubCores = new LinkedHashMap<>();
    private String mAccountName;
    private int mLoginType;
    private boolean mThirdLogin;
    private boolean mNeedRefresh;
    /**
     * The lifecycle listener writes this flag. When the context is not an Application no listener
     * is added, so it stays false.
     */
    private boolean mForeground;
    private String mCurrentTalker;
    private BigObjectCache mBitmapCache;
    private boolean mChatForeground;
    private boolean mSessionVisible;

    private void init(Context context) {
        // The application context is used when there is one; if getApplicationContext returns
        // null, the passed context is kept.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This thread backs mWorkHandler for the life of the app; nothing here quits it.
        HandlerThread workThread = new HandlerThread("core_work");
        workThread.start();
        mWorkHandler = new Handler(workThread.getLooper());
        mDatabaseHelper = new CommonDbHelper(mContext, "db_common");
        mConfigStorage = new SysConfig(mDatabaseHelper);
        // App-wide stores of downloaded effects, filters, music and the face photos of the album;
        // effects, inter effects and face model levels share one database.
        PhotoDatabaseHelper effectDbHelper = new PhotoDatabaseHelper(mContext, "db_effect");
        mEffectStorage = new EffectTableStorage(effectDbHelper);
        mInterEffectStorage = new InterEffectStorage(effectDbHelper);
        mFaceLevelStorage = new FaceModelLevelStorage(effectDbHelper);
        mFilterStorage = new FilterStorage(new FilterDbHelper(mContext, "db_filter"));
        mAudioStorage = new AudioStorage(new AudioDbHelper(mContext, "db_audio"));
        mPhotoStorage = new PhotoStorage(new PhotoAlbumHelper(mContext, "db_photo"));
        if (mContext instanceof Application) {
            ActivityLifecycleTracker.getInstance().register((Application) mContext);
            ActivityLifecycleTracker.getInstance().addListener(new ActivityLifecycleTracker.ForegroundListener() {
                @Override
                public void onForeground() {
                    mForeground = true;
                }

                @Override
                public void onBackground() {
                    mForeground = false;
                }
            });
        }
        // This runs last in init. No sub-core is registered yet at this point, so registerSubCore
        // later sets each one up for a restored account.
        restoreLastLogin();
    }

    /**
     * The newest login row that still has a token becomes the account; none means the app starts
     * logged out.
     */
    void restoreLastLogin() {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // resetAccount writes an empty token, which the != ? check rules out just as the null
        // check rules out missing tokens.
        Cursor cursor = db.rawQuery("select uid from t_login where token is not null and token != ? order by logintime desc limit 1",
                new String[]{""});
        String uid = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        // The uid is only used to find the row; the full login comes from LoginHelper, and if none
        // is found the app stays logged out.
        LoginInfo info = null == uid ? null : LoginHelper.loadLoginByUid(uid);
        if (null == info) {
            Logger.i(TAG, "no login to restore");
            return;
        }
        mLoginType = info.getLoginType();
        // The figure and like counts are set before openAccount, so sub-cores called from there
        // already see them.
        mAccount.setFigureUrl(info.getFigureUrl());
        mAccount.setLikeCount(info.getLikeCount());
        mAccount.setMaleLikeCount(info.getMaleLikeCount());
        mAccount.setFemaleLikeCount(info.getFemaleLikeCount());
        openAccount(info.getUid(), info.getNickname(), info.getPhone(),
                info.getFaceuid(), info.getSex(),
                info.getToken(), info.getIntroPic(), info.getIntroVideo(), info.isBlockFriend(), info.getIntroStatus());
    }

    void openAccount(String uid, String nickname, String phone, String faceuid, int sex, String token,
                     String introPic, String introVideo, boolean blockFriends, int introStatus) {
        mAccount.login(uid, nickname, phone, faceuid, sex, token, null, null, introPic, introVideo,
                blockFriends, introStatus, 0);
        // The storages open the account's database here, which creates its tables on first use.
        mAccount.getSettings().getString(0);
        // Sub-cores are called only after the account's data and settings are in place.
        for (AccountLifecycle subCore : mSubCores.values()) {
            subCore.onAccountPostSet();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Handler getWorkHandler() {
        return mWorkHandler;
    }

    public CommonDbHelper getDatabaseHelper() {
        return mDatabaseHelper;
    }

    /**
     * App-wide settings, kept in the sysconfig table of the common database.
     */
    public ConfigStorage getConfigStorage() {
        return mConfigStorage;
    }

    public EffectTableStorage getEffectStorage() {
        return mEffectStorage;
    }

    public InterEffectStorage getInterEffectStorage() {
        return mInterEffectStorage;
    }

    public FaceModelLevelStorage getFaceLevelStorage() {
        return mFaceLevelStorage;
    }

    public FilterStorage getFilterStorage() {
        return mFilterStorage;
    }

    public AudioStorage getAudioStorage() {
        return mAudioStorage;
    }

    public PhotoStorage getPhotoStorage() {
        return mPhotoStorage;
    }

    /**
     * Bitmaps handed from one screen to the next under an int key.
     */
    public synchronized BigObjectCache getBitmapCache() {
        // Being synchronized means every thread gets the same lazily made object; the getters
        // below follow the same pattern.
        if (null == mBitmapCache) {
            mBitmapCache = new BigObjectCache();
        }
        return mBitmapCache;
    }

    /**
     * Bitmaps in memory by url or file path; a null bitmap is kept too.
     */
    public StringKeyCache<Bitmap> getUrlBitmapCache() {
        return mUrlBitmapCache;
    }

    /**
     * It is static, so it exists before initialize and a second initialize does not replace it.
     */
    private static final BitmapCache sBitmapCache = new BitmapCache();

    /**
     * Decoded bitmaps by where they came from (url or path, disk store, size); the loaders of
     * common/loader read and fill it.
     */
    public static BitmapCache getCache() {
        return sBitmapCache;
    }

    private NotifyHelper mNotifyManager;
    private InnerNotifyHelper mInnerNotifyHelper;

    /**
     * Notifications in the status bar; made on first use (it loads the alert sounds).
     */
    public synchronized NotifyHelper getNotifyManager() {
        if (mNotifyManager == null) {
            mNotifyManager = new NotifyHelper();
        }
        return mNotifyManager;
    }

    /**
     * Notices shown inside the app's screens while it is in the foreground.
     */
    public synchronized InnerNotifyHelper getInnerNotifyHelper() {
        if (mInnerNotifyHelper == null) {
            mInnerNotifyHelper = new InnerNotifyHelper();
        }
        return mInnerNotifyHelper;
    }

    private StateDataSaver mFragmentPendingStore;

    /**
     * Fragment starts and finishes asked for after the state was saved, replayed when the
     * fragment shows again.
     */
    public synchronized StateDataSaver getFragmentPendingStore() {
        if (mFragmentPendingStore == null) {
            mFragmentPendingStore = new StateDataSaver();
        }
        return mFragmentPendingStore;
    }

    /**
     * The account; its uid and token are null while nobody is logged in.
     */
    public AccountStorage getAccount() {
        return mAccount;
    }

    private SceneDispatcher mHttpManager;
    private SceneQueue mSceneQueue;
    private InaudiblySceneSender mRequestQueue;

    /**
     * Sends requests at once, each to its callback, on one OkHttp client.
     */
    public synchronized SceneDispatcher getHttpManager() {
        if (mHttpManager == null) {
            mHttpManager = new SceneDispatcher();
        }
        return mHttpManager;
    }

    /**
     * Sends requests one after another, in the order they came.
     */
    public synchronized SceneQueue getSceneQueue() {
        if (mSceneQueue == null) {
            mSceneQueue = new SceneQueue();
        }
        return mSceneQueue;
    }

    /**
     * Stores each request before sending it and sends the failed ones again when the network
     * comes back.
     */
    public synchronized InaudiblySceneSender getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new InaudiblySceneSender();
        }
        return mRequestQueue;
    }

    /**
     * The requests' pf field: 1 names the Android client.
     */
    public int getPlatform() {
        return 1;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The app's version name, or an empty string when the package cannot be read.
     */
    public String getAppVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "no package info: " + e.getMessage());
            return "";
        }
    }

    /**
     * True when the app was installed afresh, false when it was updated over an earlier version.
     */
    public boolean isNewInstall() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be read counts as not new, which getInstallType reports as
            // "1".
            return false;
        }
    }

    /**
     * "0" for a fresh install, "1" for an update.
     */
    public String getInstallType() {
        return isNewInstall() ? "0" : "1";
    }

    private Boolean firstLaunch;

    /**
     * True for the whole of the first run of this version of the app, false for every later run.
     */
    public synchronized boolean isFirstLaunch() {
        // The answer is kept in firstLaunch before the new version is stored, so it stays true for
        // the rest of this run even though the stored version already matches.
        if (firstLaunch == null) {
            SharedPreferences prefs = mContext.getSharedPreferences("app_launch", 0);
            String version = String.valueOf(getAppVersion());
            // An install with nothing stored reads null, which never equals the version, so it
            // counts as a first launch.
            firstLaunch = !version.equals(prefs.getString("launched_version", null));
            // apply writes in the background; the answer kept in memory does not depend on it.
            prefs.edit().putString("launched_version", version).apply();
        }
        return firstLaunch;
    }

    /**
     * The phone, e-mail or faceu id typed in the login or sign-up screens.
     */
    public void setAccount(String account) {
        mAccountName = account;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setLoginType(int loginType) {
        mLoginType = loginType;
    }

    /**
     * How the account signed in (0 phone or e-mail, 4 QQ, 6 Facebook...).
     */
    public int getLoginType() {
        return mLoginType;
    }

    /**
     * Made eagerly along with the instance, unlike the helpers that are made on first use.
     */
    private final DebugRecorder mDebugRecorder = new DebugRecorder();

    /**
     * The error lines recorded while the app runs.
     */
    public DebugRecorder getDebugRecorder() {
        return mDebugRecorder;
    }

    private FileLogger mFileLogger;

    /**
     * The info lines written to logs/app.log.
     */
    public synchronized FileLogger getFileLogger() {
        if (mFileLogger == null) {
            mFileLogger = new FileLogger(new java.io.File(com.lemon.faceu.common.config.PathConfig.logsPath, "app.log"));
        }
        return mFileLogger;
    }

    int mTokenFrozenState;

    public void setLoginFlags(boolean thirdLogin, boolean needRefresh) {
        mThirdLogin = thirdLogin;
        mNeedRefresh = needRefresh;
    }

    public boolean needsRefresh() {
        return mNeedRefresh;
    }

    /**
     * The reason the server froze the login token: 0 none, 1 signed in on another device, 2
     * certificate expired (the "mainactivity:kickoffreason" of the force_offline broadcast).
     */
    public int getTokenFrozenState() {
        return mTokenFrozenState;
    }

    public void setTokenFrozenState(int state) {
        mTokenFrozenState = state;
    }

    /**
     * Whether the account core is set up: after a login, or at start from the last login.
     */
    public boolean isInitialized() {
        return isAccountReady();
    }

    public boolean isAccountReady() {
        // Both a non-null uid and a non-empty token are needed, so an account with only one of
        // them counts as not ready.
        return null != mAccount.getUid() && !StringUtils.isEmpty(mAccount.getToken());
    }

    public boolean isAppForeground() {
        return mForeground;
    }

    /**
     * The talker whose chat screen is open, null when none is.
     */
    public void setCurrentTalker(String talkerId) {
        mCurrentTalker = talkerId;
    }

    public String getChattingTalkerId() {
        return mCurrentTalker;
    }

    /**
     * Set by the chat screen while it shows; its chat notifications are not shown meanwhile.
     */
    public void setChatForeground(boolean chatForeground) {
        mChatForeground = chatForeground;
    }

    public boolean isChatNotifyMuted() {
        return mChatForeground;
    }

    /**
     * Set by the session list while it shows; chat notifications are not shown meanwhile.
     */
    public void setSessionVisible(boolean sessionVisible) {
        mSessionVisible = sessionVisible;
    }

    public boolean isChatNotifyHidden() {
        return mSessionVisible;
    }

    /**
     * A part registered once the account is open (a login restored at start) is set up for it at
     * once, as if it had been there at the login.
     */
    public void registerSubCore(String name, AccountLifecycle subCore) {
        mSubCores.put(name, subCore);
        // Without a ready account, the sub-core only gets onAccountPostSet at the next
        // openAccount.
        if (isAccountReady()) {
            subCore.onAccountPostSet();
        }
    }

    /**
     * Keeps the login in t_login (the newest row with a token is restored at the next start) and
     * sets the account, which opens its database and storages.
     */
    public void saveAccountInfo(String uid, String account, String faceuid, String phone, int sex, String token,
                                String nickname, String figureUrl, String key, String introPic, String introVideo,
                                boolean blockFriends, int introStatus, int likeCount) {
        LoginInfo info = new LoginInfo();
        info.setUid(uid);
        info.setLoginType(mLoginType);
        info.setFaceuid(faceuid);
        info.setPhone(phone);
        // The typed account is stored as an e-mail only when it looks like one; the phone always
        // comes from the phone parameter.
        if (LoginHelper.isEmail(account)) {
            info.setEmail(account);
        }
        info.setSex(sex);
        info.setToken(token);
        info.setNickname(nickname);
        info.setFigureUrl(figureUrl);
        info.setIntroPic(introPic);
        info.setIntroVideo(introVideo);
        info.setBlockFriend(blockFriends);
        info.setIntroStatus(introStatus);
        info.setLikeCount(likeCount);
        // The current time makes this row the newest, so restoreLastLogin picks it at the next
        // start.
        info.setLoginTime(System.currentTimeMillis());
        LoginHelper.saveLoginInfo(info);
        mAccountName = account;
        mAccount.setFigureUrl(figureUrl);
        mAccount.setLikeCount(likeCount);
        // On a fresh login the male and female like counts start at 0, while restoreLastLogin
        // loads them from the stored login.
        mAccount.setMaleLikeCount(0);
        mAccount.setFemaleLikeCount(0);
        openAccount(uid, nickname, phone, faceuid, sex, token, introPic, introVideo, blockFriends, introStatus);
    }

    /**
     * Logout: the parts living with the account are told first, then the account's storages and
     * database are closed and its token is cleared, so the next start does not restore it.
     */
    public void resetAccount() {
        String uid = mAccount.getUid();
        // While onAccountReset runs, the account's storages are still open and its uid is still
        // set.
        for (AccountLifecycle subCore : mSubCores.values()) {
            subCore.onAccountReset();
        }
        mAccount.releaseStorages();
        mAccount.setFigureUrl(null);
        mAccount.setLikeCount(0);
        mAccount.setMaleLikeCount(0);
        mAccount.setFemaleLikeCount(0);
        if (null != uid) {
            // Only the uid and an empty token are set on this info, so restoreLastLogin no longer
            // picks that login row.
            LoginInfo info = new LoginInfo();
            info.setUid(uid);
            info.setToken("");
            LoginHelper.saveLoginInfo(info);
        }
        // The account name is cleared, but the login type and the token-frozen state keep their
        // values.
        mAccountName = null;
    }
}
