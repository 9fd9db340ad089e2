/*
 * Keeps the logged-in account's profile values and the storages that read and write its data.
 * login first runs releaseStorages, which clears the identity fields and closes every open storage
 * and the old database helper. It then records the new profile, opens a FaceuDbOpenHelper for the
 * new uid and builds eight storages over it at once. The contact, ApplyFriendStorage, message,
 * session, image, video, story and VoIP storages are instead built by their getters on first use,
 * over whatever helper is current. login must therefore come before those getters; called earlier,
 * they build their storage over a null helper. Message ids come from an atomic counter, and the
 * newest server msgid comes from the message storage.
 */
package com.lemon.faceu.common.storage;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.advertisement.AdvertisementStorage;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 帐号的缓存信息
 */
public class AccountStorage {
    /**
     * Storages from here to extStorage that login builds: settings, failedScene, massInfo,
     * massTalkers, minorityExt, friendReg, emoji and ext. Their plain getters return null before
     * the first login and after releaseStorages.
     */
    UserConfig settings;
    FailedSceneStorage failedSceneStorage;
    MassInfoStorage massInfoStorage;
    MassTalkersInfoStorage massTalkersStorage;
    /**
     * contactStorage, modContactStorage, msgStorage, sessionStorage, imgMsgStorage,
     * videoInfoStorage, storyStorage and voipMsgStorage stay null until their getters create them.
     */
    ContactStorage contactStorage;
    ApplyFriendStorage modContactStorage;
    MessageInfoStorage msgStorage;
    SessionInfoStorage sessionStorage;
    ImgInfoStorage imgMsgStorage;
    MinorityExtStorage minorityExtStorage;
    FriendRegStorage friendRegStorage;
    EmojiStorage emojiStorage;
    VideoInfoStorage videoInfoStorage;
    StoriesStorage storyStorage;
    VoipMsgStorage voipMsgStorage;
    AdvertisementStorage extStorage;
    /**
     * Not built over the database and never closed by releaseStorages, so one instance outlives
     * every login.
     */
    CacheManager cacheManager;

    /**
     * releaseStorages resets only uid through signature. The intro, block, rank, figure and like
     * fields keep their values, and login overwrites just the intro and block ones.
     */
    String uid = null;
    String nickname = null;
    String phone = null;
    String account = null;
    int sex = 0;
    String token = null;
    String remark = null;
    String signature = null;
    String introPicUrl = null;
    String introVideoUrl = null;
    boolean blockFriends = false;
    int introStatus = 0;
    int introStatusExt = 0;
    int rankValue = 0;
    int rankFlag = 0;
    String figureUrl = null;
    int likeCount = 0;
    int maleLikeCount = 0;
    int femaleLikeCount = 0;

    /**
     * -1 means not loaded yet. setMaxMsgId only raises it, and neither login nor releaseStorages
     * resets it.
     */
    long maxMsgId = -1;

    /**
     * Helper for the current uid, shared by every storage built since login; null before login and
     * after release.
     */
    FaceuDbOpenHelper database;

    /**
     * How many times login ran in this process.
     */
    int loginTime = 0;

    public int getLoginTime() {
        return loginTime;
    }

    public void login(String uid, String nickname, String phone, String account,
                      int sex, String token, String remark, String signature, String picUrl
            , String videoUrl, boolean blockFriends, int introStatus, int introStatusExt) {
        // Counted before anything else, so every call raises the count whatever values it carries.
        loginTime++;
        Logger.d("AccountStorage", "sex: %d, introPicUrl: %s, introVideoUrl: %s, blockFriends: %b, introStatus: %d",
                sex, picUrl, videoUrl, blockFriends, introStatus);
        // Must come before the assignments: it nulls uid and the other identity fields, and closes
        // the previous account's storages and database.
        releaseStorages();
        this.uid = uid;
        this.nickname = nickname;
        this.phone = phone;
        this.account = account;
        this.sex = sex;
        this.token = token;
        this.remark = remark;
        this.signature = signature;
        this.introPicUrl = picUrl;
        this.introVideoUrl = videoUrl;
        this.blockFriends = blockFriends;
        this.introStatus = introStatus;
        this.introStatusExt = introStatusExt;

        // Opened with the new uid; every storage built below, and every lazy one built later, uses
        // this helper.
        database = new FaceuDbOpenHelper(AppContext.getInstance().getContext(), uid);
        settings = new UserConfig(database);
        failedSceneStorage = new FailedSceneStorage(database);
        massInfoStorage = new MassInfoStorage(database);
        massTalkersStorage = new MassTalkersInfoStorage(database);
        minorityExtStorage = new MinorityExtStorage(database);
        friendRegStorage = new FriendRegStorage(database);
        emojiStorage = new EmojiStorage(database);
        extStorage = new AdvertisementStorage(database);

        // login does not reset maxMsgId, so this logs whatever value it already held.
        Logger.i("AccountStorage", "login success, uid: %s, maxMsgId: %d", uid, maxMsgId);
    }

