package com.lemon.faceu.contacts.search;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.activity.ChooseSexActivity;
import com.lemon.faceu.activity.FriendApplyActivity;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.download.AddFriendRequest;
import com.lemon.faceu.common.download.DeleteFriendTask;
import com.lemon.faceu.common.download.FriendSearchRequest;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.download.HttpSceneGetPersonalInfo;
import com.lemon.faceu.common.events.GetPersonalInfoEvent;
import com.lemon.faceu.common.events.RedPointCheckEvent;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.storage.PayloadHolder;
import com.lemon.faceu.common.storage.PendingState;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.common.advertisement.model.Play;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.fragment.EditNameFragment;
import com.lemon.faceu.fragment.FriendEditFragment;
import com.lemon.faceu.mainpage.MainPageCallback;
import com.lemon.faceu.mainpage.MainPageDelegate;
import com.lemon.faceu.redpoint.DailyBadge;
import com.lemon.faceu.redpoint.FriendBadge;
import com.lemon.faceu.redpoint.InboxBadge;
import com.lemon.faceu.redpoint.RedPointObserver;
import com.lemon.faceu.redpoint.SettingBadge;
import com.lemon.faceu.redpoint.StrangerBadge;
import com.lemon.faceu.refreshablelistview.RefreshableListViewContact;
import com.lemon.faceu.refreshablelistview.RefreshStateListener;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.settings.SettingActivity;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.stories.ChannelStoriesLoader;
import com.lemon.faceu.stories.CuteLordApplyActivity;
import com.lemon.faceu.stories.FriendStoriesLoader;
import com.lemon.faceu.stories.LiveCaptureActivity;
import com.lemon.faceu.stories.StoriesAdapter;
import com.lemon.faceu.stories.StoriesWatcherActivity;
import com.lemon.faceu.stories.StoryModel;
import com.lemon.faceu.stranger.helper.StrangerHelper;
import com.lemon.faceu.stranger.misc.IntroduceInfo;
import com.lemon.faceu.stranger.introduction.StrangerIntroductionActivity;
import com.lemon.faceu.stranger.introduction.StrangerLikeCountIntroductionActivity;
import com.lemon.faceu.stranger.recordintro.IntroduceUploadProcessor;
import com.lemon.faceu.stranger.watch.MeetMrsRightActivity;
import com.lemon.faceu.strangervoip.StrangerMatchLogic;
import com.lemon.faceu.strangervoip.StrangerVoipActivity;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.ConfirmFragment;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.lemon.faceu.upgrade2.UpgradeChecker;
import com.lemon.faceu.view.EntranceItem;
import com.lemon.faceu.view.LayoutFunctionTitle;
import com.lemon.faceu.view.LayoutTitleContacts;
import com.lemon.faceu.view.RefreshHeaderContact;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the name-edit callbacks, the search-result callback and the ConfirmFragment callback,
 * so the dialogs and fragments it starts report back to it.
 */
