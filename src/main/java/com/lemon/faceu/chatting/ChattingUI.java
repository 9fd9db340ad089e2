/*
 * Runs one chat screen with a single contact: a message list backed by ChattingAdapter, a text
 * box, a picture button and a voice-call button. Setup happens in initContent, which finds the
 * views and then calls handleIntent to pick the talker, build the adapter and set the title.
 * Storage listeners raise a counter in the title bar when qualifying changes touch other
 * conversations. Registrations come in pairs: the adapter and the screenshot observer follow
 * onResume and onPause, while the storage listeners follow initContent and onDestroy. The talkerId
 * field is shared by every sender, listener and handler, and unreadCount is changed only through
 * the main-thread handler.
 */
package com.lemon.faceu.chatting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.camera.CameraActivity;
import com.lemon.faceu.common.events.CheckWatchingMsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.screenshot.ScreenshotObserver;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.report2.EventReport;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.view.FuPullDownView;
import com.lemon.faceu.view.ChattingRecyclerView;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

import java.io.File;
import java.util.ArrayList;

@NBSInstrumented
public class ChattingUI extends FuActivity implements ResultCallback, TraceFieldInterface {
    /**
     * Set only from the "talkerId" extra in handleIntent. An empty or missing extra keeps the
     * previous value, so a new intent without one stays on the same chat.
     */
    String talkerId;
    View rootView;
    /**
     * -1 means not measured yet. The first global layout stores the list height here and in
     * lastContentHeight.
     */
    int normalHeight = -1;
    int lastContentHeight = -1;
    FuPullDownView pullDownView;
    ChattingAdapter chattingAdapter;
    ChattingRecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    Button sendButton;
    Button picChatButton;
    EditText inputEditText;
    ImageView voipButton;
    RelativeLayout showLayout;
    String defaultSendContent;
    /**
     * Updated only when the intent has the "open_chatting_page" extra. When it equals
     * "open_chatting_page", going back opens the main page.
     */
    private String openPage;
    ScreenshotObserver screenshotObserver;
    private TextView customTitleView;
    TitleBar titleBar;

    View fakeStatusBar;

    /**
     * increaseUnread and resetUnread post through this main-looper handler, so unreadCount and the
     * title bar change on the main thread whichever thread calls them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Started and stopped with onResume and onPause, and only when a screenshot directory was
     * found in initContent. If the message being viewed qualifies, it is handled below and no
     * screenshot record is written.
     */
    ScreenshotObserver.ScreenshotListener screenshotListener = new ScreenshotObserver.ScreenshotListener() {
        @Override
        public void onShot() {
            // watchedTime is read right after publish. Only a positive value is used, as a message
            // local id.
            CheckWatchingMsgEvent checkWatchingMsgEvent = new CheckWatchingMsgEvent();
            EventPool.getInstance().publish(checkWatchingMsgEvent);
            if (checkWatchingMsgEvent.watchedTime > 0) {
                MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(checkWatchingMsgEvent.watchedTime);
                if ((msgInfo.getMsgType() == 1 || msgInfo.getMsgType() == 700) && msgInfo.getStatus() == 8) {
                    // Only the first screenshot of a qualifying message updates it. A partial
                    // MsgInfo carrying just the flag and local id goes to updateMsg, then the
                    // server id is passed to markRead with -1. Later screenshots find the flag
                    // already at 1 and do nothing.
                    if (msgInfo.getScreenShot() == 0) {
                        MsgInfo msg = new MsgInfo();
                        msg.setScreenShot(1);
                        msg.setLocalId(checkWatchingMsgEvent.watchedTime);
                        AppContext.getInstance().getAccount().getMsgStorage().updateMsg(checkWatchingMsgEvent.watchedTime, msg);
                        BatchSenderFactory.getDispatcher(
                                BatchSenderFactory.getConversationType(talkerId))
                                .markRead(talkerId, -1, msgInfo.getSrvId());
                    }
                    // This return is inside the type/status check, so a qualifying message never
                    // gets a screenshot record, even when it is already flagged.
                    return;
                }
            }

            // Any other screenshot inserts a type-500 record for the current talker, timed in
            // seconds, with status, send flag and keep-show all at 0. The session is then synced
            // through the dispatcher for that talker's conversation type.
            MsgInfo screenshotMsg = new MsgInfo();
            screenshotMsg.setTalkerId(talkerId);
            screenshotMsg.setMsgType(500);
            screenshotMsg.setCreateTime(CommonUtils.currentTimeSeconds());
            screenshotMsg.setStatus(0);
            screenshotMsg.setIsSend(0);
            screenshotMsg.setKeepShow(0);
            AppContext.getInstance().getAccount().getMsgStorage().insert(screenshotMsg);
            BatchSenderFactory.getDispatcher(
                    BatchSenderFactory.getConversationType(talkerId)).syncSession(talkerId);
            Logger.i("ChattingUI", "onShot");
        }
    };