    /**
     * Each open storage is closed and its field nulled, so a lazy getter will build a fresh one.
     * The helper is closed last, after everything built over it. A second call finds every field
     * null and closes nothing more.
     */
    public void releaseStorages() {

        uid = null;
        nickname = null;
        phone = null;
        account = null;
        sex = 0;
        token = null;
        remark = null;
        signature = null;

        if (massInfoStorage != null) {
            massInfoStorage.close();
            massInfoStorage = null;
        }


        if (massTalkersStorage != null) {
            massTalkersStorage.close();
            massTalkersStorage = null;
        }

        if (failedSceneStorage != null) {
            failedSceneStorage.close();
            failedSceneStorage = null;
        }

        if (settings != null) {
            settings.close();
            settings = null;
        }

        if (modContactStorage != null) {
            modContactStorage.close();
            modContactStorage = null;
        }

        if (msgStorage != null) {
            msgStorage.close();
            msgStorage = null;
        }

        if (sessionStorage != null) {
            sessionStorage.close();
            sessionStorage = null;
        }

        if (imgMsgStorage != null) {
            imgMsgStorage.close();
            imgMsgStorage = null;
        }

        if (contactStorage != null) {
            contactStorage.close();
            contactStorage = null;
        }

        if (minorityExtStorage != null) {
            minorityExtStorage.close();
            minorityExtStorage = null;
        }

        if (friendRegStorage != null) {
            friendRegStorage.close();
            friendRegStorage = null;
        }

        if (emojiStorage != null) {
            emojiStorage.close();
            emojiStorage = null;
        }

        if (videoInfoStorage != null) {
            videoInfoStorage.close();
            videoInfoStorage = null;
        }

        if (storyStorage != null) {
            storyStorage.close();
            storyStorage = null;
        }

        if (voipMsgStorage != null) {
            voipMsgStorage.close();
            voipMsgStorage = null;
        }

        if (extStorage != null) {
            extStorage.close();
            extStorage = null;
        }

        if (database != null) {
            database.close();
            database = null;
        }
    }

    public MassInfoStorage getMassInfoStorage() {
        return massInfoStorage;
    }

    public MassTalkersInfoStorage getMassMemberStorage() {
        return massTalkersStorage;
    }

    public FailedSceneStorage getFailedSceneStorage() {
        return failedSceneStorage;
    }

    /**
     * The account's avatar was replaced by the upload that the server gave this URL for: the account's
     * picture URL is brought up to date, its cached contact is dropped and the listeners hear of the
     * change, so views of the account load the new avatar.
     */
    public void updateAvatar(String url) {
        // A null or empty url keeps the old figureUrl, but the eviction and the notice still
        // happen.
        if (!StringUtils.isEmpty(url)) {
            figureUrl = url;
        }
        // getContactStorage is called twice but returns one instance, creating it first if no
        // getter has done so yet.
        getContactStorage().evictEntry(uid);
        getContactStorage().notifyListeners(2, uid, -1);
    }

    /**
     * Lazy getter: it builds the storage over the current helper on the first call and returns
     * that instance until releaseStorages nulls it. The ApplyFriend, message, session, image,
     * video, story and VoIP getters work the same way.
     */
    public ContactStorage getContactStorage() {
        if (null == contactStorage) {
            contactStorage = new ContactStorage(database);
        }
        return contactStorage;
    }

    public ApplyFriendStorage getModContactStorage() {
        if (null == modContactStorage) {
            modContactStorage = new ApplyFriendStorage(database);
        }
        return modContactStorage;
    }

    public MessageInfoStorage getMsgStorage() {
        if (null == msgStorage) {
            msgStorage = new MessageInfoStorage(database);
        }
        return msgStorage;
    }

    public SessionInfoStorage getSessionStorage() {
        if (null == sessionStorage) {
            sessionStorage = new SessionInfoStorage(database);
        }
        return sessionStorage;
    }

    public ImgInfoStorage getImgMsgStorage() {
        if (null == imgMsgStorage) {
            imgMsgStorage = new ImgInfoStorage(database);
        }
        return imgMsgStorage;
    }

