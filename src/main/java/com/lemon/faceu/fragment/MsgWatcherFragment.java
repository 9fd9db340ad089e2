/*
 * Shows one received image or video message full screen, counts down its burn time on a progress
 * wheel, and marks it read and then finished in message storage. A caller invokes showMsg, which
 * resets state and runs startRead right away or, if the view is not yet created, from
 * onCreateView. startRead loads the message, checks its status and media, and persists the start
 * of reading before startShow loads the bitmap or video stream and posts the display to the main
 * thread. A 250 ms CountdownTimer polls checkIfReading; when reading ends, stopReading records the
 * final status and updates the session. The timer then either starts the talker's next message or
 * calls finishShow, which notifies the OnFinishListener and detaches listeners.
 */
package com.lemon.faceu.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.SinglePicRecvProcessor;
import com.lemon.faceu.common.events.CheckWatchingMsgEvent;
import com.lemon.faceu.common.events.RefreshScoreEvent;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.storage.VideoMsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.data.AppCoreManager;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.view.GestureRelativeLayout;
import com.lemon.faceu.videosend.VideoRecvProcessor;
import com.lemon.faceu.view.ProgressWheel;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MsgWatcherFragment extends Fragment {
    private static final String TAG = "MsgWatcherFragment";
    GestureRelativeLayout gestureLayout;
    ProgressWheel progressWheel;
    Button playButton;
    OnFinishListener finishListener;
    Animation fadeOutAnim;
    Animation fadeInAnim;
    /**
     * Null after reset; startRead fills it from the loaded message, and the skip map, session
     * updates and storage sums are all keyed by it.
     */
    String talkerId = null;
    /**
     * -1 makes startRead pick the talker's latest message and lets the timer go on to the next
     * one; any other value pins a single message and ends the show when it finishes.
     */
    long requestedMsgId = -1L;
    MsgInfo msgInfo = null;
    /**
     * Local id of the message now on screen, or -1 when none was found; the skip map and the
     * watching-query answer are compared against it.
     */
    long msgLocalId = -1L;
    /**
     * Length the wheel spans: the talker's summed burn and left times when following a talker, or
     * one message's remaining burn time when a single message was requested.
     */
    long totalTime;
    /**
     * Main-looper handler, so work posted from startShow, the storage listener or the player
     * always touches views on the UI thread.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by a swipe down; it stops the timeout handler from going on to the talker's next
     * message.
     */
    boolean userFlung = false;
    /**
     * Talker id to the local id that was skipped or whose playback stopped; checkIfReading ends
     * reading when the current message id matches the entry.
     */
    Map<String, Long> lastMsgIdByTalker = new HashMap();
    ImageView imageView;
    CountdownTimer timer = null;
    /**
     * Set when showMsg runs before the views exist, so onCreateView can start reading once
     * imageView is available.
     */
    boolean pendingShowMsg = false;
    RelativeLayout videoContainer;
    StoryPlayer videoPlayer;

    /**
     * Answers a CheckWatchingMsgEvent with the current talker and message id; it is registered in
     * showMsg and removed in finishShow.
     */
    EventListener checkWatchingListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            CheckWatchingMsgEvent e = (CheckWatchingMsgEvent) event;
            e.watchingMsgId = MsgWatcherFragment.this.talkerId;
            e.watchedTime = MsgWatcherFragment.this.msgLocalId;
            return false;
        }
    };

    GestureRelativeLayout.GestureListener gestureListener = new GestureRelativeLayout.GestureListener() {
        @Override
        public void onSwipeLeft() {
            // Marking the current id as skipped makes the next timer tick end reading; the timeout
            // handler then goes on or finishes depending on requestedMsgId and userFlung.
            Logger.i(MsgWatcherFragment.TAG, "skip msgLocalId : " + MsgWatcherFragment.this.msgLocalId);
            MsgWatcherFragment.this.lastMsgIdByTalker.put(MsgWatcherFragment.this.talkerId, MsgWatcherFragment.this.msgLocalId);
        }

        @Override
        public void onSwipeRight() {
        }

        @Override
        public void onSwipeDown() {
            // Unlike a left swipe, the flag also stops the viewer from going on to the next
            // message, so the show finishes after this one.
            MsgWatcherFragment.this.userFlung = true;
            Logger.i(MsgWatcherFragment.TAG, "onFling, talkerid:%s, msglocalid:%d", new Object[]{MsgWatcherFragment.this.talkerId, Long.valueOf(MsgWatcherFragment.this.msgLocalId)});
            MsgWatcherFragment.this.lastMsgIdByTalker.put(MsgWatcherFragment.this.talkerId, MsgWatcherFragment.this.msgLocalId);
        }

        @Override
        public void onClick() {
        }
    };
    /**
     * Storage change hook: when op is 0 and the viewer follows a talker (no requested id) with a
     * live wheel, a new image or video message grows the total time, and the wheel is updated on
     * the UI thread.
     */
    LongKeyCache.LongEventListener msgChangeListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int op, final long localId, int key) {
            if (op == 0 && MsgWatcherFragment.this.progressWheel != null && -1L == MsgWatcherFragment.this.requestedMsgId) {
                MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(localId);
                if (msgInfo != null && (msgInfo.getMsgType() == 700 || msgInfo.getMsgType() == 1)) {
                    // Same status set and sums as in startRead, so both compute totalTime the same
                    // way.
                    int types[] = new int[]{4, 5, 6, 7, 8};
                    MsgWatcherFragment.this.totalTime = AppContext.getInstance().getAccount().getMsgStorage().sumBurnTime(MsgWatcherFragment.this.talkerId, types);
                    MsgWatcherFragment.this.totalTime = MsgWatcherFragment.this.totalTime + AppContext.getInstance().getAccount().getMsgStorage().sumLeftTime(MsgWatcherFragment.this.talkerId, types);
                    MsgWatcherFragment.this.uiHandler.post(new Runnable() {
                        public void run() {
                            MsgWatcherFragment.this.progressWheel.setTotalTime(MsgWatcherFragment.this.totalTime);
                        }

                    });
                }
            }
        }

    };

    /**
     * Runs on the main looper every 250 ms once started; each tick that finds reading over
     * persists the end and then either continues or closes.
     */
    CountdownTimer.TimerListener timeoutListener = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            if (!MsgWatcherFragment.this.checkIfReading()) {
                Logger.i(MsgWatcherFragment.TAG, "onTimeout, end reading, talkerid: %s, msgLocalId: %d, burntime_start: %d, burntime_last: %d", new Object[]{MsgWatcherFragment.this.talkerId, Long.valueOf(MsgWatcherFragment.this.msgLocalId), Long.valueOf(MsgWatcherFragment.this.msgInfo.getStartReadTime()), Long.valueOf(MsgWatcherFragment.this.msgInfo.getBurnTime())});
                MsgWatcherFragment.this.stopReading();
                // Goes on to the next message only when following a talker and the user did not
                // swipe down; otherwise the whole show ends.
                if (-1L == MsgWatcherFragment.this.requestedMsgId && !MsgWatcherFragment.this.userFlung) {
                    Logger.i(MsgWatcherFragment.TAG, "onTimeout, showMsg");
                    MsgWatcherFragment.this.startRead();
                } else {
                    Logger.i(MsgWatcherFragment.TAG, "onTimeout, finishShow");
                    MsgWatcherFragment.this.finishShow();
                }
            }
        }
    };


    /**
     * Callbacks from StoryPlayer for video messages; the wheel and timer for video wait for
     * onStart instead of starting in startShow.
     */
    StoryPlayer.PlayerListener playerListener = new StoryPlayer.PlayerListener() {
        @Override
        public void onStart() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // gestureLayout is nulled in onDestroyView and msgInfo in finishShow, so a
                    // start that arrives after either does nothing.
                    if (gestureLayout != null && msgInfo != null) {
                        // A non-null tag means startShow set a cover bitmap; without it the image
                        // stays hidden.
                        if(imageView.getTag() !=null) {
                            imageView.setVisibility(View.VISIBLE);
                        }
                        progressWheel.setTimes(totalTime, msgInfo.getStartReadTime(), msgInfo.getBurnTime());

                        Logger.d(TAG,"set start time mTotalTime:"+totalTime
                                +"startTime:"+ CommonUtils.currentTimeSeconds()+"burnTime:"+msgInfo.getBurnTime());

                        // For videos the countdown starts only here, so buffering before playback
                        // does not use up burn time.
                        startTimer();
                    }
                }
            });
        }

        @Override
        public void onStop() {

            // Recording the id as skipped lets the next timer tick see the end of playback through
            // checkIfReading.
            MsgWatcherFragment.this.lastMsgIdByTalker.put(MsgWatcherFragment.this.talkerId, MsgWatcherFragment.this.msgLocalId);
        }

        @Override
        public void onInterrupted() {
            // Pausing the wheel keeps checkIfReading returning true, so the timer does not end the
            // message while playback is stalled; the play button lets the user resume.
            playButton.setVisibility(View.VISIBLE);
            progressWheel.pause();
        }

        @Override
        public void onReady() {
            // Hides the play button and resumes the wheel once playback can go on.
            playButton.setVisibility(View.GONE);
            progressWheel.resume();
        }

        @Override
        public void released() {
            // Only the play button is touched here; the wheel and timer are left as they are.
            playButton.setVisibility(View.GONE);
        }
    };

    public MsgWatcherFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the viewer layout and keeps references to the image, wheel, video container and
        // play button used by startShow and the player callbacks.
        gestureLayout = (GestureRelativeLayout) inflater.inflate(R.layout.layout_showimage, container, false);
        imageView = (ImageView) gestureLayout.findViewById(R.id.imageview_showimage);
        progressWheel = (ProgressWheel) gestureLayout.findViewById(R.id.pw_showimage_lefttime);
        videoContainer = (RelativeLayout) gestureLayout.findViewById(R.id.vv_video_container);
        playButton = (Button) gestureLayout.findViewById(R.id.btn_play);
        // The play button resumes the player after onInterrupted showed it; the surrounding calls
        // only trace the click.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                videoPlayer.resume();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        gestureLayout.setOnGestureEventListener(this.gestureListener);
        this.fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
        this.fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        // The player is created here, so finishShow and stopReading, which call videoPlayer.stop,
        // need the view to have been created first.
        videoPlayer = new StoryPlayer(videoContainer);
        // Finishes a showMsg that arrived before the views existed; the flag is cleared after
        // startRead so it runs once.
        if (pendingShowMsg) {
            Logger.i(TAG, "onCreateView showMsg");
            startRead();
            pendingShowMsg = false;
        }

        // Publishes a visibility event with visible set to false while the viewer is shown.
        ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
        event.visible = false;
        EventPool.getInstance().publish(event);
        return gestureLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so pending player callbacks can tell the view is gone.
        gestureLayout = null;
        Logger.i(TAG, "onDestroyView");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Back ends reading and closes the viewer in the same order as a timeout: persist the end
     * first, then notify and detach.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            Logger.i(TAG, "key back, finish show");
            stopReading();
            finishShow();
        }

        // Every key is consumed, not only back.
        return true;
    }

    /**
     * Returns the viewer to following-a-talker mode with no current message, empty skip map and no
     * fling.
     */
    void reset() {
        this.requestedMsgId = -1L;
        this.msgLocalId = -1L;
        this.talkerId = null;
        this.lastMsgIdByTalker.clear();
        this.userFlung = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen while a message is loaded ends it as read, the same as a back press.
        if (msgInfo != null) {
            stopReading();
            finishShow();
        }
    }

    /**
     * Stores the id after reset, so requestedMsgId is the id passed in when startRead runs.
     */
    public void showMsg(long localId) {
        reset();
        requestedMsgId = localId;
        if (imageView != null) {
            Logger.i(TAG, "showOneMsg showMsg");
            startRead();
        } else {
            pendingShowMsg = true;
        }

        // Registered on each call; finishShow removes it again.
        EventPool.getInstance().addListener("CheckWatchingMsgEvent", checkWatchingListener);
    }

    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Closes the viewer: notifies the listener, stops video and timer, detaches both listeners and
     * clears msgInfo so later stopReading and startShow calls do nothing.
     */
    void finishShow() {
        Logger.i(TAG, "finish show");
        if (this.finishListener != null) {
            this.finishListener.onFinish();
        }

        videoPlayer.stop();
        if (this.timer != null) {
            this.timer.stop();
        }

        AppCoreManager.getInstance().refreshLastCheckTime();
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(0, msgChangeListener);
        EventPool.getInstance().removeListener("CheckWatchingMsgEvent", checkWatchingListener);
        msgInfo = null;
    }

    /**
     * Picks the message to show, checks that its media and status allow reading, persists the
     * start of reading and hands off to startShow, or calls finishShow whenever a check fails.
     */
    void startRead() {
        Bitmap bitmap = null;
        if (this.progressWheel != null) {
            // Clears the wheel from any previous message before the next is chosen, since the
            // timer can call this again for the talker's next message.
            this.progressWheel.reset();
        }

        // With no requested id, the talker's latest message is chosen; after a reset talkerId is
        // null, so this path depends on talkerId already set by an earlier read.
        if (-1L == requestedMsgId) {
            this.msgLocalId = ChatMsgHelper.getLatestLocalId(this.talkerId);
        } else {
            msgLocalId = requestedMsgId;
        }

        if (-1L == msgLocalId) {
            Logger.d(TAG, "can't find msg for show");
            finishShow();
        } else {
            MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(msgLocalId);
            MsgWatcherFragment.this.msgInfo = msgInfo;
            if (msgInfo == null) {
                Logger.e(TAG, "msgInfo is null");
                finishShow();
            } else {
                this.talkerId = msgInfo.getTalkerId();
                // Following a talker, the wheel spans the burn plus left time of that talker's
                // messages in statuses 4 to 8.
                if (-1L == requestedMsgId) {
                    int types[] = new int[]{4, 5, 6, 7, 8};
                    this.totalTime = AppContext.getInstance().getAccount().getMsgStorage().sumBurnTime(this.talkerId, types);
                    this.totalTime = this.totalTime + AppContext.getInstance().getAccount().getMsgStorage().sumLeftTime(this.talkerId, types);

                } else {
                    // A single message already at status 8 gets only what remains: for burn 10,
                    // start 100 and now 104, totalTime is 10 - (104 - 100) = 6.
                    if (msgInfo.getStatus() == 8) {
                        this.totalTime = msgInfo.getBurnTime() - (CommonUtils.currentTimeSeconds() - msgInfo.getStartReadTime());
                    } else {
                        this.totalTime = msgInfo.getBurnTime();
                    }
                }
                // A message at status 8 whose burn has expired is moved to 9 and the viewer
                // closes; the session event is published only if both the status write and the
                // session update succeed.
                if (msgInfo.getStatus() == 8 && msgInfo.isBurnExpired()) {
                    msgInfo.setStatus(9);
                    msgInfo.setStatusTime(CommonUtils.currentTimeSeconds());
                    if (AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), 9)) {
                        if (ChatMsgHelper.updateSessionLocalId(this.talkerId)) {
                            UpdateSingleSessionCurmsgEvent curmsgEvent = new UpdateSingleSessionCurmsgEvent();
                            curmsgEvent.msgContent = this.talkerId;
                            EventPool.getInstance().publish(curmsgEvent);
                        }
                    }
                    finishShow();
                } else if (msgInfo.getStatus() == 8) {
                    this.startShow();
                    AppCoreManager.getInstance().setAccountTag(msgInfo.getTalkerId());
                    AppCoreManager.getInstance().setLastSyncTime(msgInfo.getLocalId());
                } else {
                    String url = null;
                    String cipherStr = null;
                    // Image messages give a URL and an optional cipher; video messages give only a
                    // cover URL, so they are always loaded without a key.
                    if (msgInfo.getMsgType() == 1) {
                        ImgMsgInfo imgMsgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msgInfo.getExtInfoId());
                        url = imgMsgInfo.getImageUrl();
                        cipherStr = imgMsgInfo.getCipherStr();
                    } else if (msgInfo.getMsgType() == 700) {


                        VideoMsgInfo videoMsgInfo = AppContext.getInstance().getAccount().getVideoInfoStorage().getVideoMsg(msgInfo.getExtInfoId());
                        url = videoMsgInfo.getCoverUrl();
                    }

                    if (!StringUtils.isEmpty(url)) {
                        if (StringUtils.isEmpty(cipherStr)) {
                            bitmap = BitmapLoader.loadFromStream(ImageOptions.getDefault(), url);
                        } else {
                            // With a cipher, the URL is treated as a prefixed local path: the
                            // prefix is cut off and the file is decoded with the key.
                            String filePath = url.substring("encpic://".length());
                            bitmap = BitmapLoader.loadFromEncodedFile(ImageOptions.getDefault(), filePath, StringUtils.decodeKey(cipherStr));
                        }
                    }

                    // A URL whose bitmap cannot be loaded yet starts the matching receive
                    // processor for the message and closes the viewer instead of showing it.
                    if (!StringUtils.isEmpty(url) && bitmap == null) {
                        if (msgInfo.getMsgType() == 1) {
                            new SinglePicRecvProcessor().start(msgInfo.getLocalId());
                        } else if (msgInfo.getMsgType() == 700) {
                            new VideoRecvProcessor().startProcessing(msgInfo.getLocalId());
                        }

                        Logger.i(TAG, "startReadInternal, read stop, bitmap not ready, talkerid:%s, localid:%d", new Object[]{this.talkerId, Long.valueOf(msgLocalId)});
                        finishShow();
                    } else {
                        // A video also needs its file in the image cache under the hashed video
                        // URL; if it is absent, it is fetched and the viewer closes.
                        if (msgInfo.getMsgType() == 700) {

                            VideoMsgInfo videoMsgInfo = AppContext.getInstance().getAccount().getVideoInfoStorage().getVideoMsg(msgInfo.getExtInfoId());

                            if (null == ImageOptions.getCachedPath(ImageOptions.getDefault(), FileUtil.hashFileName(videoMsgInfo.getVideoUrl()), null)) {
                                new VideoRecvProcessor().startProcessing(msgInfo.getLocalId());
                                finishShow();
                                return;
                            }
                        }

                        // Only a message at status 6 can start reading; any other status starts
                        // the receive processor again and closes.
                        if (msgInfo.getStatus() != 6) {
                            if (msgInfo.getMsgType() == 1) {
                                new SinglePicRecvProcessor().start(msgInfo.getLocalId());
                            } else if (msgInfo.getMsgType() == 700) {
                                new VideoRecvProcessor().startProcessing(msgInfo.getLocalId());
                            }


                            Logger.e(TAG, "startReadInternal, msg status is not recvsucc:%d", new Object[]{Integer.valueOf(msgInfo.getStatus())});
                            finishShow();
                        } else {
                            // The in-memory status becomes 8 here; storage gets the start of
                            // reading through updateStartReadTime below.
                            msgInfo.setStatus(8);
                            msgInfo.setStatusTime(CommonUtils.currentTimeSeconds());
                            // The unread count is zeroed unless it is -1, which is left as it is.
                            if (AppContext.getInstance().getAccount().getSessionStorage().getSession(this.msgInfo.getTalkerId()).getUnreadCount() != -1) {
                                AppContext.getInstance().getAccount().getSessionStorage().setUnreadCount(this.talkerId, 0);
                            }
                            // A returned 0 means the start time was not stored; in that case only
                            // an error is logged, and no display, read mark or timer follows.
                            long startReadTime = AppContext.getInstance().getAccount().getMsgStorage().updateStartReadTime(msgInfo.getLocalId());
                            Logger.i(TAG, "startReadInternal, updateStartReadTime, msgLocalId: %d, startReadTime: %d", new Object[]{msgInfo.getLocalId(), startReadTime});
                            if (startReadTime == 0L) {
                                Logger.e(TAG, "startReadInternal, updateMsgStartRead fail, startReadTime == 0");
                            } else {
                                msgInfo.setStartReadTime(startReadTime);
                                this.startShow();
                                AppCoreManager.getInstance().setAccountTag(msgInfo.getTalkerId());
                                AppCoreManager.getInstance().setLastSyncTime(msgInfo.getLocalId());
                                this.sendReadEvent(msgInfo.getTalkerId());
                                // The receive score is raised only for messages from other
                                // talkers: not the fixed id in the condition and not the account
                                // itself.
                                if (!msgInfo.getTalkerId().equals("10000@user") && !msgInfo.getTalkerId().equals(AppContext.getInstance().getAccount().getUid())) {
                                    ContactsInfo selfContact = AppContext.getInstance().getAccount().getContactStorage().getContact(AppContext.getInstance().getAccount().getUid());
                                    if (selfContact != null) {
                                        int recvScore = selfContact.getRecvScore();
                                        // A negative stored score is treated as 0, so the first
                                        // counted message gives 1.
                                        if (recvScore < 0) {
                                            recvScore = 0;
                                        }

                                        recvScore = recvScore + 1;
                                        ContactsInfo scoreUpdate = new ContactsInfo();
                                        scoreUpdate.setUid(AppContext.getInstance().getAccount().getUid());
                                        scoreUpdate.setRecvScore(recvScore);
                                        AppContext.getInstance().getAccount().getContactStorage().updateContact(scoreUpdate);
                                        RefreshScoreEvent event = new RefreshScoreEvent();
                                        EventPool.getInstance().publish(event);
                                    }
                                }

                                // Reports the message as read to the dispatcher chosen by the
                                // talker's conversation type, using its server id and the value 8.
                                BatchSenderFactory.getDispatcher(BatchSenderFactory.getConversationType(msgInfo.getTalkerId())).markRead(msgInfo.getTalkerId(), 8, msgInfo.getSrvId());

                                // The timer is created once and reused; start restarts it with a
                                // 250 ms delay and period.
                                if (this.timer == null) {
                                    this.timer = new CountdownTimer(Looper.getMainLooper(), this.timeoutListener);
                                }

                                this.timer.start(250L, 250L);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends reading of the current message: persists status 9, clears the image cipher, points the
     * session at the talker's next message and stops the timer and video. It does nothing if
     * finishShow already cleared msgInfo.
     */
    void stopReading() {
        if (this.msgInfo == null) {
            Logger.e(TAG, "have finished?");
        } else {
            msgInfo.setStatus(9);
            msgInfo.setStatusTime(CommonUtils.currentTimeSeconds());
            boolean ret = AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgInfo.getLocalId(), 9);
            Logger.i(TAG, "onTimeout, updateStatusReadEnd, msgLocalId: %d ret:%b", new Object[]{msgInfo.getLocalId(), ret});
            // For image messages the stored cipher is set to null, so later loads of this image no
            // longer take the decoding path.
            if (msgInfo.getMsgType() == 1) {
                long imgLocalId = msgInfo.getExtInfoId();
                ImgMsgInfo imgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(imgLocalId);
                if (imgInfo != null) {
                    imgInfo.setCipherStr(null);
                    boolean updRet = AppContext.getInstance().getAccount().getImgMsgStorage().update(imgLocalId, imgInfo);
                    Logger.i(TAG, "onTimeout, image updateCipher msgLocalId: %d, imglocalid: %d, updret: %b", new Object[]{Long.valueOf(msgLocalId), Long.valueOf(imgLocalId), Boolean.valueOf(updRet)});
                }

            }
            // The latest message is looked up again after this one was set to status 9, and the
            // session's last-message fields are pointed at it.
            long nextLocalId = ChatMsgHelper.getLatestLocalId(this.talkerId);
            Logger.i(TAG, "onTimeout, next localid:%d", new Object[]{Long.valueOf(nextLocalId)});
            if (-1L != nextLocalId) {
                MsgInfo nextInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(nextLocalId);
                AppContext.getInstance().getAccount().getSessionStorage().updateLastMsg(this.talkerId, nextInfo.getLocalId(), nextInfo.getCreateTime());
                UpdateSingleSessionCurmsgEvent curmsgEvent = new UpdateSingleSessionCurmsgEvent();
                curmsgEvent.msgContent = this.talkerId;
                EventPool.getInstance().publish(curmsgEvent);
            } else if (ChatMsgHelper.updateSessionLocalId(this.talkerId)) {
                UpdateSingleSessionCurmsgEvent curmsgEvent = new UpdateSingleSessionCurmsgEvent();
                curmsgEvent.msgContent = this.talkerId;
                EventPool.getInstance().publish(curmsgEvent);
            }

            // Sent in both branches, so session status listeners hear of the end of reading
            // whether or not a next message exists.
            this.sendReadEvent(this.talkerId);
            Logger.i(TAG, "stopTimer");
            if (this.timer != null) {
                this.timer.stop();
            }
            videoPlayer.stop();
        }
    }


    /**
     * Returns true while the current message should keep showing; the timeout handler ends it as
     * soon as this returns false.
     */
    boolean checkIfReading() {
        boolean bReading = true;

        // A paused wheel, for example while video playback is interrupted, always counts as still
        // reading, even if the message was skipped.
        if (progressWheel.isPaused()) {
            return bReading;
        }

        boolean bTimerShouldStop = false;

        // Skip check: a swipe or the end of video playback put this message's id into the map for
        // its talker.
        if ((this.lastMsgIdByTalker.containsKey(this.talkerId)) && ((this.lastMsgIdByTalker.get(this.talkerId).longValue() == this.msgLocalId))) {
            bTimerShouldStop = true;

            Logger.i(TAG, "checkIfReading skip msg");
        }

        // Time check: reading ends once the played time reaches the message's burn time, e.g. 10
        // played against a burn time of 10.
        if (progressWheel.getAlreadyPlayedTime() >= msgInfo.getBurnTime()) {
            bTimerShouldStop = true;

            Logger.i(TAG, timer.getTimerId()
                    + ": timer stop ? checkIfReading timeout alreadyPlayedTime:"
                    + progressWheel.getAlreadyPlayedTime()
                    + "burnTime : "+msgInfo.getBurnTime());
        }

        return !bTimerShouldStop;
    }

    /**
     * Loads the media for msgInfo on the calling thread, then posts the view changes to the UI
     * thread; image messages start the countdown there, videos wait for the player's onStart.
     */
    public void startShow() {
        // Local copy so the checks and loads below work on one message even if finishShow clears
        // the field meanwhile.
        MsgInfo msgInfo = this.msgInfo;
        if (msgInfo == null) {
            return;
        }

        String url = null;
        String cipherStr = null;
        InputStream is = null;
        if (msgInfo.getMsgType() == 1) {
            ImgMsgInfo imgMsgInfo = AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msgInfo.getExtInfoId());
            url = imgMsgInfo.getImageUrl();
            cipherStr = imgMsgInfo.getCipherStr();
        } else if (msgInfo.getMsgType() == 700) {
            VideoMsgInfo videoMsgInfo = AppContext.getInstance().getAccount().getVideoInfoStorage().getVideoMsg(msgInfo.getExtInfoId());
            url = videoMsgInfo.getCoverUrl();
            cipherStr = null;
            is = ImageOptions.openStream(ImageOptions.getDefault(), FileUtil.hashFileName(videoMsgInfo.getVideoUrl()), null);
        }

        Logger.i(TAG, "startShow, getmsginfo, talkerid:%s, msgLocalid:%d", new Object[] {talkerId, msgLocalId});
        final long startTime = msgInfo.getStartReadTime();
        final long burnTime = msgInfo.getBurnTime();
        // With any of the three times zero or negative, nothing is displayed and no timer starts.
        if (totalTime <= 0 || startTime <= 0 || burnTime <= 0) {
            return;
        }


        // Same loading rule as in startRead: plain stream without a cipher, decoded file with one.
        Bitmap bmp = null;
        if(!StringUtils.isEmpty(url)) {
            if (StringUtils.isEmpty(cipherStr)) {
                bmp = BitmapLoader.loadFromStream(ImageOptions.getDefault(), url);
            } else {
                String filePath = url.substring("encpic://".length());
                bmp = BitmapLoader.loadFromEncodedFile(ImageOptions.getDefault(), filePath, StringUtils.decodeKey(cipherStr));
            }
        }

        Logger.i(TAG, "startShow, loadbitmap finish, talkerid:%s, msgLocalid:%d", new Object[] {talkerId, msgLocalId});

        final Bitmap bitmapToShow = bmp;
        final InputStream streamToPlay = is;
        // Views are only touched on the main looper, since startShow can be reached from the timer
        // or from other threads.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "startShow on ui thread");
                // The tag records whether a cover bitmap was set; the player's onStart reads it to
                // decide whether to show the image.
                if(bitmapToShow!=null) {
                    imageView.setImageBitmap(bitmapToShow);
                    imageView.setTag(Boolean.TRUE);
                }
                else {
                    imageView.setVisibility(View.GONE);
                    imageView.setTag(null);
                }

                if(streamToPlay==null) {
                    videoContainer.setVisibility(View.GONE);
                }
                else {
                    videoContainer.setVisibility(View.VISIBLE);
                    videoPlayer.playStream(streamToPlay,playerListener,false);

                    Logger.d(TAG,"showVideo");
                }

                // Image messages start the wheel and timer right away; this reads the field again,
                // so a message cleared by finishShow in the meantime starts nothing.
                if(MsgWatcherFragment.this.msgInfo!=null&&MsgWatcherFragment.this.msgInfo.getMsgType()==1) {
                    imageView.setVisibility(View.VISIBLE);
                    progressWheel.setTimes(totalTime, msgInfo.getStartReadTime(), msgInfo.getBurnTime());
                    startTimer();
                }

            }
        });
    }



    /**
     * Creates the main-looper timer on first use and restarts it at 250 ms, the same tick rate
     * that startRead uses.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new CountdownTimer(Looper.getMainLooper(), timeoutListener);
        }
        timer.start(250L, 250L);
    }

    /**
     * Publishes a session status update for the given talker id, which both startRead and
     * stopReading pass in.
     */
    void sendReadEvent(String msgContent) {
        UpdateSingleSessionStatusEvent statusEvent = new UpdateSingleSessionStatusEvent();
        statusEvent.sessionId = msgContent;
        EventPool.getInstance().publish(statusEvent);
    }

    /**
     * Called first in finishShow, each time the viewer closes, before the video and timer are
     * stopped.
     */
    public interface OnFinishListener {
        void onFinish();
    }
}