public class ContactsFragment extends FullScreenFragment
                              implements EditNameFragment.FragmentResultListener,EditNameFragment.FriendDataListener,
                                         FriendSearchResultFragment.SearchResultCallback,
                                         ConfirmFragment.Callback {

    /**
     * Casting to both interfaces at attach time fails at once if the host activity lacks either
     * one; the rethrown ClassCastException carries only a message naming the requirement. Index 2
     * is this tab's slot in mainPageCallback, matched by hideTabBadge(2) in onDetach and by
     * setTabIcon and setTabTitle on visibility changes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mainPageCallback = (MainPageCallback) activity;
            this.fragCallback = (MainPageDelegate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IFragContactsCallback");
        }
        this.mainPageCallback.showTabBadge(2);
    }

    /**
     * Registers the three contact-storage listeners by slot (0 add, 1 delete, 2 update) and four
     * event listeners, then rebuilds the list and the stranger row so changes made while paused
     * are shown. onPause removes all of these except the CustomerMsgEvent listener, which is
     * removed in onDestroyView.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppContext.getInstance().getAccount().getContactStorage().addListener(0, this.contactAddListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(1, this.contactDeleteListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(2, this.contactUpdateListener);

        EventPool.getInstance().addListener("StrangerStatusEvent", this.strangerStatusListener);
        EventPool.getInstance().addListener("ManyContactInfoUpdateEvent", this.manyContactInfoListener);
        EventPool.getInstance().addListener("StoryUpdateEvent", this.storyUpdateListener);
        EventPool.getInstance().addListener("CustomerMsgEvent", this.customerMsgListener);
        reloadContacts();
        refreshStrangerSection();
    }

    /**
     * Does nothing until onContentCreated has found the list view.
     */
    public void scrollToTop() {
        if (this.contactListView != null)
        {
            this.contactListView.smoothScrollToPosition(0);
        }
    }

    /**
     * Parses the stored intro upload record from string setting 55. Returns null when the setting
     * is empty or its JSON fails to parse; a parse failure is only logged, so every caller has to
     * handle null.
     */
    IntroduceInfo getStrangerInfo() {
        IntroduceInfo introduceInfo = null;
        String uploadJson = AppContext.getInstance().getAccount().getSettings().getString(55);
        if (!StringUtils.isEmpty(uploadJson)) {
            try {
                 introduceInfo = IntroduceInfo.fromJson(uploadJson);
            } catch (JSONException e) {
                Logger.e("FragmentContacts", "upload json is invalid", e);
            }
        }

        return introduceInfo;
    }

    /**
     * Rebuilds the stranger row in a fixed order: visibility from int setting 58, then the avatar,
     * then a default subtitle, then the upload-state icon from the stored record, then overrides
     * for intro status 3 and 4, then the mark icon, and last the like-count badge. Later steps
     * overwrite earlier ones, so status 3 or 4 replaces whatever icon and subtitle the upload
     * state set. It touches views directly, so it must run where views may be changed.
     */
    void refreshStrangerSection() {
        int showStrangers = AppContext.getInstance().getAccount().getSettings().getInt(58, 0);
        Logger.d("FragmentContacts", "showStrangers: " + showStrangers);
        // Zero, which is also the default when the setting is unset, hides the whole row and skips
        // every later step, including the like-count update.
        if (showStrangers == 0) {
            this.strangerMain.setVisibility(View.GONE);
            Logger.i("FragmentContacts", "not show strangers");
            return;
        }
        this.strangerMain.setVisibility(View.VISIBLE);
        IntroduceInfo strangerInfo = getStrangerInfo();

        String introPicUrl = AppContext.getInstance().getAccount().getIntroPicUrl();
        // Status 2 always shows the placeholder; the empty tag makes any avatar download still in
        // flight fail its tag check in StrangerAvatarLoadCallback.
        if (AppContext.getInstance().getAccount().getIntroStatus() == 2) {
            this.strangerIcon.setTag("");
            setStrangerIcon(null);
        } else {
            Bitmap strangerBitmap;
            // The memory cache is keyed by the account's intro URL, and a hit is cropped to the 40
            // dp square that setStrangerIcon expects for real bitmaps.
            strangerBitmap = AppContext.getCache().get(introPicUrl, ImageOptions.getDefault(), null);
            if (strangerBitmap != null) {
                strangerBitmap = BitmapUtil.cropBitmap(strangerBitmap, true, true, CommonUtils.dpToPx(40.0f), CommonUtils.dpToPx(40.0f));
            }
            // The account's URL wins over the one in the stored upload record. The tag is set
            // before a download starts, so the callback can tell whether its URL is still the
            // current one.
            if (!StringUtils.isEmpty(introPicUrl)) {
                this.strangerIcon.setTag(introPicUrl);
                if (strangerBitmap != null) {
                    setStrangerIcon(strangerBitmap);
                } else {
                    ImageDownloader.getInstance().loadBitmap(introPicUrl, ImageOptions.getDefault(), new StrangerAvatarLoadCallback());
                }
            } else if (strangerInfo != null && !StringUtils.isEmpty(strangerInfo.introPicUrl)) {
                this.strangerIcon.setTag(strangerInfo.introPicUrl);

                if (strangerBitmap != null) {
                    setStrangerIcon(strangerBitmap);
                } else {
                    ImageDownloader.getInstance().loadBitmap(strangerInfo.introPicUrl, ImageOptions.getDefault(), new StrangerAvatarLoadCallback());
                }
            } else {
                this.strangerIcon.setTag("");
                setStrangerIcon(null);
            }
        }

        // Default subtitle in the hint colour; the status branches below may replace it.
        this.strangerSubtitle.setVisibility(View.VISIBLE);
        this.strangerSubtitle.setText(getString(R.string.str_stranger_sub_title));
        this.strangerSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.app_text_hint));

        // Resets the state icon, progress bar and click handler first, so nothing left from an
        // earlier call stays on screen.
        this.introStateIcon.setVisibility(View.GONE);
        this.introUploadProgress.setVisibility(View.GONE);
        this.introStateIcon.setOnClickListener(null);
        // Upload state 1 shows the progress bar; state 2 shows the failure icon, whose click opens
        // the two-item menu handled by handleStrangerMenuResult.
        if (strangerInfo != null) {
            if (1 == strangerInfo.state) {
                this.introUploadProgress.setVisibility(View.VISIBLE);
            } else if (2 == strangerInfo.state) {
                this.introStateIcon.setImageResource(R.drawable.ic_stranger_failure);
                this.introStateIcon.setVisibility(View.VISIBLE);
                this.introStateIcon.setOnClickListener(new StrangerItemMenuClickListener());
            }
        }

        // Status 3 and 4 share the icon and subtitle and differ only in the dialog a click opens,
        // under request 1013 or 1014.
        if (AppContext.getInstance().getAccount().getIntroStatus() == 3) {
            this.introStateIcon.setImageResource(R.drawable.ic_stranger_illegal);
            this.introStateIcon.setVisibility(View.VISIBLE);
            this.introStateIcon.setOnClickListener(new StrangerIllegalClickListener());
            this.strangerSubtitle.setVisibility(View.VISIBLE);
            this.strangerSubtitle.setText(getString(R.string.str_stranger_subtitle_illegal));
            this.strangerSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.stranger_subtitle_illegal_text_color));
        }

        if (AppContext.getInstance().getAccount().getIntroStatus() == 4) {
            this.introStateIcon.setImageResource(R.drawable.ic_stranger_illegal);
            this.introStateIcon.setVisibility(View.VISIBLE);
            this.introStateIcon.setOnClickListener(new StrangerUnqualifiedClickListener());
            this.strangerSubtitle.setVisibility(View.VISIBLE);
            this.strangerSubtitle.setText(getString(R.string.str_stranger_subtitle_illegal));
            this.strangerSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.stranger_subtitle_illegal_text_color));
        }

        // No intro URL or status 2 hides the mark icon; otherwise it is shown.
        if (StringUtils.isEmpty(introPicUrl) || 2 == AppContext.getInstance().getAccount().getIntroStatus()) {
            this.strangerMarkIcon.setVisibility(View.GONE);
            if (this.strangerSubtitle.getVisibility() == View.GONE) {
                this.strangerSubtitle.setVisibility(View.VISIBLE);
                this.strangerSubtitle.setText(getString(R.string.str_stranger_subtitle_closed));
                this.strangerSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.app_text_hint));
            }
        } else {
            this.strangerMarkIcon.setVisibility(View.VISIBLE);
        }

        updateStrangerLikeCount();
        
    }
    /**
     * Crops the downloaded bitmap to 40 dp on whatever thread the loader calls back on, then
     * applies it through the handler only if the icon's tag still equals the URL. A slow download
     * therefore cannot overwrite a newer avatar or the placeholder set for status 2.
     */
    class StrangerAvatarLoadCallback implements ImageLoader.BitmapListener {
        @Override
        public void onBitmapLoaded(final String url, final Bitmap source) {
            final Bitmap bitmap = BitmapUtil.cropBitmap(source, true, true, CommonUtils.dpToPx(40.0f), CommonUtils.dpToPx(40.0f));
            ContactsFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != ContactsFragment.this.strangerIcon && url.equals(ContactsFragment.this.strangerIcon.getTag())) {
                        ContactsFragment.this.setStrangerIcon(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Opens a two-item menu whose chosen index, 0 or 1, comes back under request 1012 to
     * handleStrangerMenuResult.
     */
    @NBSInstrumented
    class StrangerItemMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            MenuDialog dialog = new MenuDialog();
            dialog.addItem(0, "重发");
            dialog.addItem(1, "删除");
            dialog.setNegativeButton(ContactsFragment.this.getResources().getString(R.string.str_cancel), true, ContextCompat.getColor(ContactsFragment.this.getContext(), R.color.app_color));
            ContactsFragment.this.startFragmentForResult(1012, dialog.build());
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Click handler for the status 3 state icon; a tap on the whole row opens the same dialog
     * through strangerClickListener.
     */
    @NBSInstrumented
    class StrangerIllegalClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ContactsFragment.this.showStrangerIllegalDialog();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Click handler for the status 4 state icon, the counterpart of StrangerIllegalClickListener.
     */
    @NBSInstrumented
    class StrangerUnqualifiedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ContactsFragment.this.showStrangerUnqualifiedDialog();
            NBSEventTraceEngine.onClickEventExit();
        }
    }

    /**
     * Whichever button is pressed, onFragmentResult handles request 1013: result code 0 also opens
     * a chat, and every result sends the status reset.
     */
    void showStrangerIllegalDialog() {
        AlertDialogParams dialogParams = new AlertDialogParams();
        dialogParams.setContent(getString(R.string.str_stranger_illegal_tips_confirm));
        dialogParams.setPositiveText("知道了");
        dialogParams.setNegativeText("申诉");
        startFragmentForResult(1013, dialogParams);
    }

    /**
     * Same flow as showStrangerIllegalDialog, but under request 1014, with its own text and
     * setHeightSelfAdaption enabled.
     */
    void showStrangerUnqualifiedDialog() {
        AlertDialogParams dialogParams = new AlertDialogParams();
        dialogParams.setContent(getString(R.string.str_stranger_unqualified_tips_confirm));
        dialogParams.setPositiveText("知道了");
        dialogParams.setNegativeText("申诉");
        dialogParams.setHeightSelfAdaption(true);
        startFragmentForResult(1014, dialogParams);
    }

    /**
     * Unregisters before super.onPause, mirroring onResume, so storage and event callbacks stop
     * reaching this fragment while it is paused.
     */
    @Override
    public void onPause() {
        AppContext.getInstance().getAccount().getContactStorage().removeListener(0, this.contactAddListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(1, this.contactDeleteListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(2, this.contactUpdateListener);
        EventPool.getInstance().removeListener("ManyContactInfoUpdateEvent", this.manyContactInfoListener);
        EventPool.getInstance().removeListener("StrangerStatusEvent", this.strangerStatusListener);
        EventPool.getInstance().removeListener("StoryUpdateEvent", this.storyUpdateListener);
        super.onPause();
    }

    /**
     * Removes every tracked add-friend request from the HTTP manager, so their callbacks, which
     * finish the confirm fragment and show tips or dialogs, do not run after the view is gone.
     * Only the three badges built with callbacks are released here. onContentCreated creates fresh
     * request lists for a new view.
     */
    @Override
    public void onDestroyView() {
        for (FriendSearchRequest request : this.addFriendRequests) {
            AppContext.getInstance().getHttpManager().remove(request);
        }
        for (AddFriendRequest request : this.addFriendRequestTasks) {
            AppContext.getInstance().getHttpManager().remove(request);
        }

        this.inboxBadge.release();
        this.friendBadge.release();
        this.dailyBadge.release();

        EventPool.getInstance().removeListener("CheckConfigEvent", this.checkConfigListener);
        EventPool.getInstance().removeListener("CustomerMsgEvent", this.customerMsgListener);
        super.onDestroyView();
    }

    /**
     * Result handler for the accept path of sendAddFriendRequest. It closes the confirm dialog it
     * was given in both outcomes, then shows a 1.5 s tip on success or the retry dialog, scene 3,
     * on failure.
     */
    class AcceptFriendRequestCallback implements AddFriendRequest.AddFriendCallback {
        ConfirmFragment confirmFragment;

        AcceptFriendRequestCallback(ConfirmFragment fragment) {
            this.confirmFragment = fragment;
        }

        @Override
        public void onFriendAddResult(String uid, boolean ret) {
            this.confirmFragment.finishFragment(false);
            if (ret) {
                ContactsFragment.this.showTips(ContactsFragment.this.getString(R.string.str_accept_add_friend_request), -1, 1500, 0);
            } else {
                ContactsFragment.this.showAddFriendFailedDialog(uid);
            }
        }
    }

    /**
     * After the server accepts status 1, it clears the intro picture and video URLs and sets
     * status 1 both in the live account and in the saved login record, so the two agree, then
     * redraws the stranger row. A failure changes nothing.
     */
    class ContactSelfInfoUploadCallback implements HttpRequest.HttpCallback {
        @Override
        public void onSuccess(HttpRequest req, JSONObject rspJson) {
            AppContext.getInstance().getAccount().setIntroPicUrl("");
            AppContext.getInstance().getAccount().setIntroVideoUrl("");
            AppContext.getInstance().getAccount().setIntroStatus(1);
            LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
            if (null != loginInfo) {
                loginInfo.setIntroPic("");
                loginInfo.setIntroVideo("");
                loginInfo.setIntroStatus(1);
                LoginHelper.saveLoginInfo(loginInfo);
            }
            ContactsFragment.this.refreshStrangerSection();
        }

        @Override
        public void onFailure(HttpRequest req, JSONObject rspJson) {
        }
    }

    /**
     * Result handler for a plain friend request. Success shows a 1.5 s tip; on failure the retry
     * dialog is posted 100 ms later on the main looper, after the confirm fragment has been asked
     * to finish.
     */
    class AddFriendRequestCallback implements FriendSearchRequest.FriendSearchCallback {
        ConfirmFragment confirmFragment;

        AddFriendRequestCallback(ConfirmFragment confirmFragment) {
            this.confirmFragment = confirmFragment;
        }

        @Override
        public void onFriendAdded(final String uid, final boolean ret) {
            Logger.i("FragmentContacts", " request add %s %b", uid, Boolean.valueOf(ret));
            this.confirmFragment.finishFragment(false);
            if (ret) {
                ContactsFragment.this.showTips(ContactsFragment.this.getString(R.string.str_request_sent), -1, 1500, 0);
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContactsFragment.this.showAddFriendFailedDialog(uid);
                }
            }, 100);
        }
    }

    /**
     * Search results cover the list, so its container is hidden until request 1003 returns and
     * onFragmentResult shows it again.
     */
    @Override
    public void onResultViewReady() {
        this.contactsListContainer.setVisibility(View.GONE);
    }

    /**
     * Runs each time the tab is shown. It shows the tab bar without animation, the upgrade button
     * when needed and the status bar, then handles any pending add-friend deep link and refreshes
     * every header section. Finally it writes the current time to setting 133 and publishes a
     * RedPointCheckEvent.
     */
    @Override
    protected void onFragmentVisible() {
        postBarVisibilityEvent(true, false);
        setupUpgradeButton(this.compatibilityLayout);
        FuActivity.showStatusBar((FuActivity) getActivity());
        super.onFragmentVisible();
        this.mainPageCallback.setTabIcon(2);

        // The action extra is cleared at once, so the same intent does not reopen the dialog the
        // next time the tab is shown.
        Intent intent = getActivity().getIntent();
        if (null != intent && "addfriend".equals(intent.getStringExtra("uri_cmd_action"))) {
            intent.putExtra("uri_cmd_action", (String) null);

            Uri uri = (Uri) intent.getParcelableExtra("uri_cmd_full");
            if (null == uri) {
                Logger.e("FragmentContacts", "found action but uri is null");
            } else {
                // Both the faceid and the name query parameters must be non-empty, or the link is
                // only logged.
                String faceId = uri.getQueryParameter("faceid");
                String name = uri.getQueryParameter("name");

                Logger.i("FragmentContacts", "add friend from intent, faceid: %s, name: %s", faceId, name);
                if (StringUtils.isEmpty(faceId) || StringUtils.isEmpty(name)) {
                    Logger.e("FragmentContacts", "faceid is invalid!");
                } else {
                    // Checks run in order: an enabled upgrade blocks the add (its request 1015
                    // leads to the upgrade fragment), then the user's own face id, then an
                    // existing contact. Only the last case asks for confirmation, under scene 2,
                    // and stores the face id under "addfriend:faceid" for onConfirm.
                    if (new UpgradeChecker().isUpgradeEnabled()) {
                        AlertDialogParams dialogParams = new AlertDialogParams();
                        dialogParams.setContent(getString(R.string.str_version_lower));
                        dialogParams.setNeedAnimation(false);
                        dialogParams.setPositiveText(getString(R.string.str_ok));
                        startFragmentForResult(1015, dialogParams);
                    } else if (faceId.equals(AppContext.getInstance().getAccount().getFaceuid())) {
                        AlertDialogParams dialogParams = new AlertDialogParams();
                        dialogParams.setContent(getString(R.string.str_share_cannot_add_youself));
                        dialogParams.setPositiveText(getString(R.string.str_ok));
                        dialogParams.setNeedAnimation(false);
                        startFragmentForResult(0, dialogParams);
                    } else {
                        ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContactByFaceUid(faceId);
                        if (contactsInfo != null) {
                            AlertDialogParams dialogParams = new AlertDialogParams();
                            dialogParams.setColoredContent("", contactsInfo.getNickname(), getString(R.string.str_already_is_friends));
                            dialogParams.setPositiveText(getString(R.string.str_ok));
                            dialogParams.setNeedAnimation(false);
                            startFragmentForResult(0, dialogParams);
                        } else {
                            AlertDialogParams dialogParams = new AlertDialogParams();
                            dialogParams.setColoredContent(getString(R.string.str_share_confirm_add_friend_text1), name, getString(R.string.str_share_confirm_add_friend_text2));
                            dialogParams.setNegativeText(getString(R.string.str_cancel));
                            dialogParams.setPositiveText(getString(R.string.str_ok));
                            dialogParams.getParams().putString("addfriend:faceid", faceId);
                            dialogParams.setNeedAnimation(false);
                            startFragmentForResult(2, dialogParams);
                        }
                    }
                }
            }
        }

        // These refreshes run whether or not a link was handled.
        refreshStrangerSection();
        refreshHeadEntrances();
        playAdStory();
        updateTitleBadge();
        updateApplyEntrance();
        updateAddFriendEntrance();
        updateStrangerLikeCount();
        updatePortalEntrance();

        AppContext.getInstance().getAccount().getSettings().setLong(133, System.currentTimeMillis());
        postContactsViewedEvent();
    }

    void clearPortalSubTip() {
        this.portalEntrance.setSubTip("");
    }

    /**
     * Shows each story row only when its int setting equals 1 (68 for type 1, 69 for type 2), and
     * reloads that row's adapter from StoryModel only then; a hidden row keeps its old contents.
     */
    void refreshHeadEntrances () {
        boolean openCuteLord = (AppContext.getInstance().getAccount().getSettings().getInt(68, 0) == 1);
        if (openCuteLord) {
            this.cuteLordContainer.setVisibility(View.VISIBLE);
            loadCuteLordStories();
        } else {
            this.cuteLordContainer.setVisibility(View.GONE);
        }

        boolean openLiveCapture = (AppContext.getInstance().getAccount().getSettings().getInt(69, 0) == 1);
        if (openLiveCapture) {
            this.liveCaptureContainer.setVisibility(View.VISIBLE);
            loadLiveCaptureStories();
        } else {
            this.liveCaptureContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Calls setTabTitle on tab 2 when the tab is left, the counterpart of setTabIcon in
     * onFragmentVisible.
     */
    @Override
    protected void onFragmentInvisible(FuFragment fuFragment) {
        super.onFragmentInvisible(fuFragment);
        this.mainPageCallback.setTabTitle(2);
    }

    /**
     * Handles only scene 2 (deep-link confirm) and scene 3 (retry after failure). Both read the
     * face id stored under "addfriend:faceid", start the request and show progress, then return
     * true; the request callbacks later finish this same fragment. Any other scene returns false,
     * as does every cancel.
     */
    @Override
    public boolean onConfirm(int scene, ConfirmFragment fragment) {
        if (2 != scene && 3 != scene) {
            return false;
        } else {
            sendAddFriendRequest(fragment.getArguments().getString("addfriend:faceid"), fragment);
            fragment.showProgress();
            return true;
        }
    }

    @Override
    public boolean onCancel(int scene, ConfirmFragment fragment) {
        return false;
    }

    /**
     * Picks one of two requests. If a mod contact exists for the id with accept type 0, an
     * AddFriendRequest is built from its uid, face uid and nickname; otherwise a
     * FriendSearchRequest with type 6 and an empty third argument is sent. Either is kept in a
     * list so onDestroyView can remove it, which needs onContentCreated to have created the lists.
     */
    void sendAddFriendRequest(String uid, ConfirmFragment fragment) {
        ModContactInfo modContactInfo = AppContext.getInstance().getAccount().getModContactStorage().getModContact(uid);
        if (modContactInfo != null && modContactInfo.getAcceptType() == 0) {
            AddFriendRequest addFriendRequest = new AddFriendRequest(modContactInfo.getUid(), modContactInfo.getFaceUid(), modContactInfo.getNickname(), 1, new AcceptFriendRequestCallback(fragment));
            this.addFriendRequestTasks.add(addFriendRequest);
            addFriendRequest.start();
            Logger.i("FragmentContacts", "reqAddFriend %s have add request", uid);
        } else {
            FriendSearchRequest friendSearchRequest = new FriendSearchRequest(uid, 6, "", new AddFriendRequestCallback(fragment));
            this.addFriendRequests.add(friendSearchRequest);
            friendSearchRequest.start();
            Logger.i("FragmentContacts", "reqAddFriend, start request add friend" + uid);
        }
    }

    /**
     * Scene 3 stores the id under the same key as scene 2, so pressing retry goes back through
     * onConfirm and repeats sendAddFriendRequest with it.
     */
    void showAddFriendFailedDialog(String uid) {
        AlertDialogParams dialogParams = new AlertDialogParams();
        dialogParams.setContent(getString(R.string.str_network_failed));
        dialogParams.setNegativeText(getString(R.string.str_cancel));
        dialogParams.setPositiveText(getString(R.string.str_retry));
        dialogParams.getParams().putString("addfriend:faceid", uid);
        startFragmentForResult(3, dialogParams);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_contacts;
    }

    /**
     * Builds the screen once per view. Header widgets come from the separately inflated head
     * layout and the rest from the fragment layout. It then builds and sorts contactItems, wires
     * the list, adapters, click listeners, story rows and badges, and registers CheckConfigEvent;
     * later methods assume all of these fields are set.
     */
    @Override
    protected void onContentCreated(View view, Bundle savedInstanceState) {
        this.rootView = view;
        setBackEnabled(false);
        adjustStatusBarPadding(view);
        this.headView = View.inflate(getActivity(), R.layout.layout_my_friend_head, null);
        this.searchLayout = (RelativeLayout) this.headView.findViewById(R.id.rl_search_layout);
        this.addFriendEntrance = (EntranceItem) this.headView.findViewById(R.id.view_entrance_add_friend);
        this.applyEntrance = (EntranceItem) this.headView.findViewById(R.id.view_entrance_apply_friend);
        this.portalEntrance = (EntranceItem) this.headView.findViewById(R.id.view_entrance_portal);
        this.strangerMain = (RelativeLayout) this.headView.findViewById(R.id.rl_stranger_main);
        this.strangerMarkIcon = (ImageView) this.headView.findViewById(R.id.iv_stranger_mark);
        this.strangerIcon = (ImageView) this.headView.findViewById(R.id.iv_stranger_icon);
        this.introStateIcon = (ImageView) this.headView.findViewById(R.id.iv_introduce_state);
        this.strangerSubtitle = (TextView) this.headView.findViewById(R.id.tv_stranger_subtitle);
        this.introUploadProgress = (ProgressBar) this.headView.findViewById(R.id.pb_introduce_uploading);
        this.strangerIconNew = (TextView) this.headView.findViewById(R.id.tv_stranger_icon_new);
        this.strangerIconLayout = (RelativeLayout) this.headView.findViewById(R.id.rl_stranger_icon);
        this.likeCountLayout = (RelativeLayout) this.headView.findViewById(R.id.rl_stranger_likecount);
        this.likeCountText = (TextView) this.headView.findViewById(R.id.tv_stranger_likecount);
        this.compatibilityLayout = this.rootView.findViewById(R.id.contacts_layout_compatibility);
        this.cuteLordTitle = (LayoutFunctionTitle) this.headView.findViewById(R.id.lt_layout_my_friend_head_cute_lord);
        this.liveCaptureTitle = (LayoutFunctionTitle) this.headView.findViewById(R.id.lt_layout_my_friend_head_live_capture);
        this.friendTitle = (LayoutFunctionTitle) this.headView.findViewById(R.id.lt_layout_my_friend_head_friend);
        setHeadTitles();
        this.contentLayout = (RelativeLayout) view.findViewById(R.id.rl_fragcontacts_content);
        this.tempBackground = (RelativeLayout) view.findViewById(R.id.rl_temp_background);
        this.titleBar = (LayoutTitleContacts) view.findViewById(R.id.layout_title_contacts);
        this.contactListView = (RefreshableListViewContact) view.findViewById(R.id.lv_fragcontacts_contactslist);
        this.contactsListContainer = (RelativeLayout) view.findViewById(R.id.rl_fragcontacts_contactslist);
        this.emptyContainer = (RelativeLayout) view.findViewById(R.id.relativelayout_fragcontacts_contactslist_empty);
        this.fragmentContainer = (FrameLayout) view.findViewById(R.id.fl_fragment_content_container);
        this.footAddFriendButton = (Button) view.findViewById(R.id.btn_frag_contacts_footview_add_friend);
        this.whiteBackground = (ImageView)view.findViewById(R.id.iv_white_bg);
        // A listener that only traces the click still makes the view clickable, so taps on it are
        // consumed instead of reaching the views below.
        this.whiteBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // Initial list build: one PendingState per stored contact, and an empty list when storage
        // returns null. Indexes are assigned before sorting because the comparator reads them.
        List<ContactsInfo> list = AppContext.getInstance().getAccount().getContactStorage().getAllContacts();
        this.contactItems = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                PendingState pendingState = new PendingState();
                pendingState.setOwner(list.get(i));
                this.contactItems.add(pendingState);
            }
        }

        assignSectionIndexes(this.contactItems);
        sortContacts(this.contactItems);

        View footView = View.inflate(getActivity(), R.layout.layout_empty_footview, null);
        this.contactListView.setRefreshableHelper(this.refreshableHelper);
        this.contactListView.attachRefreshHeader();
        this.contactListView.addHeaderView(this.headView);
        this.contactListView.addFooterView(footView);
        this.contactsAdapter = new ContactListAdapter(getContext());
        this.contactsAdapter.setContacts(list);
        this.contactsAdapter.setContactItemListener(this.contactItemListener);
        this.contactListView.setAdapter(this.contactsAdapter);
        this.searchLayout.setOnClickListener(this.searchClickListener);
        this.addFriendEntrance.setOnClickListener(this.addFriendClickListener);
        this.applyEntrance.setOnClickListener(this.applyClickListener);
        this.portalEntrance.setOnClickListener(this.portalClickListener);
        this.strangerMain.setOnClickListener(this.strangerClickListener);
        this.titleBar.setSettingClk(this.settingClickListener);
        // The request lists are created here; sendAddFriendRequest and onDestroyView depend on
        // them.
        this.addFriendRequestTasks = new ArrayList<>();
        this.addFriendRequests = new ArrayList<>();
        this.cuteLordLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.liveCaptureLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.cuteLordContainer = (RelativeLayout) this.headView.findViewById(R.id.rl_layout_my_friend_head_cute_lord);
        this.cuteLordRecycler = (RecyclerView) this.headView.findViewById(R.id.rv_layout_my_friend_head_cute_lord);
        this.liveCaptureContainer = (RelativeLayout) this.headView.findViewById(R.id.rl_layout_my_friend_head_live_capture);
        this.liveCaptureRecycler = (RecyclerView) this.headView.findViewById(R.id.rv_layout_my_friend_head_live_capture);
        // Both story rows share storyClickListener. loadCuteLordStories passes type 1 and
        // loadLiveCaptureStories passes type 2, the values that listener branches on.
        this.liveCaptureAdapter = new StoriesAdapter(getContext(), this.storyClickListener);
        this.cuteLordAdapter = new StoriesAdapter(getContext(), this.storyClickListener);
        this.cuteLordRecycler.setItemAnimator(null);
        this.cuteLordRecycler.setHasFixedSize(false);
        this.cuteLordRecycler.setAdapter(this.cuteLordAdapter);
        this.cuteLordRecycler.setLayoutManager(this.cuteLordLayoutManager);
        this.liveCaptureRecycler.setItemAnimator(null);
        this.liveCaptureRecycler.setHasFixedSize(false);
        this.liveCaptureRecycler.setAdapter(this.liveCaptureAdapter);
        this.liveCaptureRecycler.setLayoutManager(this.liveCaptureLayoutManager);
        this.addFriendEntrance.setTitleAndSubTitle(getString(R.string.str_add_friend), getString(R.string.str_add_friend_sub_title));
        this.addFriendEntrance.setIcon(R.drawable.ic_add_friend);
        this.applyEntrance.setTitleAndSubTitle(getString(R.string.str_add_apply), getString(R.string.str_apply_friend_sub_title));
        this.applyEntrance.setIcon(R.drawable.ic_apply_friend);
        this.portalEntrance.setTitleAndSubTitle(getString(R.string.str_portal), getString(R.string.str_portal_tip));
        this.portalEntrance.setIcon(R.drawable.ic_portal);

        // The three badges built with callbacks push their changes into the entrances. DailyBadge
        // gets 132, the same settings key that portalClickListener writes the click time to.
        this.settingBadge = new SettingBadge();
        this.friendBadge = new FriendBadge(this.applyTipCallback);
        this.inboxBadge = new InboxBadge(this.addFriendTipCallback);
        this.strangerBadge = new StrangerBadge();
        this.dailyBadge = new DailyBadge(this.portalTipCallback, 132);

        // The portal is only ever made visible here; checkConfigListener also hides it when
        // setting 128 is not 1.
        boolean isOpenPortal = AppContext.getInstance().getAccount().getSettings().getInt(128, 0) == 1;
        if (isOpenPortal) {
            this.portalEntrance.setVisibility(View.VISIBLE);
            clearPortalSubTip();
        }
        EventPool.getInstance().addListener("CheckConfigEvent", this.checkConfigListener);
    }

    void setHeadTitles() {
        this.cuteLordTitle.setTitle(getString(R.string.str_title_cute_lord));
        this.liveCaptureTitle.setTitle(getString(R.string.str_title_live_capture));
        this.friendTitle.setTitle(getString(R.string.str_title_my_friend));
    }


    /**
     * RESULT_OK from the intro (request 3) opens the match screen. From the like-count intro
     * (request 4) it opens the match screen with "force_pull_strangers" set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other request this fragment starts itself uses 5, which is simply passed to super.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(getActivity(), MeetMrsRightActivity.class), 5);
        }
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(getActivity(), MeetMrsRightActivity.class).putExtra("force_pull_strangers", true), 5);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request 999 carries a contact menu choice, 102 the delete confirmation, 1003 the return from
     * search, 1012 the upload-failure menu, 1013 and 1014 the stranger illegal and unqualified
     * dialogs, and 1015 the upgrade prompt. RESULT_OK is the accepted result.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle resultData, Bundle backParams) {
        super.onFragmentResult(requestCode, resultCode, resultData, backParams);
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            handleContactMenuResult(backParams.getInt("menufragment:result"));
            return;
        } else if (requestCode == 102) {  //删除好友
            // The dimmed background shown for the delete dialog is hidden for any answer; only
            // RESULT_OK deletes, using the uid of targetContactInfo.
            this.tempBackground.setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {
                new DeleteFriendTask(this.targetContactInfo.getUid(), this.deleteFriendCallback).start();
                return;
            }
            return;
        } else if (requestCode == 1003) {
            this.contactsListContainer.setVisibility(View.VISIBLE);
            this.contactsAdapter.notifyDataSetChanged();
            return;
        } else if (1012 == requestCode&& Activity.RESULT_OK == resultCode) {
            handleStrangerMenuResult(backParams.getInt("menufragment:result"));
        } else if (1013 == requestCode || 1014 == requestCode) {
            // Result code 0 equals Activity.RESULT_CANCELED, and only it opens the chat with
            // "10000@user", started from the activity under request 5. Every result then posts
            // uid, token and status "1" to setUserInfoUrl; ContactSelfInfoUploadCallback applies
            // the change locally on success.
            if (0 == resultCode) {
                Intent intent = new Intent(getActivity(), ChattingUI.class);
                intent.putExtra("talkerId", "10000@user");
                getActivity().startActivityForResult(intent, 5);
                getActivity().overridePendingTransition(R.anim.anim_chatting_in, android.R.anim.fade_out);
            }
            Map<String, Object> postData = new HashMap<>();
            postData.put("uid", AppContext.getInstance().getAccount().getUid());
            postData.put("token", AppContext.getInstance().getAccount().getToken());
            postData.put("status", String.valueOf(1));
            AppContext.getInstance().getHttpManager().send(new HttpRequest(ApiUrls.setUserInfoUrl, postData, Looper.getMainLooper()), new ContactSelfInfoUploadCallback());
            return;
        } else if (1015 == requestCode){
            new UpgradeChecker().scheduleUpgradeFragment(this.handler, this);
            return;
        } else {
            return;
        }
    }

    /**
     * Item 0 restarts the upload with the stored record and a true flag. Item 1 discards the
     * record: it is read before setting 55 is cleared and flushed, so its three file paths can
     * still be deleted, and then the row is redrawn. Other values do nothing.
     */
    void handleStrangerMenuResult(int result) {
        switch (result) {
            case 0:
                IntroduceInfo strangerInfo = getStrangerInfo();
                new IntroduceUploadProcessor(strangerInfo, true).start(null);
                break;
            case 1:
                IntroduceInfo info = getStrangerInfo();
                AppContext.getInstance().getAccount().getSettings().setString(55, "");
                AppContext.getInstance().getAccount().getSettings().flush();
                if (null != info) {
                    FileUtil.deleteByPath(info.composerVideoPath);
                    FileUtil.deleteByPath(info.decoratePicPath);
                    FileUtil.deleteByPath(info.originVideoPath);
                }
                refreshStrangerSection();
                break;
        }
    }

    /**
     * Value 1000 shows the dimmed background and a delete confirmation naming targetContactInfo
     * under request 102. Values 1001 and 1002 open FriendEditFragment as a child with edit_type 1
     * and 0, passing editUid and targetContactInfo. Any other value is ignored.
     */
    void handleContactMenuResult(int result) {
        switch (result) {
            case 1000:
                this.tempBackground.setVisibility(View.VISIBLE);
                AlertDialogParams params = new AlertDialogParams();
                params.setPositiveText(getResources().getString(R.string.str_ok));
                params.setNegativeButton(getResources().getString(R.string.str_cancel), Boolean.valueOf(false), ContextCompat.getColor(getContext(), R.color.app_text));
                params.setContent(getResources().getString(R.string.str_confirm_delete) + " " + this.targetContactInfo.getDisplayName() + " ?");
                params.getParams().putBoolean("hasBackground", false);
                startFragmentForResult(102, params.toProvider());
                return;
            case 1001:
                FriendEditFragment editNameFragment = new FriendEditFragment();
                Bundle editNameArgs = new Bundle();
                editNameArgs.putInt("edit_type", 1);
                editNameArgs.putString("edit_uid", this.editUid);
                editNameArgs.putSerializable("target_info", this.targetContactInfo);
                editNameFragment.setArguments(editNameArgs);
                startChildFragment(editNameFragment);
                return;
            case 1002:
                FriendEditFragment addRemarkFragment = new FriendEditFragment();
                Bundle addRemarkArgs = new Bundle();
                addRemarkArgs.putInt("edit_type", 0);
                addRemarkArgs.putString("edit_uid", this.editUid);
                addRemarkArgs.putSerializable("target_info", this.targetContactInfo);
                addRemarkFragment.setArguments(addRemarkArgs);
                startChildFragment(addRemarkFragment);
                return;
            default:
                return;
        }
    }

    @Override
    public void onEditStart(String search) {

    }

    /**
     * Reloads only when the editor reports a change; the friend uid is not used.
     */
    @Override
    public void onEditComplete(boolean reloadData, String firendUid) {
        if (reloadData) {
            reloadContacts();
        }
    }

    /**
     * Hides tab 2's badge, the counterpart of showTabBadge(2) in onAttach.
     */
    @Override
    public void onDetach() {
        this.mainPageCallback.hideTabBadge(2);
        super.onDetach();
    }

    /**
     * Must run before sortContacts; refreshContactList calls the two in that order.
     */
    public void assignSectionIndexes(List<PendingState> items) {
        for (int i = 0; i < items.size(); i++) {
            computeSectionIndex(items.get(i));
        }
    }

    /**
     * The index is a character code that sortContacts orders by. Names starting with a Latin
     * letter, or with a CJK ideograph whose first pinyin reading starts with one, get 'A' to 'Z'
     * (65 to 90). Empty names and anything else get 91 ('[', just after 'Z') and sort last; the
     * user's own entry gets '@' (64) and sorts first. Example: "bob" gives 'b' = 98, minus 32 =
     * 66; "7up" gives '7' = 55, below 65, so 91.
     */
    void computeSectionIndex(PendingState pendingState) {
        String pinyin = pendingState.getOwner().getDisplayName();
        int ch = 91;
        if (pinyin.length() > 0) {
            pinyin = isChineseChar(pinyin) ? getPinyinInitial(pinyin) : pinyin.substring(0, 1);
            // A missing pinyin reading falls back to "#", which then maps to 91.
            if (StringUtils.isEmpty(pinyin)) {
                pinyin = "#";
            }
            ch = pinyin.charAt(0);
            if (ch >= 'a' && ch <= 'z') {
                ch -= 32;
                pinyin = String.valueOf((char) ch);
            }
            if (ch > 90 || ch < 65) {
                ch = 91;
            }
            // The own-uid check sits inside the non-empty branch, so an own entry with an empty
            // display name stays at 91.
            if (pendingState.getOwner().getUid().equals(AppContext.getInstance().getAccount().getUid())) {
                AppContext.getInstance().getContext().getResources().getString(R.string.str_me);
                ch = '@';
            }
        }
        pendingState.setPosition(ch);
    }

    /**
     * Orders by section index, ascending; the subtraction cannot overflow because indexes lie
     * between 64 and 91. Collections.sort is stable, so contacts with the same index keep their
     * storage order.
     */
    public void sortContacts(List<PendingState> items) {
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByIndex((PendingState) lhs, (PendingState) rhs);
            }

            public int compareByIndex(PendingState lhs, PendingState rhs) {
                return lhs.getPosition() - rhs.getPosition();
            }
        });
    }

    /**
     * Uses only the first character. A null or empty result from pinyin4j gives an empty string;
     * otherwise the first letter of the first reading is returned, and computeSectionIndex
     * upper-cases it when it is lower case.
     */
    public String getPinyinInitial(String strChinese) {
        String[] py = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(strChinese.charAt(0));
        if (py == null || py.length == 0) {
            return "";
        }
        return String.valueOf(py[0].toCharArray()[0]);
    }

    /**
     * Looks only at the first character and tests the range U+4E00 to U+9FA5; empty input returns
     * false.
     */
    public boolean isChineseChar(String str) {
        boolean temp = false;
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        char c = str.charAt(0);
        if ('\u4e00' <= c && c <= '\u9fa5') {
            temp = true;
        }
        return temp;
    }

    /**
     * Builds a fresh item list from storage on the calling thread, then swaps it into contactItems
     * through the handler, but only while an activity is attached, so a detached fragment keeps
     * its old list. The list object is replaced, not mutated, and refreshContactList then indexes,
     * sorts and posts it.
     */
    void reloadContacts() {
        List<ContactsInfo> list = AppContext.getInstance().getAccount().getContactStorage().getAllContacts();
        final List<PendingState> fresh = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                PendingState pendingState = new PendingState();
                pendingState.setOwner(list.get(i));
                fresh.add(pendingState);
            }
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ContactsFragment.this.getActivity() != null) {
                    ContactsFragment.this.contactItems = fresh;
                    ContactsFragment.this.refreshContactList();
                }
            }
        });
    }

    /**
     * Indexes and sorts contactItems on the calling thread, then posts a copy of the owners to the
     * adapter. The adapter gets a new list each time, so later changes to contactItems reach it
     * only through another call here.
     */
    void refreshContactList() {
        assignSectionIndexes(this.contactItems);
        sortContacts(this.contactItems);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ContactsFragment.this.contactsAdapter != null) {
                    List<ContactsInfo> temp = new ArrayList<>();
                    if (!StringUtils.isEmptyList(ContactsFragment.this.contactItems)) {
                        for (PendingState item : ContactsFragment.this.contactItems) {
                            temp.add(item.getOwner());
                        }
                    }
                    ContactsFragment.this.contactsAdapter.setContacts(temp);
                }
            }
        });
    }

    /**
     * Type 1 marks the cute-lord row for the adapter and for the story and apply callbacks.
     */
    void loadCuteLordStories() {
        List<StoryModel.StoryGroup> cuteLordStories = StoryModel.getStoryListOne();
        this.cuteLordAdapter.setStories(1, cuteLordStories);
    }

    /**
     * Type 2 marks the live-capture row, which playAdStory also searches.
     */
    void loadLiveCaptureStories() {
        List<StoryModel.StoryGroup> liveCaptureStories = StoryModel.getStoryListTwo();
        this.liveCaptureAdapter.setStories(2, liveCaptureStories);
    }

    /**
     * Called on refresh state 4. The header's own refreshing flag stops a second round from
     * starting while one runs; onContactsRefreshDone clears it on state 1. A round fetches the
     * user's own info, handled by selfInfoCallbackHolder, force-refreshes each story loader whose
     * row is enabled, and ends the list refresh after a fixed 2500 ms whether or not those
     * requests have finished.
     */
    void onContactsRefreshing(View refreshHeader) {
        if (!((RefreshHeaderContact) refreshHeader).getRefreshing()) {
            ((RefreshHeaderContact) refreshHeader).setRefreshing(true);
            new HttpSceneGetPersonalInfo(AppContext.getInstance().getAccount().getUid(), this.selfInfoCallbackHolder).start();
            boolean openCuteLord = (AppContext.getInstance().getAccount().getSettings().getInt(68, 0) == 1);
            if (openCuteLord) {
                FriendStoriesLoader friendStoriesLoader = new FriendStoriesLoader();
                // A forced refresh does not wait out the hour since the last one.
                friendStoriesLoader.requestForceRefresh();
                friendStoriesLoader.refresh();
            }
            boolean openLiveCapture = (AppContext.getInstance().getAccount().getSettings().getInt(69, 0) == 1);
            if (openLiveCapture) {
                ChannelStoriesLoader channelStoriesLoader = new ChannelStoriesLoader();
                channelStoriesLoader.requestForceRefresh();
                channelStoriesLoader.refresh();
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ContactsFragment.this.contactListView != null) {
                        ContactsFragment.this.contactListView.onRefreshComplete();
                    }
                }
            }, 2500);
        }
    }

    void onContactsRefreshDone(View refreshHeader) {
        ((RefreshHeaderContact) refreshHeader).setRefreshing(false);
    }

    /**
     * When the host's tab controller has type 1, it refreshes the tabs and opens the watcher on
     * the live-capture group whose storyUid equals the controller's bigId. Nothing opens if the
     * live-capture list is empty, no group matches, or StoryModel finds no current item.
     */
    void playAdStory() {
        Play tab = this.fragCallback.getTabController();
        List<StoryModel.StoryGroup> liveCaptureStories;
        if (tab != null && tab.type == 1) {
            Logger.i("FragmentContacts", "show ad play story content");
            this.fragCallback.refreshTabs();
            liveCaptureStories = StoryModel.getStoryListTwo();
            if (liveCaptureStories.size() == 0) {
                return;
            }
            StoryModel.StoryGroup targetAdGroup = null;
            for (int i = 0; i < liveCaptureStories.size(); i++) {
                if (liveCaptureStories.get(i).storyUid.equals(tab.bigId)) {
                    targetAdGroup = liveCaptureStories.get(i);
                    break;
                }
            }
            if (targetAdGroup != null) {
                // Start id rule, shared with storyClickListener: readMaxId if that story is in
                // storage, otherwise one less than the id of the item StoryModel finds, so a found
                // item 57 gives 56.
                long startId = targetAdGroup.readMaxId;
                if (AppContext.getInstance().getAccount().getStoryStorage().findStory(targetAdGroup.storyUid, targetAdGroup.readMaxId) == null) {
                    StoryInfo currentStory = StoryModel.findStoryItem(targetAdGroup.storyUid, targetAdGroup.minStoryId, targetAdGroup.readMaxId);
                    if (currentStory == null) {
                        return;
                    }
                    startId = currentStory.getStoryId() - 1;
                }
                StoryInfo current = StoryModel.findStoryItem(targetAdGroup.storyUid, targetAdGroup.minStoryId, targetAdGroup.readMaxId);
                if (current != null) {
                    Intent intent = new Intent(getActivity(), StoriesWatcherActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", current.getSendUid());
                    bundle.putLong("msgLocalId", startId);
                    bundle.putInt("type", 2);
                    startActivityForResult(intent.putExtras(bundle), 5);
                }
            }
        }
    }

    /**
     * Only badge type 3 shows the settings tip.
     */
    void updateTitleBadge() {
        if (this.settingBadge != null) {
            int type = this.settingBadge.getType();
            this.titleBar.setSettingTipVisible(type == 3);
        }
    }

    /**
     * Only type 2 carries a count; any other type is passed with 0.
     */
    void updateApplyEntrance() {
        if (this.friendBadge != null) {
            int type = this.friendBadge.getType();
            if (type == 2) {
                this.applyEntrance.setTipState(type, this.friendBadge.getBadgeCount());
            } else {
                this.applyEntrance.setTipState(type, 0);
            }
        }
    }

    void updateAddFriendEntrance() {
        if (this.inboxBadge != null) {
            int type = this.inboxBadge.getType();
            if (type == 2) {
                this.addFriendEntrance.setTipState(type, this.inboxBadge.getBadgeCount());
            } else {
                this.addFriendEntrance.setTipState(type, 0);
            }
        }
    }

    /**
     * Type -1 hides both markers, 1 shows only the "new" label and 2 shows only the like count;
     * any other type leaves both as they were.
     */
    void updateStrangerLikeCount() {
        if (this.strangerBadge != null) {
            switch (this.strangerBadge.getType()) {
                case -1:
                    this.likeCountLayout.setVisibility(View.GONE);
                    this.strangerIconNew.setVisibility(View.GONE);
                    return;
                case 1:
                    this.likeCountLayout.setVisibility(View.GONE);
                    this.strangerIconNew.setVisibility(View.VISIBLE);
                    return;
                case 2:
                    this.strangerIconNew.setVisibility(View.GONE);
                    this.likeCountLayout.setVisibility(View.VISIBLE);
                    this.likeCountText.setText(formatLikeCount(this.strangerBadge.getBadgeCount()));
                    return;
                default:
                    return;
            }
        }
    }

    void updatePortalEntrance() {
        if (this.dailyBadge != null) {
            int type = this.dailyBadge.getType();
            this.portalEntrance.setTipState(type, 0);
        }
    }

    /**
     * Caps the display at two digits: 99 stays "99", and 100 or more becomes "99+".
     */
    String formatLikeCount(int likeCount) {
        return likeCount > 99 ? "99+" : String.valueOf(likeCount);
    }

    /**
     * Published through EventPool; the host decides what the flags do to the tab bar.
     */
    public void postBarVisibilityEvent(boolean visible, boolean animated) {
        ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
        event.visible = visible;
        event.animated = animated;
        EventPool.getInstance().publish(event);
    }

    /**
     * A null bitmap means the placeholder drawable at 50 dp; a real bitmap is shown at 40 dp, the
     * size callers crop to. The layout params are changed in place and set back so the new size
     * takes effect.
     */
    void setStrangerIcon(Bitmap bitmap) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.strangerIcon.getLayoutParams();
        if (bitmap == null) {
            params.width = CommonUtils.dpToPx(50.0f);
            params.height = CommonUtils.dpToPx(50.0f);
            this.strangerIcon.setImageResource(R.drawable.ic_stranger_icon);
        } else {
            params.width = CommonUtils.dpToPx(40.0f);
            params.height = CommonUtils.dpToPx(40.0f);
            this.strangerIcon.setImageBitmap(bitmap);
        }
        this.strangerIcon.setLayoutParams(params);
    }

    // Loads the live capture stories when the channel is open but nothing is cached yet.
    void checkStoriesLoad() {
        boolean openLiveCapture = AppContext.getInstance().getAccount().getSettings().getInt(69, 0) == 1;
        List<StoryModel.StoryGroup> liveCaptureStories = StoryModel.getStoryListTwo();
        if (openLiveCapture && liveCaptureStories.size() == 0) {
            new ChannelStoriesLoader().refresh();
        }
    }

    /**
     * Publishes an empty RedPointCheckEvent; the click handlers call it right after writing their
     * flags to settings.
     */
    void postContactsViewedEvent() {
        RedPointCheckEvent event = new RedPointCheckEvent();
        EventPool.getInstance().publish(event);
    }

    void showTabBar() {
        ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
        event.visible = true;
        event.animated = true;
        EventPool.getInstance().publish(event);
    }

    /**
     * Shows the tab bar with animation whenever a child fragment detaches, such as the detail and
     * edit fragments opened with startChildFragment.
     */
    @Override
    public void onChildDetached() {
        showTabBar();
        super.onChildDetached();
    }

    /**
     * Shows the compatibility layout only when an upgrade is enabled and never hides it. The
     * button checks again at click time and also needs non-empty stored upgrade info before
     * scheduling the upgrade fragment.
     */
    private void setupUpgradeButton(View view) {
        UpgradeChecker upgradeChecker = new UpgradeChecker();
        if (view != null && upgradeChecker.isUpgradeEnabled()) {
            view.setVisibility(View.VISIBLE);
            ((Button) this.rootView.findViewById(R.id.btn_compatibility_upgrade)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTraceEngine.onClickEventEnter(v, this);
                    UpgradeChecker checker = new UpgradeChecker();
                    String upgradeUrl = UpgradeManager.loadUpgradeInfo();
                    if (checker.isUpgradeEnabled() && !TextUtils.isEmpty(upgradeUrl)) {
                        checker.scheduleUpgradeFragment(ContactsFragment.this.handler, ContactsFragment.this);
                    }
                    NBSEventTraceEngine.onClickEventExit();
                }
            });
        }
    }

    /**
     * Opens search under request 1003 and hides the tab bar without animation; onResultViewReady
     * and the 1003 result hide and then restore the list.
     */
    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ContactsFragment.this.startFragmentForResult(1003, FriendSearchResultFragment.class, null);
            ContactsFragment.this.postBarVisibilityEvent(false, false);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Sets int setting 41 to 1 and marks the entrance selected before opening AddFriendActivity,
     * then reports the click and publishes a RedPointCheckEvent.
     */
    View.OnClickListener addFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            AppContext.getInstance().getAccount().getSettings().setInt(41, 1);
            ContactsFragment.this.addFriendEntrance.setSelected(true);
            ContactsFragment.this.startActivityForResult(new Intent(ContactsFragment.this.getActivity(), AddFriendActivity.class), 5);
            StatisticsManager.peekInstance().reportTo("contact_click_addfriend");
            ContactsFragment.this.postContactsViewedEvent();
            StatisticsManager.peekInstance().reportTo("strangers_enter_add_friend_page", ReportType.TOUTIAO, ReportType.FACEU);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Sets setting 9 to 1 and setting 167 to 0 before opening settings, then reports the click and
     * publishes a RedPointCheckEvent.
     */
    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            AppContext.getInstance().getAccount().getSettings().setInt(9, 1);
            AppContext.getInstance().getAccount().getSettings().setInt(167, 0);
            ContactsFragment.this.startActivityForResult(new Intent(ContactsFragment.this.getActivity(), SettingActivity.class), 5);
            StatisticsManager.peekInstance().reportTo("contact_click_setting");
            ContactsFragment.this.postContactsViewedEvent();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Marks the apply entrance selected, opens FriendApplyActivity under request 5 and reports two
     * events.
     */
    View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            ContactsFragment.this.applyEntrance.setSelected(true);
            ContactsFragment.this.startActivityForResult(new Intent(ContactsFragment.this.getActivity(), FriendApplyActivity.class), 5);
            StatisticsManager.peekInstance().reportTo("contact_click_apply");
            StatisticsManager.peekInstance().reportTo("strangers_enter_friend_request_list", ReportType.TOUTIAO, ReportType.FACEU);
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Users with sex 1 or 2 go straight to StrangerVoipActivity; others go to ChooseSexActivity
     * first. The click time goes to setting 132, the key DailyBadge was built with. The reported
     * hour comes from Date.getHours, a local 0 to 23 value, and "in time" is reported only when
     * computeValidTime does not return -1.
     */
    View.OnClickListener portalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("strangers_enter_stranger_dating_page", ReportType.TOUTIAO, ReportType.FACEU);
            int sex = AppContext.getInstance().getAccount().getSex();
            if (sex == 1 || sex == 2) {
                ContactsFragment.this.startActivity(new Intent(ContactsFragment.this.getActivity(), StrangerVoipActivity.class));
            } else {
                ContactsFragment.this.startActivity(new Intent(ContactsFragment.this.getActivity(), ChooseSexActivity.class));
            }
            AppContext.getInstance().getAccount().getSettings().setLong(132, System.currentTimeMillis());
            ContactsFragment.this.postContactsViewedEvent();
            Map<String, String> re = new HashMap<>();
            Date date = new Date(System.currentTimeMillis());
            re.put("time", String.valueOf(date.getHours()));
            StatisticsManager.peekInstance().reportTo("stranger_voip_click_time", re);

            long validInterval = StrangerMatchLogic.computeValidTime(System.currentTimeMillis());
            if (validInterval != -1) {
                StatisticsManager.peekInstance().reportTo("stranger_voip_click_in_time");
            }
            NBSEventTraceEngine.onClickEventExit();

        }
    };

    /**
     * Status 3 or 4 only shows its dialog. Otherwise StrangerHelper.add() gives a new like count,
     * and a positive count sets setting 57 first, so the intro shows only when 57 is still 0 or
     * the sex is neither 1 nor 2. Screens are tried in order: intro (request 3), like-count intro
     * (request 4) with the count, else the match screen. Example: count 5, setting 57 at 0, sex 1:
     * 57 becomes 1, no intro, so the like-count intro opens with 5.
     */
    View.OnClickListener strangerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("stranger_click_item");
            StatisticsManager.peekInstance().reportTo("strangers_enter_socail_tinder_page", ReportType.TOUTIAO, ReportType.FACEU);
            AppContext.getInstance().getAccount().getSettings().setInt(56, 1);
            ContactsFragment.this.postContactsViewedEvent();
            if (AppContext.getInstance().getAccount().getIntroStatus() == 3) {
                ContactsFragment.this.showStrangerIllegalDialog();
                NBSEventTraceEngine.onClickEventExit();
                return;
            } else if (AppContext.getInstance().getAccount().getIntroStatus() == 4) {
                ContactsFragment.this.showStrangerUnqualifiedDialog();
                NBSEventTraceEngine.onClickEventExit();
                return;
            }
            int newLikeCount = StrangerHelper.add();
            if (newLikeCount > 0) {
                AppContext.getInstance().getAccount().getSettings().setInt(57, 1);
            }
            boolean showIntro = AppContext.getInstance().getAccount().getSettings().getInt(57, 0) == 0;
            boolean showChooseSex = (AppContext.getInstance().getAccount().getSex() != 1 && AppContext.getInstance().getAccount().getSex() != 2);
            if (showIntro || showChooseSex) {
                ContactsFragment.this.startActivityForResult(new Intent(ContactsFragment.this.getActivity(), StrangerIntroductionActivity.class), 3);
                AppContext.getInstance().getAccount().getSettings().setInt(57, 1);
                NBSEventTraceEngine.onClickEventExit();
            } else if (newLikeCount > 0) {
                Intent intent = new Intent(ContactsFragment.this.getActivity(), StrangerLikeCountIntroductionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("likeCount", newLikeCount);
                intent.putExtras(bundle);
                ContactsFragment.this.startActivityForResult(intent, 4);
                NBSEventTraceEngine.onClickEventExit();
            } else {
                ContactsFragment.this.startActivityForResult(new Intent(ContactsFragment.this.getActivity(), MeetMrsRightActivity.class), 5);
                NBSEventTraceEngine.onClickEventExit();
            }
        }
    };

    /**
     * Tapping a row opens FriendDetailFragment as a child, with the contact's uid under
     * "friend_info".
     */
    ContactListAdapter.ContactItemListener contactItemListener = new ContactListAdapter.ContactItemListener() {
        @Override
        public void onContactClick(int position, ContactsInfo info) {
            FriendDetailFragment fragment = new FriendDetailFragment();
            Bundle arg = new Bundle();
            arg.putString("friend_info", info.getUid());
            fragment.setArguments(arg);
            ContactsFragment.this.startChildFragment(fragment);
        }

        // A call is published only for a uid that is neither the user's own nor "10000@user": a
        // VoipStartEvent with mode 1, call type 0 and that one uid. Both excluded uids get a
        // dialog under request -1, which no branch of onFragmentResult acts on.
        @Override
        public void onVoipClick(int position, ContactsInfo info) {
            if (!(AppContext.getInstance().getAccount().getUid().equals(info.getUid()) || "10000@user".equals(info.getUid()))) {
                ContactsFragment.this.isDeleting = true;
                ArrayList<String> contacts = new ArrayList<>();
                contacts.add(info.getUid());
                VoipStartEvent event = new VoipStartEvent();
                event.mode = 1;
                event.names = contacts;
                event.callType = 0;
                EventPool.getInstance().publish(event);
                return;
            }
            AlertDialogParams params = new AlertDialogParams();
            String content = "10000@user".equals(info.getUid()) ? ContactsFragment.this.getResources().getString(R.string.str_cant_not_voip_faceu) : ContactsFragment.this.getResources().getString(R.string.str_cant_not_voip_self);
            params.setContent(content);
            params.setPositiveText(ContactsFragment.this.getString(R.string.str_ok));
            ContactsFragment.this.startFragmentForResult(-1, params);
        }
    };
    boolean isDeleting = false;

    /**
     * On success the uid is removed from contact, session and mod-contact storage, in that order;
     * on failure only a 1.5 s tip shows and storage is left as it was.
     */
    DeleteFriendTask.DeleteFriendCallback deleteFriendCallback = new DeleteFriendTask.DeleteFriendCallback() {
        @Override
        public void onDeleteResult(boolean success, String uid) {
            if (success) {
                AppContext.getInstance().getAccount().getContactStorage().deleteContact(uid);
                AppContext.getInstance().getAccount().getSessionStorage().deleteSession(uid);
                AppContext.getInstance().getAccount().getModContactStorage().deleteModContact(uid);
            } else {
                Logger.i("FragmentContacts", "delete friend failed, uid:%s", uid);
                ContactsFragment.this.showTips(ContactsFragment.this.getString(R.string.str_delete_friend_failed), -1, 1500, 0);
            }
        }
    };

    /**
     * Handles a pull on the list header. On ACTION_UP with the header pulled past the top, it
     * animates the list back by the pulled distance over 500 ms. On ACTION_MOVE it switches
     * the icon once the pull exceeds 19 dp. It returns false, so the list still gets every event.
     */
    View.OnTouchListener pullRefreshTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Positive when the header's top sits above the list's top; only a positive value
            // starts the release animation.
            int releaseOffset = -ContactsFragment.this.headView.getTop();
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    ContactsFragment.this.scrollOffset = 0;
                    if (releaseOffset > 0) {
                        // The listener is detached while the animation runs, so touches cannot
                        // start a second one, and onAnimationEnd reattaches it.
                        ContactsFragment.this.contactListView.setOnTouchListener(null);
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(new float[]{0.0f, (float) releaseOffset});
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (-ContactsFragment.this.headView.getTop() > CommonUtils.dpToPx(19.0f)) {
                                    ContactsFragment.this.ipIcon.setBackgroundResource(R.drawable.anim_ip_touch);
                                } else {
                                    ContactsFragment.this.ipIcon.setBackgroundResource(R.drawable.anim_ip_normal);
                                }
                                float x = ((Float) animation.getAnimatedValue()).floatValue();
                                // scrollOffset records how far the list has already moved, so each
                                // frame scrolls only the new part. With releaseOffset 120 and a
                                // frame at x = 30 after 0, the list scrolls by -30 and
                                // scrollOffset becomes 30; frames whose integer value has not
                                // grown are skipped.
                                if (ContactsFragment.this.scrollOffset < ((int) x)) {
                                    ContactsFragment.this.contactListView.smoothScrollBy(ContactsFragment.this.scrollOffset - ((int) x), 0);
                                    ContactsFragment.this.scrollOffset = (int) x;
                                }
                            }
                        });
                        valueAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (ContactsFragment.this.contactListView != null) {
                                    ContactsFragment.this.contactListView.smoothScrollToPosition(0);
                                    ContactsFragment.this.contactListView.setOnTouchListener(ContactsFragment.this.pullRefreshTouchListener);
                                    ContactsFragment.this.ipIcon.setBackgroundResource(R.drawable.anim_ip_normal);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        valueAnimator.setDuration(500);
                        valueAnimator.start();
                        break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (releaseOffset > CommonUtils.dpToPx(19.0f)) {
                        ContactsFragment.this.ipIcon.setBackgroundResource(R.drawable.anim_ip_touch);
                        break;
                    }
                    ContactsFragment.this.ipIcon.setBackgroundResource(R.drawable.anim_ip_normal);
                    break;
            }
            return false;
        }
    };

    /**
     * Posts refreshStrangerSection through the handler and returns false, as every event listener
     * in this class does.
     */
    EventListener strangerStatusListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            ContactsFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ContactsFragment.this.refreshStrangerSection();
                }
            });
            return false;
        }
    };

    /**
     * A story update redraws both story rows through refreshHeadEntrances.
     */
    EventListener storyUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            ContactsFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ContactsFragment.this.refreshHeadEntrances();
                }
            });
            return false;
        }
    };

    /**
     * Reapplies config-driven state: portal visibility from setting 128 (shown with its sub tip
     * cleared, or hidden), a RedPointCheckEvent, the stranger row, and a live-capture load if that
     * row is open but empty. It is registered in onContentCreated and removed in onDestroyView, so
     * it also runs while the fragment is paused.
     */
    EventListener checkConfigListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            ContactsFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean isOpenPortal = AppContext.getInstance().getAccount().getSettings().getInt(128, 0) == 1;
                    if (isOpenPortal) {
                       ContactsFragment.this.portalEntrance.setVisibility(View.VISIBLE);
                       clearPortalSubTip();
                    } else {
                       ContactsFragment.this.portalEntrance.setVisibility(View.GONE);
                    }
                    postContactsViewedEvent();
                    refreshStrangerSection();
                    checkStoriesLoad();
                }
            });
            return false;
        }
    };
    RefreshStateListener refreshableHelper = new RefreshStateListener() {
        @Override
        public void onHeaderOffset(int offset) {
        }

        // Only state 4, which starts a round, and state 1, which clears the header's refreshing
        // flag, do anything; the other states only log.
        @Override
        public void onRefreshStateChanged(View refreshHeader, int newState) {
            switch (newState) {
                case 1:
                    Logger.i("FragmentContacts", "onRefreshStateChanged, NORMAL");
                    ContactsFragment.this.onContactsRefreshDone(refreshHeader);
                    return;
                case 2:
                    Logger.i("FragmentContacts", "onRefreshStateChanged, NOT_ARRIVE");
                    return;
                case 3:
                    Logger.i("FragmentContacts", "onRefreshStateChanged, ARRIVE");
                    return;
                case 4:
                    Logger.i("FragmentContacts", "onRefreshStateChanged, REFRESHING");
                    ContactsFragment.this.onContactsRefreshing(refreshHeader);
                    return;
                case 5:
                    Logger.i("FragmentContacts", "onRefreshStateChanged, REFRESHING_NORMAL");
                    return;
                case 6:
                    Logger.i("FragmentContacts", "onRefreshStateChanged, REFRESHING_NOT_ARRIVED");
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Any successful result with a payload updates that contact in storage. For the user's own uid
     * it also copies the intro and like-count fields into the account, publishes
     * GetPersonalInfoEvent with needRefresh false, saves the same values to the login record and
     * posts a redraw of the stranger row.
     */
    HttpSceneGetPersonalInfo.PersonalInfoListener selfInfoCallbackHolder = new HttpSceneGetPersonalInfo.PersonalInfoListener() {
        @Override
        public void onResult(HttpSceneGetPersonalInfo proc, boolean success, PayloadHolder payload) {
            if (success && payload != null) {
                AppContext.getInstance().getAccount().getContactStorage().updateContact(payload.getItem());
                if (AppContext.getInstance().getAccount().getUid().equals(proc.getUid())) {
                    JSONObject json = proc.getDataJson();
                    try {
                        // The keys picfile, vfile, ignorefrd and mengfrdstatus are required and
                        // are all read before any write, so a missing one throws JSONException and
                        // leaves the account unchanged. The three like counts default to 0, and
                        // ignorefrd counts as true only when it is exactly "1".
                        JSONObject data = json.getJSONObject("data");
                        String introPicUrl = data.getString("picfile");
                        String introVideoUrl = data.getString("vfile");
                        boolean blockFriend = data.getString("ignorefrd").equals("1");
                        int introStatus = data.getInt("mengfrdstatus");
                        int likeCount = data.optInt("likecount", 0);
                        int maleLikeCount = data.optInt("likecountman", 0);
                        int femaleLikeCount = data.optInt("likecountwoman", 0);
                        Logger.d("FragmentContacts", "introPicUrl: %s, introVideoPicUrl: %s", introPicUrl, introVideoUrl);
                        AppContext.getInstance().getAccount().setIntroPicUrl(introPicUrl);
                        AppContext.getInstance().getAccount().setIntroVideoUrl(introVideoUrl);
                        AppContext.getInstance().getAccount().setBlockFriends(blockFriend);
                        AppContext.getInstance().getAccount().setIntroStatus(introStatus);
                        AppContext.getInstance().getAccount().setLikeCount(likeCount);
                        AppContext.getInstance().getAccount().setMaleLikeCount(maleLikeCount);
                        AppContext.getInstance().getAccount().setFemaleLikeCount(femaleLikeCount);
                        GetPersonalInfoEvent userEvent = new GetPersonalInfoEvent();
                        userEvent.needRefresh = false;
                        EventPool.getInstance().publish(userEvent);
                        LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                        if (null != loginInfo) {
                            loginInfo.setIntroPic(introPicUrl);
                            loginInfo.setIntroVideo(introVideoUrl);
                            loginInfo.setBlockFriend(blockFriend);
                            loginInfo.setIntroStatus(introStatus);
                            loginInfo.setLikeCount(likeCount);
                            loginInfo.setMaleLikeCount(maleLikeCount);
                            loginInfo.setFemaleLikeCount(femaleLikeCount);
                            LoginHelper.saveLoginInfo(loginInfo);
                        }
                        ContactsFragment.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ContactsFragment.this.refreshStrangerSection();
                            }
                        });
                    } catch (JSONException e) {
                        Logger.e("FragmentContacts", "update self info failed " + e.getMessage());
                    }
                }
            }
        }
    };

    /**
     * The listener fields from here on are assigned in instance initializer blocks, which run in
     * textual order during construction, so they are set before onResume registers them.
     */
    StringKeyCache.StringEventListener contactUpdateListener;
    {
        this.contactUpdateListener = new StringKeyCache.StringEventListener() {
            @Override
            public void onEvent(int action, final String uid, int msgNum) {
                // The contact is fetched on the notifying thread, and a uid missing from storage
                // is only logged. On the handler each item with that uid gets the new owner, and
                // refreshContactList then recomputes every index from the new owners before
                // sorting.
                final ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(uid);
                if (contactsInfo == null) {
                    Logger.e("FragmentContacts", "database notify this is a contact been modify, but i can't find it");
                } else {
                    ContactsFragment.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < ContactsFragment.this.contactItems.size(); i++) {
                                if (ContactsFragment.this.contactItems.get(i).getOwner().getUid().equals(uid)) {
                                    ContactsFragment.this.computeSectionIndex(ContactsFragment.this.contactItems.get(i));
                                    ContactsFragment.this.contactItems.get(i).setOwner(contactsInfo);
                                }
                            }
                            ContactsFragment.this.refreshContactList();
                        }
                    });
                }
            }
        };
    }

    StringKeyCache.StringEventListener contactDeleteListener;
    {
        this.contactDeleteListener = new StringKeyCache.StringEventListener() {
            @Override
            public void onEvent(int action, final String uid, int msgNum) {
                // Removes only the first item with that uid; an unknown uid leaves the list as it
                // is but still refreshes the adapter.
                ContactsFragment.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < ContactsFragment.this.contactItems.size(); i++) {
                            if (ContactsFragment.this.contactItems.get(i).getOwner().getUid().equals(uid)) {
                                ContactsFragment.this.contactItems.remove(i);
                                break;
                            }
                        }
                        ContactsFragment.this.refreshContactList();
                    }
                });
            }
        };
    }

    EventListener manyContactInfoListener;
    {
        this.manyContactInfoListener = new EventListener() {
            @Override
            public boolean onEvent(BaseEvent event) {
                // A bulk change rebuilds the whole list from storage instead of patching single
                // items.
                ContactsFragment.this.reloadContacts();
                return false;
            }
        };
    }

    StringKeyCache.StringEventListener contactAddListener;
    {
        this.contactAddListener = new StringKeyCache.StringEventListener() {
            @Override
            public void onEvent(int action, String uid, int msgNum) {
                // A contact found in storage is appended on the handler with its index computed.
                // The list is not searched for the uid first, and refreshContactList sorts the new
                // item into place.
                final ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(uid);
                if (contactsInfo == null) {
                    Logger.e("FragmentContacts", "database notify this is a new contact added, but i can't find it");
                } else {
                    ContactsFragment.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PendingState pendingState = new PendingState();
                            pendingState.setOwner(contactsInfo);
                            ContactsFragment.this.computeSectionIndex(pendingState);
                            ContactsFragment.this.contactItems.add(pendingState);
                            ContactsFragment.this.refreshContactList();
                        }
                    });
                }
            }
        };
    }

    StoriesAdapter.StoryActionListener storyClickListener = new StoriesAdapter.StoryActionListener() {
        @Override
        public void onStoryAction(int type, StoryModel.StoryGroup group, StoryInfo information) {
            Intent intent;
            Bundle params;
            if (type == 1) {
                Map<String, String> re = new HashMap<>();
                re.put("uid", information.getSendUid());
                re.put("name", group.name);
                StatisticsManager.peekInstance().reportTo("cutelord_click_item", re, 1, new ReportType[0]);
            } else if (type == 2) {
                Map<String, String> re = new HashMap<>();
                re.put("uid", information.getSendUid());
                re.put("name", group.name);
                StatisticsManager.peekInstance().reportTo("livecapture_click_item", re, 1, new ReportType[0]);
            }
            long startId = group.readMaxId;
            if (AppContext.getInstance().getAccount().getStoryStorage().findStory(group.storyUid, group.readMaxId) == null) {
                StoryInfo currentStory = StoryModel.findStoryItem(group.storyUid, group.minStoryId, group.readMaxId);
                if (currentStory == null) {
                    return;
                }
                startId = currentStory.getStoryId() - 1;
            }
            intent = new Intent(ContactsFragment.this.getActivity(), StoriesWatcherActivity.class);
            params = new Bundle();
            params.putString("uid", information.getSendUid());
            params.putLong("msgLocalId", startId);
            params.putInt("type", type);
            ContactsFragment.this.startActivityForResult(intent.putExtras(params), 5);
        }

        // Apply buttons: type 1 opens CuteLordApplyActivity and type 2 opens LiveCaptureActivity,
        // both under request 5; any other type does nothing.
        @Override
        public void onApplyClicked(int type) {
            Intent intent;
            if (type == 1) {
                StatisticsManager.peekInstance().reportTo("cutelord_click_apply");
                intent = new Intent(ContactsFragment.this.getActivity(), CuteLordApplyActivity.class);
                ContactsFragment.this.startActivityForResult(intent, 5);
            } else if (type == 2) {
                StatisticsManager.peekInstance().reportTo("livecapture_click_apply");
                intent = new Intent(ContactsFragment.this.getActivity(), LiveCaptureActivity.class);
                ContactsFragment.this.startActivityForResult(intent, 5);
            }
        }
    };

    /**
     * Created in onContentCreated; the update methods check them for null, so calls made earlier
     * do nothing.
     */
    DailyBadge dailyBadge;
    FriendBadge friendBadge;
    InboxBadge inboxBadge;
    MainPageCallback mainPageCallback;
    SettingBadge settingBadge;
    StrangerBadge strangerBadge;
    /**
     * Change callbacks for the entrances: FriendBadge drives the apply entrance, InboxBadge the
     * add-friend entrance and DailyBadge the portal entrance.
     */
    RedPointObserver.Callback applyTipCallback = new RedPointObserver.Callback() {
        @Override
        public void onChanged() {
            ContactsFragment.this.updateApplyEntrance();
        }
    };

    RedPointObserver.Callback addFriendTipCallback = new RedPointObserver.Callback() {
        @Override
        public void onChanged() {
            ContactsFragment.this.updateAddFriendEntrance();
        }
    };

    RedPointObserver.Callback portalTipCallback = new RedPointObserver.Callback() {
        @Override
        public void onChanged() {
            updatePortalEntrance();
        }
    };

    /**
     * When OfficialAccountHelper is not pending, sets its stored state to 1 and redraws the
     * settings tip; while it is pending, nothing happens.
     */
    EventListener customerMsgListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            ContactsFragment.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!OfficialAccountHelper.getInstance().isPending()) {
                        OfficialAccountHelper.getInstance().setStoredState(1);
                        ContactsFragment.this.updateTitleBadge();
                    }
                }
            });
            return false;
        }
    };

    FrameLayout fragmentContainer;
    Button footAddFriendButton;
    EntranceItem addFriendEntrance;
    EntranceItem applyEntrance;
    EntranceItem portalEntrance;
    ImageView ipIcon;
    ContactListAdapter contactsAdapter;
    RecyclerView cuteLordRecycler;
    RecyclerView liveCaptureRecycler;
    ImageView whiteBackground;
    String editUid;
    TextView strangerIconNew;
    TextView strangerSubtitle;
    TextView likeCountText;
    ProgressBar introUploadProgress;
    RelativeLayout cuteLordContainer;
    RelativeLayout liveCaptureContainer;
    RelativeLayout strangerIconLayout;
    RelativeLayout emptyContainer;
    RelativeLayout contentLayout;
    RelativeLayout contactsListContainer;
    RelativeLayout likeCountLayout;
    RelativeLayout tempBackground;
    RelativeLayout strangerMain;
    RelativeLayout searchLayout;
    ImageView strangerMarkIcon;
    ImageView strangerIcon;
    ImageView introStateIcon;
    LayoutFunctionTitle cuteLordTitle;
    LayoutFunctionTitle liveCaptureTitle;
    LayoutFunctionTitle friendTitle;
    LayoutTitleContacts titleBar;
    LinearLayoutManager cuteLordLayoutManager;
    LinearLayoutManager liveCaptureLayoutManager;
    /**
     * Pending add-friend requests of both kinds, kept so onDestroyView can remove them from the
     * HTTP manager.
     */
    List<AddFriendRequest> addFriendRequestTasks;
    List<FriendSearchRequest> addFriendRequests;
    /**
     * Working list behind the adapter; the adapter only receives copies of its owners, made in
     * refreshContactList.
     */
    List<PendingState> contactItems;
    MainPageDelegate fragCallback;
    RefreshableListViewContact contactListView;
    /**
     * Distance already scrolled by the current release animation; reset to 0 on each ACTION_UP.
     */
    int scrollOffset;
    StoriesAdapter liveCaptureAdapter;
    StoriesAdapter cuteLordAdapter;
    /**
     * Contact that the contact menu and the delete dialog act on, read by handleContactMenuResult
     * and by the request 102 result.
     */
    ContactsInfo targetContactInfo;
    private View compatibilityLayout;
    View headView;
    View rootView;

}