    /**
     * Built without the database and kept across logins.
     */
    public CacheManager getCacheManager() {
        if (null == cacheManager) {
            cacheManager = new CacheManager();
        }
        return cacheManager;
    }

    public UserConfig getSettings() {
        return settings;
    }

    public FriendRegStorage getFriendRegStorage() {
        return friendRegStorage;
    }

    public EmojiStorage getEmojiStorage() {
        return emojiStorage;
    }

    public MinorityExtStorage getMinorityExtStorage() {
        return minorityExtStorage;
    }

    public VideoInfoStorage getVideoInfoStorage() {
        if (null == videoInfoStorage) {
            videoInfoStorage = new VideoInfoStorage(database);
        }
        return videoInfoStorage;
    }


    public StoriesStorage getStoryStorage() {
        if (null == storyStorage) {
            storyStorage = new StoriesStorage(database);
        }
        return storyStorage;
    }

    public VoipMsgStorage getVoipMsgStorage() {
        if (null == voipMsgStorage) {
            voipMsgStorage = new VoipMsgStorage(database);
        }
        return voipMsgStorage;
    }

    /**
     * Seeded with the wall-clock milliseconds when this object is built. The counter is atomic, so
     * threads calling nextMsgId at the same time never get the same value.
     */
    private final AtomicLong msgId = new AtomicLong(System.currentTimeMillis());

    /**
     * A new id for the msgid field of each message request (feedback, pictures); ids grow from the
     * time the app started.
     */
    public long nextMsgId() {
        // Increments before returning: with a seed of 1000, the calls give 1001, then 1002, and so
        // on.
        return msgId.incrementAndGet();
    }

    public String getUid() {
        return uid;
    }

    /**
     * The faceu id the account logged in with.
     */
    public String getFaceuid() {
        return account;
    }

    public void setFaceuid(String faceuid) {
        account = faceuid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public int getSex() {
        return sex;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getToken() {
        return token;
    }

    public String getIntroPicUrl() {
        return introPicUrl;
    }

    public String getIntroVideoUrl() {
        return introVideoUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setBlockFriends(boolean blockFriends) {
        this.blockFriends = blockFriends;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIntroStatus(int introStatus) {
        this.introStatus = introStatus;
    }

    public int getIntroStatus() {
        return introStatus;
    }

    public void setIntroStatusExt(int introStatusExt) {
        this.introStatusExt = introStatusExt;
    }

    public void setRankValue(int rankValue) {
        this.rankValue = rankValue;
    }

    public int getRankValue() {
        return rankValue;
    }

    public void setRankFlag(int rankFlag) {
        this.rankFlag = rankFlag;
    }

    public int getRankFlag() {
        return rankFlag;
    }

    public AdvertisementStorage getExtStorage() {
        return extStorage;
    }

    /**
     * The remark wins when it has text; a null or empty remark falls back to the nickname.
     */
    public String getDisplayName() {
        String remark = getRemark();
        String nickname = getNickname();
        return StringUtils.isEmpty(remark) ? nickname : remark;
    }

    /**
     * The newest msgid of the messages handled, which requests carry. When not loaded yet, it is
     * taken from getMaxSvrId.
     */
    public long getMsgId() {
        // Loads on first use from the message storage, creating that storage if needed. If
        // getMaxSvrId gives -1 or less, maxMsgId stays -1 and the lookup repeats on the next call.
        if (maxMsgId == -1) {
            setMaxMsgId(getMsgStorage().getMaxSvrId());
        }
        return maxMsgId;
    }

    /**
     * Only moves upward: with maxMsgId at 50, passing 40 keeps 50 and passing 60 stores 60.
     */
    public void setMaxMsgId(long svrId) {
        if (svrId > maxMsgId) {
            maxMsgId = svrId;
        }
    }

    public String getFigureUrl() {
        return figureUrl;
    }

    public void setFigureUrl(String figureUrl) {
        this.figureUrl = figureUrl;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getMaleLikeCount() {
        return maleLikeCount;
    }

    public void setMaleLikeCount(int maleLikeCount) {
        this.maleLikeCount = maleLikeCount;
    }

    public int getFemaleLikeCount() {
        return femaleLikeCount;
    }

    public void setFemaleLikeCount(int femaleLikeCount) {
        this.femaleLikeCount = femaleLikeCount;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIntroPicUrl(String introPicUrl) {
        this.introPicUrl = introPicUrl;
    }

    public void setIntroVideoUrl(String introVideoUrl) {
        this.introVideoUrl = introVideoUrl;
    }
}