    /**
     * Hides the keyboard before publishing the call request. The request has one name (the current
     * talker), mode 1 and call type 2.
     */
    View.OnClickListener voipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            KeyboardUtils.hideKeyboardForText(ChattingUI.this, inputEditText);
            ArrayList<String> voipNames = new ArrayList<>();
            voipNames.add(talkerId);

            VoipStartEvent voipStartEvent = new VoipStartEvent();
            voipStartEvent.mode = 1;
            voipStartEvent.names = voipNames;
            voipStartEvent.callType = 2;

            EventPool.getInstance().publish(voipStartEvent);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Returns false and does nothing else. It is added in onResume and removed in onPause under
     * the "UpdateChattingCountEvent" key.
     */
    EventListener unreadCountListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            return false;
        }
    };

    /**
     * Checks run in order: empty text gives a toast, more than 5000 characters gives a toast, an
     * official uid goes to customerSender, and anything else goes to normalSender followed by
     * clearPending. For example, a 5000-character text is sent and a 5001-character text is
     * rejected.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            String content = inputEditText.getText().toString();
            if (StringUtils.isEmpty(content)) {
                Toast.makeText(ChattingUI.this, "say something", Toast.LENGTH_LONG).show();
            } else if (content.length() > 5000) {
                Toast.makeText(ChattingUI.this, "too long text", Toast.LENGTH_LONG).show();
            } else if (OfficialAccountHelper.isOfficialUid(talkerId)) {
                customerSender.sendText(talkerId, inputEditText.getText().toString());
                inputEditText.setText("");
            } else {
                normalSender.sendText(talkerId, inputEditText.getText().toString());
                inputEditText.setText("");
                chattingAdapter.clearPending();
            }

            // This runs after every click, rejected ones included. customTitleView is non-null
            // only when initContent showed the prompt. Hiding it also writes 1 to setting 166.
            if (null != customTitleView) {
                customTitleView.setVisibility(View.GONE);
                AppContext.getInstance().getAccount().getSettings().setInt(166, 1);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * For the talker "10002@user", opens the gallery in path mode for one file with request code
     * 13, which onActivityResult handles. Everyone else gets the camera with request code 2 and a
     * bundle naming the talker.
     */
    View.OnClickListener picChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            if (isCustomerService()) {
                Intent intent = new Intent(ChattingUI.this, GalleryEntryUI.class);
                intent.putExtra("crop_mode", false);
                intent.putExtra("get_path_mode", true);
                intent.putExtra("max_select_count", 1);
                intent.putExtra("folder_name", "Camera");
                intent.putExtra("query_media_type", 1);
                intent.putExtra("query_source_type", 3);
                intent.putExtra("query_biz_type", 2);
                ChattingUI.this.startActivityForResult(
                        intent, 13
                );
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("send_type", 0);
                bundle.putInt("send_exit", 2);
                bundle.putString("talkerId", talkerId);

                startActivityForResult(
                        new Intent(ChattingUI.this, CameraActivity.class).putExtras(bundle), 2);
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Releasing past the top loads the previous page of messages. Releasing past the bottom is
     * ignored.
     */
    FuPullDownView.PullDownCallback pullDownCallback = new FuPullDownView.PullDownCallback() {
        @Override
        public void onTopRelease() {
            chattingAdapter.loadPreviousPage();
        }

        @Override
        public void onBottomRelease() {
        }
    };

    /**
     * isLoading answers with isListAtBottom. Each finished load scrolls to the last adapter
     * position.
     */
    ChattingAdapter.ChattingLoadCallback adapterCallback = new ChattingAdapter.ChattingLoadCallback() {
        @Override
        public boolean isLoading() {
            return isListAtBottom();
        }

        @Override
        public void onLoadFinished() {
            recyclerView.scrollToPosition(chattingAdapter.getItemCount() - 1);
        }
    };

    /**
     * A top pull is allowed only when item 0 is laid out and its top is exactly 0. The two loading
     * methods answer true when the adapter reports nothing more in that direction.
     */
    FuPullDownView.ListInfoProvider listInfoProvider = new FuPullDownView.ListInfoProvider() {
        @Override
        public boolean canPullTop() {
            View firstChild = layoutManager.findViewByPosition(0);
            return null != firstChild && firstChild.getTop() == 0;
        }

        @Override
        public boolean canPullBottom() {
            return isListAtBottom();
        }

        @Override
        public boolean isTopLoading() {
            return !chattingAdapter.hasMoreBefore();
        }

        @Override
        public boolean isBottomLoading() {
            return !chattingAdapter.hasMoreAfter();
        }
    };

    /**
     * Scrolls to the newest message once per change of the list height away from its first
     * measured value. Example: baseline 1600, keyboard opens and height becomes 900. 900 differs
     * from both 1600 and the last 1600, so it scrolls. The next layout at 900 equals the last
     * height, so nothing happens. Back at 1600 equals the baseline, so nothing happens.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (-1 == normalHeight) {
                normalHeight = recyclerView.getHeight();
                lastContentHeight = recyclerView.getHeight();
            }

            int currentHeight = recyclerView.getHeight();
            // Height changed (e.g. keyboard shown): keep the last message visible
            if (normalHeight != currentHeight && currentHeight != lastContentHeight) {
                Logger.d("ChattingUI", "normalHeight: %d, content height: %d", normalHeight, currentHeight);
                recyclerView.scrollToPosition(chattingAdapter.getItemCount() - 1);
            }
            // Stored on every layout so that each new height triggers at most one scroll.
            lastContentHeight = currentHeight;
        }
    };

    /**
     * Touched only inside runnables posted to handler. resetUnread sets it back to 0.
     */
    int unreadCount = 0;
    /**
     * Registered for events 0 and 2 on message storage. Event 0 counts a message whose talker is
     * not the open one, whose send flag is 1 and whose type is 0, 1, 500 or 700. Event 2 counts
     * only when info has bit 0x400 set and the message is type 1, send flag 0, from another
     * talker, with its screenshot flag at 1.
     */
    LongKeyCache.LongEventListener messageChangeListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int event, long key, int info) {
            boolean increaseNeeded = false;
            if (0 == event) {
                MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(key);
                int msgType = msgInfo.getMsgType();
                if (!talkerId.equals(msgInfo.getTalkerId()) && msgInfo.getIsSend() == 1) {
                    increaseNeeded = (msgType == 1 || msgType == 0 || msgType == 500 || msgType == 700);
                }
            }

            if (2 == event) {
                if ((info & 0x400) != 0) {
                    MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(key);
                    if (msgInfo.getMsgType() == 1 &&
                            msgInfo.getIsSend() == 0 && !msgInfo.getTalkerId().equals(talkerId)) {
                        if (msgInfo.getScreenShot() == 1) {
                            increaseNeeded = true;
                        }
                    }
                }
            }

            if (increaseNeeded) {
                increaseUnread();
            }
        }
    };

    /**
     * Registered for events 0 and 2 on contact-change storage. Event 0 counts records of type 20
     * or 21. Event 2 needs bit 0x40 in info and a type-20 record whose accept type is 0.
     */
    StringKeyCache.StringEventListener contactChangeListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String key, int info) {
            boolean increaseNeeded = false;
            if (0 == event) {
                ModContactInfo contactInfo = AppContext.getInstance().getAccount().getModContactStorage().getModContact(key);
                int msgType = contactInfo.getMsgType();

                if (msgType == 20 || msgType == 21) {
                    increaseNeeded = true;
                }
            }

            if (2 == event) {
                if ((info & 0x40) != 0) {
                    ModContactInfo contactInfo = AppContext.getInstance().getAccount().getModContactStorage().getModContact(key);
                    if (contactInfo.getMsgType() == 20 &&
                            contactInfo.getAcceptType() == 0) {
                        increaseNeeded = true;
                    }
                }
            }

            if (increaseNeeded) {
                increaseUnread();
            }
        }
    };
    /**
     * Registered only for event 0 on friend-registration storage. Each such event adds one to the
     * counter.
     */
    LongKeyCache.LongEventListener unreadChangeListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int event, long key, int info) {
            boolean increaseNeeded = false;
            if (0 == event) {
                increaseNeeded = true;
            }

            if (increaseNeeded) {
                increaseUnread();
            }
        }
    };

    /**
     * The presenter sees each key first. If it returns true, the key is consumed and the default
     * handling is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (chattingLifecycle.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_chatting;
    }

    /**
     * Order matters here. handleIntent uses recyclerView, inputEditText, titleBar and both
     * buttons, so they must be found first, and the layout manager must be set before handleIntent
     * attaches the adapter.
     */
    @Override
    protected void initContent(FrameLayout root, Bundle savedInstanceState) {
        rootView = root;
        // Paired with setChatForeground(false) in onDestroy.
        AppContext.getInstance().setChatForeground(true);
        // Picks the first entry of screenshotDirs that exists as a directory. If none does,
        // screenshotObserver stays null and onPause and onResume skip it.
        String validDir = null;
        for (String dir : ScreenshotObserver.screenshotDirs) {
            if (new File(dir).isDirectory()) {
                validDir = dir;
                Logger.i("ChattingUI", "Screenshot Dire:" + dir);
                break;
            }
        }

        if (!StringUtils.isEmpty(validDir)) {
            screenshotObserver = new ScreenshotObserver(validDir);
            screenshotObserver.setScreenshotListener(screenshotListener);
        }

        adjustFakeStatusBar(root);

        // Starts hidden. onResult shows or hides it later.
        fakeStatusBar = root.findViewById(R.id.main_pager_fake_status_bar);
        fakeStatusBar.setVisibility(View.GONE);

        pullDownView = (FuPullDownView) root.findViewById(R.id.fpd_swipe_refresh);
        pullDownView.setCanOverScrool(false);
        pullDownView.setPullDownCallback(pullDownCallback);
        pullDownView.setListInfoProvider(listInfoProvider);
        pullDownView.setTopViewVisible(true);
        pullDownView.setBottomViewVisible(true);

        sendButton = (Button) root.findViewById(R.id.btn_send);
        picChatButton = (Button) root.findViewById(R.id.btn_picchat);
        inputEditText = (EditText) root.findViewById(R.id.et_text_chat_content);
        voipButton = (ImageView) root.findViewById(R.id.voip_btn);
        sendButton.setOnClickListener(sendClickListener);
        picChatButton.setOnClickListener(picChatClickListener);
        voipButton.setOnClickListener(voipClickListener);
        // The watcher is added before handleIntent runs, so a default text set there fires it and
        // enables the send button.
        inputEditText.setText("");
        sendButton.setEnabled(false);
        inputEditText.addTextChangedListener(inputTextWatcher);
        recyclerView = (ChattingRecyclerView) root.findViewById(R.id.rv_chatting_list);
        showLayout = (RelativeLayout) root.findViewById(R.id.relativelayout_chatting_show);
        titleBar = (TitleBar) root.findViewById(R.id.title_bar);

        layoutManager = new LinearLayoutManager(ChattingUI.this);
        recyclerView.setLayoutManager(layoutManager);

        handleIntent(getIntent());

        // When the prompt is shown, setting 165 replaces the layout's text only if it is
        // non-empty.
        if (OfficialAccountHelper.getInstance().shouldShowPrompt(talkerId)) {
            customTitleView = (TextView) root.findViewById(R.id.tv_custm_im_list_title);
            String customPrompt = AppContext.getInstance().getAccount().getSettings().getString(165);
            customTitleView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(customPrompt)) {
                customTitleView.setText(customPrompt);
            }
        }

        // The reset is posted, so it runs after initContent returns.
        resetUnread();

        // These five registrations last until onDestroy, unlike the adapter's, which last only
        // from onResume to onPause.
        AppContext.getInstance().getAccount().getMsgStorage().addListener(0, messageChangeListener);
        AppContext.getInstance().getAccount().getMsgStorage().addListener(2, messageChangeListener);
        AppContext.getInstance().getAccount().getModContactStorage().addListener(0, contactChangeListener);
        AppContext.getInstance().getAccount().getModContactStorage().addListener(2, contactChangeListener);
        AppContext.getInstance().getAccount().getFriendRegStorage().addListener(0, unreadChangeListener);

        // The keyboard opens 500 ms later, through the main-thread handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboardDefault(inputEditText);
            }
        }, 500);

        // Set back to false in onDestroy.
        OfficialAccountHelper.getInstance().setPending(true);
    }

    /**
     * Runs from initContent and from onNewIntent, and builds a new adapter each time. Android
     * pauses a running activity before onNewIntent, so the old adapter has already been removed
     * from storage in onPause, and onResume registers the new one.
     */
    void handleIntent(Intent intent) {
        String newTalker = intent.getStringExtra("talkerId");
        if (!StringUtils.isEmpty(newTalker)) {
            talkerId = newTalker;
        }

        // A non-empty default text replaces whatever is in the input box.
        defaultSendContent = intent.getStringExtra("default_send_content");
        if (!StringUtils.isEmpty(defaultSendContent)) {
            inputEditText.setText(defaultSendContent);
        }

        if (intent.hasExtra("open_chatting_page")) {
            openPage = intent.getStringExtra("open_chatting_page");
            if (TextUtils.equals(openPage, "open_chatting_page")) {
                EventReport.reportAppLaunch("push", this);
            }
        }

        chattingAdapter = new ChattingAdapter(recyclerView, talkerId, adapterCallback);
        recyclerView.setAdapter(chattingAdapter);
        recyclerView.setOnTouchActionDownListener(touchDownListener);
        chattingAdapter.setItemClickListener(chattingLifecycle);
        chattingAdapter.setItemLongClickListener(sendListener);
        chattingAdapter.setItemStatusListener(recordListener);

        // Official uids get a fixed title. Anyone else gets the display name from contact storage.
        if (OfficialAccountHelper.isOfficialUid(talkerId)) {
            titleBar.setTitle("FaceU客服");
        } else {
            ContactsInfo contactsInfo = AppContext.getInstance().getAccount().
                    getContactStorage().getContact(talkerId);
            titleBar.setTitle(contactsInfo.getDisplayName());
        }
        // Hides the keyboard, then opens the main page when openPage matches, then goes back.
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                KeyboardUtils.hideKeyboardForText(AppContext.getInstance().getContext(), inputEditText);
                openMainPage();
                onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // The call button is hidden when chatting with your own uid. The customer-service branch
        // below hides it as well.
        if (AppContext.getInstance().getAccount().getUid().equals(talkerId)) {
            voipButton.setVisibility(View.GONE);
        } else {
            voipButton.setVisibility(View.VISIBLE);
        }
        // The talker is set before the counters are cleared, and onDestroy sets it to null.
        AppContext.getInstance().setCurrentTalker(talkerId);
        clearChatState();
        // Changes only the hint, the call button, the picture button background and the stored
        // state. The send path is still chosen by isOfficialUid.
        if (isCustomerService()) {
            inputEditText.setHint("请描述您的问题");
            voipButton.setVisibility(View.GONE);
            picChatButton.setBackground(getResources().getDrawable(R.drawable.chatting_cstm_ic_picchat));
            OfficialAccountHelper.getInstance().setStoredState(0);
        }
        // (the open chat is kept by setCurrentTalker above; the message storage keeps no open
        // session of its own)
    }

    /**
     * Does nothing unless the chat was opened with openPage equal to "open_chatting_page". In that
     * case it starts MainActivity at page index 1 and schedules a refresh.
     */
    private void openMainPage() {
        if (TextUtils.equals(openPage, "open_chatting_page")) {
            Intent openMainPageIntent = new Intent(this, MainActivity.class);
            openMainPageIntent.putExtra("page_index", 1);
            startActivity(openMainPageIntent);
            OfficialAccountHelper.getInstance().scheduleRefresh();
        }
    }

    /**
     * Exact match on "10002@user". A null talkerId gives false.
     */
    public boolean isCustomerService() {
        return TextUtils.equals("10002@user", talkerId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        chattingLifecycle.onStart();
    }

    /**
     * The keyboard is hidden whenever the screen stops.
     */
    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
        KeyboardUtils.hideKeyboardForText(this, inputEditText);
    }

    /**
     * Undoes what initContent set up: presenter, pending flag, the five storage listeners, chat
     * state, foreground flag and current talker, in that order.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        chattingLifecycle.onDestroy();

        OfficialAccountHelper.getInstance().setPending(false);
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(0, messageChangeListener);
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(2, messageChangeListener);

        AppContext.getInstance().getAccount().getModContactStorage().removeListener(0, contactChangeListener);
        AppContext.getInstance().getAccount().getModContactStorage().removeListener(2, contactChangeListener);
        AppContext.getInstance().getAccount().getFriendRegStorage().removeListener(0, unreadChangeListener);
        clearChatState();
        AppContext.getInstance().setChatForeground(false);
        AppContext.getInstance().setCurrentTalker(null);
    }

    /**
     * Unread message, call and burn counters go to 0. A session sync and status event follow only when the
     * helper returns a local id other than -1.
     */
    void clearChatState() {
        // (the session's unread messages, calls and burn messages all go to 0 at once)
        AppContext.getInstance().getAccount().getSessionStorage().setUnreadCount(talkerId, 0);
        // -1 from the helper means there is nothing to sync, so no session update or status event
        // is sent.
        long localId = ChatMsgHelper.getLocalIdBySession(talkerId);
        if (localId != -1) {
            ChatMsgHelper.syncSessionWithLocalId(talkerId, localId);
            UpdateSingleSessionStatusEvent event = new UpdateSingleSessionStatusEvent();
            event.sessionId = talkerId;
            EventPool.getInstance().publish(event);
        }
    }

    /**
     * Stops the screenshot observer and detaches the adapter and the count listener, so changes
     * made while paused do not reach the list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != screenshotObserver) {
            screenshotObserver.stop();
        }
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(0, chattingAdapter);
        AppContext.getInstance().getAccount().getMsgStorage().removeListener(2, chattingAdapter);
        EventPool.getInstance().removeListener("UpdateChattingCountEvent", unreadCountListener);
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        chattingAdapter.clearPending();

    }

    /**
     * The adapter reloads its cursor before it listens again, since changes made while paused were
     * not delivered to it. A voice call that is ready opens its screen on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != screenshotObserver) {
            screenshotObserver.start();
        }
        chattingAdapter.reloadCursor();
        AppContext.getInstance().getAccount().getMsgStorage().addListener(0, chattingAdapter);
        AppContext.getInstance().getAccount().getMsgStorage().addListener(2, chattingAdapter);
        EventPool.getInstance().addListener("UpdateChattingCountEvent", unreadCountListener);
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        if (VoipLogic.getInstance().isStateReady()) {
            VoipLogic.getInstance().openVoipActivity();
        }
    }

    /**
     * Handles only a successful result for request 13. The returned "file_path" is sent as an
     * image only to an official uid, and the prompt is hidden and setting 166 set to 1, as in the
     * text send.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 13) {
            String path = data.getStringExtra("file_path");
            if (OfficialAccountHelper.isOfficialUid(talkerId)) {
                CustomerImageSender sender = new CustomerImageSender();
                sender.sendImageMessage(talkerId, path);
                if (null != customTitleView) {
                    customTitleView.setVisibility(View.GONE);
                    AppContext.getInstance().getAccount().getSettings().setInt(166, 1);
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    boolean isListAtBottom() {
        // With no laid-out children the index is -1, and ViewGroup.getChildAt returns null for an
        // index out of range.
        View bottomChild = recyclerView.getChildAt(layoutManager.getChildCount() - 1);
        // && binds tighter than ||. So an empty list (no child) counts as at the bottom. Otherwise
        // the last laid-out child must end within pullDownView's height, and the last visible position must equal the
        // last adapter index.
        return bottomChild == null ||
                bottomChild.getBottom() <= pullDownView.getHeight() && layoutManager.findLastVisibleItemPosition() == chattingAdapter.getItemCount() - 1;
    }

    /**
     * For request 101 with RESULT_OK, deletes the message by local id unless the returned talker
     * is empty or the id is -1. The local talkerId shadows the field.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        if (101 == requestCode && resultCode == RESULT_OK) {
            String talkerId = data.getString("talkerId");
            long msgLocalId = data.getLong("msgLocalId");
            if (StringUtils.isEmpty(talkerId) || msgLocalId == -1) {
                return;
            }
            AppContext.getInstance().getAccount().getMsgStorage().deleteMsg(msgLocalId);
        }

        super.onFragmentResult(requestCode, resultCode, data);
    }

    /**
     * Each call adds exactly one on the main thread and shows the new count in the title bar.
     */
    void increaseUnread() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ++unreadCount;
                titleBar.setNum(unreadCount);
            }
        });
    }

    void resetUnread() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                unreadCount = 0;
                titleBar.setNum(unreadCount);
            }
        });
    }

    /**
     * The only ResultCallback method here: shows or hides the fake status bar.
     */
    @Override
    public void onResult(boolean visible) {
        fakeStatusBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean needsNotifications() {
        return false;
    }

    /**
     * Opens the main page first when openPage matches, then does the default back handling.
     */
    @Override
    public void onBackPressed() {
        openMainPage();
        super.onBackPressed();
    }

    /**
     * Any touch-down on the list hides the keyboard.
     */
    ChattingRecyclerView.TouchDownListener touchDownListener = new ChattingRecyclerView.TouchDownListener() {
        @Override
        public void onTouchActionDown() {
            KeyboardUtils.hideKeyboardForText(ChattingUI.this, inputEditText);
        }
    };

    /**
     * The send button is enabled exactly when StringUtils.isEmpty reports the text as non-empty.
     */
    TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (StringUtils.isEmpty(s.toString())) {
                sendButton.setEnabled(false);
            } else {
                sendButton.setEnabled(true);
            }
        }
    };

    /**
     * Field initialisers, so these exist before onCreate and initContent run. The customer sender
     * is used for official uids and the normal one for everyone else.
     */
    TextSender normalSender = new TextSender();
    CustomerTextSender customerSender = new CustomerTextSender();
    /**
     * Gets key presses, onStart, onDestroy and item clicks. The next two handle long clicks and
     * item status.
     */
    SessionMsgPresenter chattingLifecycle = new SessionMsgPresenter(this);
    MessageDeleteListener sendListener = new MessageDeleteListener(this);
    MessageClickHandler recordListener = new MessageClickHandler(this);

    /**
     * Tracing starts after the base onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(getClass().getName());
    }

    /**
     * Tracing hook runs before the base onPostCreate.
     */
    @Override
    public void onPostCreate(android.os.Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Tracing hook runs before the base onPostResume.
     */
    @Override
    public void  onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }
}
