/*
 * Hosts the session list screen: onStart finds or adds a list child fragment and gives it a search
 * callback, which swaps a search child fragment into its own container, and hides any
 * message-watcher child that already exists. A tap on a row either opens the chat activity or, for
 * sessions of type 1, may offer to resend the current message, and a long press opens a delete
 * menu. Dialogs and menus are started with startFragmentForResult, and onFragmentResult sends
 * their answers by request code to message storage, the resend and receive processors and the
 * session update events. Two event-pool listeners move network-status and title-loading changes
 * onto the handler, and stateSaved blocks row taps from onSaveInstanceState until the next
 * onResume.
 */
package com.lemon.faceu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.adapter.OnItemDoubleTapListener;
import com.lemon.faceu.adapter.OnItemLongPressListener;
import com.lemon.faceu.adapter.OnItemSingleTapListener;
import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.chatting.TextSender;
import com.lemon.faceu.common.device.DeviceInfoUpdater;
import com.lemon.faceu.common.download.SinglePicRecvProcessor;
import com.lemon.faceu.common.download.SinglePicSendProcessor;
import com.lemon.faceu.common.events.DisplayConvTitleEvent;
import com.lemon.faceu.common.events.PushNetStatusChangeEvent;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.SessionInfo;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.data.AppCoreManager;
import com.lemon.faceu.data.VersionUpdateManager;
import com.lemon.faceu.mainpage.MainPageCallback;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.lemon.faceu.upgrade2.UpgradeChecker;
import com.lemon.faceu.videosend.VideoRecvProcessor;
import com.lemon.faceu.videosend.VideoSendProcessor;
import com.lemon.faceu.view.LayoutTitleSesion;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * Displaying session list, provides access to search. Entrance of chat window and message guardian.
 */
public class SessionFragment extends FullScreenFragment implements OnItemSingleTapListener,
		OnItemDoubleTapListener,
		OnItemLongPressListener, MsgWatcherFragment.OnFinishListener {


	/**
	 * Callback to the hosting activity when request code 1004 returns
	 */
	public interface SessionListener {
		/**
		 * Called from onFragmentResult for request code 1004, whatever the result code is.
		 */
		public abstract void onSessionResult();
	}

	/**
	 * Found or created in onStart, where it also gets the search and scroll callbacks; refreshList
	 * scrolls it to the top.
	 */
	SessionNormalFragment normalFragment;
	/**
	 * Set only when search is clicked; while it is still null, removeSearchFragment commits
	 * nothing.
	 */
	SessionSearchFragment searchFragment;
	/**
	 * Only looked up in onStart and never created here; when present it is hidden, gets this
	 * fragment as its finish listener, and receives Back while it is shown.
	 */
	MsgWatcherFragment msgWatcherFragment;

	/**
	 * Set by updateNetworkStatus to the no-network or weak-network text, and hidden for any other
	 * status.
	 */
	TextView networkStatusView;

	/**
	 * Comes from the host activity in onAttach and drives the badge, icon and title of tab 0.
	 */
	MainPageCallback mainPageListener;
	public SessionListener sessionListener;

	/**
	 * Stays null unless onContentCreated inflated the find-friend stub.
	 */
	Button findFriendButton = null;

	/**
	 * Read from account setting 12 with default 2; the find-friend prompt is inflated only when it
	 * equals 2.
	 */
	int findMoreState;
	ViewStub findFriendStub;
	// 手机系统不兼容
	private View compatibilityLayout;

	public LayoutTitleSesion titleLayout;

	/**
	 * Starts true, becomes false in onResume and true again in onSaveInstanceState, so
	 * onItemSingleTap also drops taps that come before the first resume.
	 */
	boolean stateSaved = true;
	View rootView;


	/**
	 * Shows the search fragment when search is clicked
	 */
	SessionNormalFragment.SearchClickListener searchClickListener = new SessionNormalFragment.SearchClickListener() {

		@Override
		public void onSearchClicked() {
			// Reuses the search fragment already in the container when one exists, so repeated
			// clicks replace it with itself instead of building new instances.
			android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
			searchFragment = (SessionSearchFragment) fragmentManager.findFragmentById(R.id.fl_fragment_search_session);
			Logger.d("FragmentSession", "mClkSearchLsn, onclick");
			if (null == searchFragment) {
				searchFragment = new SessionSearchFragment();
			}
			android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fl_fragment_search_session, searchFragment);
			transaction.commit();
		}
	};

	@Override
	protected void onFragmentVisible() {
		// Publishes a visible ThreeTabVisibleEvent, clears notifications and zeroes account
		// setting 119 each time the tab is shown.
		ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
		event.visible = true;
		EventPool.getInstance().publish(event);
		showCompatibilityTip();
		AppContext.getInstance().getNotifyManager().clearAll();
		AppContext.getInstance().getAccount().getSettings().setInt(119, 0);
		super.onFragmentVisible();

		AppCoreManager.getInstance().resetScreenShotCount();
		// Paired with registerScreenShotListener in onFragmentInvisible, so the listener goes on
		// and off with each visibility change.
		AppCoreManager.getInstance().unregisterScreenShotListener();
		mainPageListener.setTabIcon(0);

		//全屏
		getActivity().getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// The cast requires the host activity to be a FuActivity.
		FuActivity.showStatusBar((FuActivity) getActivity());

		// Cleared again in onFragmentInvisible, so the AppContext flag follows this tab's
		// visibility.
		AppContext.getInstance().setSessionVisible(true);

		VersionUpdateManager.showUpdatePopupIfNeeded(getActivity(), getContext());
	}

	@Override
	protected void onFragmentInvisible(FuFragment toFragment) {
		super.onFragmentInvisible(toFragment);
		AppCoreManager.getInstance().registerScreenShotListener();
		// Mirrors setTabIcon(0) in onFragmentVisible.
		mainPageListener.setTabTitle(0);

		AppContext.getInstance().setSessionVisible(false);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement both SessionListener and MainPageCallback; a failed cast is
		// thrown again with the activity's name in the message.
		try {
			sessionListener = (SessionListener) activity;
			mainPageListener = (MainPageCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IMainActivityListener and TouchSessionnItemListener");
		}
		// The tab 0 badge shown here is hidden again in onDetach.
		mainPageListener.showTabBadge(0);

		Logger.i("FragmentSession", "onAttach");
	}

	@Override
	public void onDetach() {
		mainPageListener.hideTabBadge(0);
		super.onDetach();

		Logger.i("FragmentSession", "onDetach");
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setBackEnabled(false);
		// The network listener registered here is removed in onDestroyView.
		EventPool.getInstance().addListener("PushNetStatusChangeEvent", netStatusListener);
		Logger.i("FragmentSession", "onCreate");
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.frag_session;
	}

	@Override
	protected void onContentCreated(View contentView, Bundle savedInstanceState) {
		rootView = contentView;
		adjustStatusBarPadding(rootView);
		DeviceInfoUpdater.checkUpdate();

		compatibilityLayout = rootView.findViewById(R.id.session_layout_compatibility);

		networkStatusView = (TextView) rootView.findViewById(R.id.tv_network_status);
		titleLayout = (LayoutTitleSesion) rootView.findViewById(R.id.layout_title_session);

		// Registered on each content creation and removed in onDestroyView along with the network
		// listener.
		EventPool.getInstance().addListener("DisplayConvTitleEvent", convTitleListener);

		findMoreState = AppContext.getInstance().getAccount().getSettings().getInt(12, 2);
		int loginTime = AppContext.getInstance().getAccount().getLoginTime();

		// The prompt needs state 2 and a login time of at most 2; for example state 2 with login
		// time 3 leaves the stub uninflated and findFriendButton null.
		if (findMoreState == 2 && loginTime <= 2) {
			findFriendStub = (ViewStub) rootView.findViewById(R.id.vs_frag_session_find_more_friend);
			findFriendStub.inflate();

			findFriendButton = (Button) rootView.findViewById(R.id.btn_fragsession_findfirend);
			findFriendButton.setOnClickListener(findFriendClickListener);
		}

	}

	public void removeSearchFragment() {
		Logger.i("FragmentSession", "removeSearchFragment");
		// Goes through removeFragment, which allows state loss, so it can run after the state has
		// been saved.
		removeFragment(searchFragment);
	}

	/**
	 * Handling request code results (menu, msg operation)
	 */
	@Override
	public void onFragmentResult(int reqCode, int resultCode, Bundle reqBundle, Bundle rspBundle) {
		super.onFragmentResult(reqCode, resultCode, reqBundle, rspBundle);
		Logger.d("FragmentSession", "onFragmentFinish, reqcode:%d, resultCode:%d", reqCode, resultCode);

		// Every answer is routed by the request code used in startFragmentForResult; 1004 is
		// passed to the host activity for any result code.
		if (1004 == reqCode) {
			sessionListener.onSessionResult();
		} else if (1005 == reqCode) {
			if (Activity.RESULT_OK == resultCode) {
				String talkerId = rspBundle.getString("talkerId");
				long msgLocalId = rspBundle.getLong("msgLocalId");
				// A 1005 answer must carry a talker id and a msgLocalId other than -1, and the
				// list is resynced only when storage reports that the delete succeeded.
				if (StringUtils.isEmpty(talkerId) || -1 == msgLocalId) {
					return;
				}

				if (AppContext.getInstance().getAccount().getMsgStorage().deleteMsg(msgLocalId)) {
					tryUpdateSessionListForDel(talkerId);
				}
			}
		} else if (1006 == reqCode) {
			if (Activity.RESULT_OK == resultCode) {
				String downloadUrl = rspBundle.getString("downloadurl");
				// A 1006 OK with a non-empty download URL opens it in a viewer activity and
				// finishes this fragment; an OK without a URL does nothing.
				if (!StringUtils.isEmpty(downloadUrl)) {
					startActivity(new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(downloadUrl)));
					finish();
				}
			} else {
				long msgLocalId = rspBundle.getLong("msgLocalId", 0);
				String talkerId = rspBundle.getString("talkerId");
				// Any other 1006 result sets the message to status 9, then refreshes the session
				// if updateSessionLocalId succeeds and otherwise publishes the delete event.
				AppContext.getInstance().getAccount().getMsgStorage().updateStatus(msgLocalId, 9);

				if (ChatMsgHelper.updateSessionLocalId(talkerId)) {
					postSessionUpdateEvent(talkerId);
				} else {
					postSessionDeleteEvent(talkerId);
				}
			}
		} else if (1008 == reqCode) {
			if (Activity.RESULT_OK == resultCode) {
				if (null != reqBundle) {
					// 1008 is the resend dialog; its id comes back in the request bundle, where
					// showResendDialog put it.
					resendMessage(reqBundle.getLong("msgLocalId"));
				}
			}
		} else if (1009 == reqCode) {
			if (Activity.RESULT_OK == resultCode) {
				if (null != reqBundle) {
					// For 1009 the id is read from the request bundle and passed to cancelMessage,
					// which restarts the picture or video receive.
					cancelMessage(reqBundle.getLong("msgLocalId"));
				}
			}
		} else if (1010 == reqCode) {
			if (Activity.RESULT_OK == resultCode && null != reqBundle) { // Del message
				// 1010 is the long-press menu; only item 1011 acts, removing the session row first
				// and then all messages of that talker.
				switch (rspBundle.getInt("menufragment:result")) {
					case 1011:
						String talkerId = reqBundle.getString("talkerId");
						if (!StringUtils.isEmpty(talkerId)) {
							AppContext.getInstance().getAccount().getSessionStorage().deleteSession(talkerId);
							AppContext.getInstance().getAccount().getMsgStorage().deleteMsgsByTalker(talkerId);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	void removeFragment(android.support.v4.app.Fragment fragment) {
		android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// With a null fragment the transaction is never committed, so nothing changes;
		// commitAllowingStateLoss lets the removal run even after the state was saved.
		if (null != fragment) {
			transaction.remove(fragment);
			transaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onPause() {
		com.h.b.b_2.onPageEnd("FragmentSession");
		super.onPause();
		Logger.i("FragmentSession", "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens the tap gate that onSaveInstanceState closes.
		stateSaved = false;
		com.h.b.b_2.onPageStart("FragmentSession");
		// Refreshes the banner from the current protocol value on every resume instead of waiting
		// for the next status event.
		updateNetworkStatus(BatchSenderFactory.getProtocolVersion());
		Logger.i("FragmentSession", "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.i("FragmentSession", "onStart");
		android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
		// Child fragments that the child manager restored are found by container id first, so a
		// new list fragment is added only when none exists.
		normalFragment = (SessionNormalFragment) fragmentManager.findFragmentById(R.id.fl_fragment_normal_session);

		if (null == normalFragment) {
			normalFragment = new SessionNormalFragment();
			android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.fl_fragment_normal_session, normalFragment);
			transaction.commit();
		}
		// Callbacks are set on every start, including on a restored instance, because they are
		// fields of this fragment.
		normalFragment.setSearchClickCallback(searchClickListener);
		normalFragment.setScrollCallback(normalListener);

		msgWatcherFragment = (MsgWatcherFragment) fragmentManager.findFragmentById(R.id.v_session_msg_watcher_ctn);
		if (msgWatcherFragment != null) {
			msgWatcherFragment.setFinishListener(this);
			android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
			// An existing watcher always starts hidden; onKeyDown and onFinish rely on its hidden
			// state.
			transaction.hide(msgWatcherFragment);
			transaction.commit();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.i("FragmentSession", "onStop");
	}

	void updateNetworkStatus(int status) {
		// Status 0 shows the no-network text, 2 the weak-network text, and any other value hides
		// the banner, so for example 1 hides it.
		if (0 == status) {
			networkStatusView.setText(getString(R.string.str_no_network));
			networkStatusView.setVisibility(View.VISIBLE);
		} else if (2 == status) {
			networkStatusView.setText(getString(R.string.str_network_weak));
			networkStatusView.setVisibility(View.VISIBLE);
		} else {
			networkStatusView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		Logger.i("FragmentSession", "onDestroyView");
		EventPool.getInstance().removeListener("DisplayConvTitleEvent", convTitleListener);
		EventPool.getInstance().removeListener("PushNetStatusChangeEvent", netStatusListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Logger.i("FragmentSession", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// From here on, taps on rows are ignored until onResume clears the flag.
		stateSaved = true;
		Logger.i("FragmentSession", "onSaveInstanceState");
	}

	public void refreshList() {
		if (null != normalFragment) {
			normalFragment.scrollToTop();
		}
	}

	@Override
	public void onItemSingleTap(String sessionInfo) {
		if (stateSaved) {
			Logger.i("FragmentSession", "state saved, ignore onClick");
			return;
		}

		final String talkerid = sessionInfo;
		if (StringUtils.isEmpty(talkerid)) {
			Logger.e("FragmentSession", "onClick, talkid null");
			return;
		}
		SessionInfo session = AppContext.getInstance().getAccount().getSessionStorage().getSession(sessionInfo);
		if (null == session) {
			Logger.e("FragmentSession", "can't find session info for %s", talkerid);
			return;
		}

		if (1 == session.getSessionType()) { // Find and resend message
			// Current message localid
			final long curlocalid = session.getCurMsgLocalId();
			MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(curlocalid);
			if (null == msgInfo) {
				Logger.e("FragmentSession", "onTouchUp, msgInfo==null, curlocalid:%d", curlocalid);
				return;
			}

			final int status = msgInfo.getStatus();
			final long msgLocalId = session.getCurMsgLocalId();
			final int isSender = msgInfo.getIsSend();
			Logger.i("FragmentSession", "talkerid:%s, status:%d, msgLocalId:%d, isSender:%d",
					talkerid, status, msgLocalId, isSender);
			if ((0 == isSender) && 3 == status) {
				showResendDialog(msgInfo);
				return;
			}

			return;
		}

		// Open the chat screen
		Intent intent = new Intent(getActivity(), ChattingUI.class);
		// ChattingUI gets the talker id under the key talkerId, and the custom enter animation is
		// applied right after startActivity.
		intent.putExtra("talkerId", talkerid);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_chatting_in, android.R.anim.fade_out);
	}

	void showResendDialog(MsgInfo msginfo) {
		// Asks whether to resend the message; its local id travels in the dialog params and comes
		// back as the request bundle under code 1008, while a visible ThreeTabVisibleEvent is
		// published alongside.
		AlertDialogParams dialogparams = new AlertDialogParams();
		dialogparams.setContent("重发这条消息？");
		dialogparams.setPositiveText(getString(R.string.str_ok));
		dialogparams.setNegativeText(getString(R.string.str_cancel));
		dialogparams.getParams().putLong("msgLocalId", msginfo.getLocalId());
		this.startFragmentForResult(1008, dialogparams);
		postStateEvent(true, true);
	}

	@Override
	public void onItemDoubleTap(String talkerId) {
	}

	@Override
	public void onItemLongPress(String sessionInfo) {
		final String talkerid = sessionInfo;
		// A one-item delete menu whose item id 1011 is what onFragmentResult checks under request
		// 1010; the talker id rides in the menu params and returns in the request bundle.
		MenuDialog menudialog = new MenuDialog();
		menudialog.addItem(1011, "删除该聊天");
		menudialog.setNegativeButton(getResources().getString(R.string.str_cancel),
				true, getResources().getColor(R.color.app_color));
		menudialog.getParams().putString("talkerId", talkerid);
		this.startFragmentForResult(1010, menudialog.build());
		postStateEvent(true, true);
	}

	/**
	 * Ignores scroll position changes
	 */
	SessionNormalFragment.ScrollCallback normalListener = new SessionNormalFragment.ScrollCallback() {
		@Override
		public void onScrollPosition(int position) {
		}
	};

	Button.OnClickListener findFriendClickListener = new Button.OnClickListener() {
		// Opens the add-friend screen, stores 0 in setting 12 and flushes it so that later content
		// creations skip the prompt, then hides the button at once; the trace enter and exit calls
		// wrap the body.
		@Override
		public void onClick(View v) {
			NBSEventTraceEngine.onClickEventEnter(v, this);
			StatisticsManager.peekInstance().reportTo("click_find_more_friend");
			startActivity(new Intent(getActivity(), AddFriendActivity.class));
			AppContext.getInstance().getAccount().getSettings().setInt(12, 0);
			AppContext.getInstance().getAccount().getSettings().flush();
			findFriendButton.setVisibility(View.GONE);
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	// The resend msg
	void resendMessage(long msgLocalId) {
		// Picks the path by message type: 1 resends a picture only if its image record still
		// exists, 0 resends text by id, and 700 resends video; other types and unknown ids are
		// ignored.
		MsgInfo msginfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(msgLocalId);
		if (null != msginfo) {
			if (msginfo.getMsgType() == 1) {
				if (null != AppContext.getInstance().getAccount().getImgMsgStorage().getImageInfo(msginfo.getExtInfoId())) {
					SinglePicSendProcessor processor = new SinglePicSendProcessor();
					processor.resend(msginfo);
				}
			} else if (msginfo.getMsgType() == 0) {
				TextSender sender = new TextSender();
				sender.resendText(msgLocalId);
			} else if (msginfo.getMsgType() == 700) {
				VideoSendProcessor videoprocessor = new VideoSendProcessor();
				videoprocessor.resendMessage(msginfo);
			}

		}
	}

	// The cancel msg: download pic
	void cancelMessage(long msgLocalId) {
		// Starts receive processing for the message: type 1 goes to the picture receiver, 700 to
		// the video receiver, and other types are ignored.
		MsgInfo msginfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(msgLocalId);
		if (null != msginfo) {
			if (msginfo.getMsgType() == 1) {
				SinglePicRecvProcessor processor = new SinglePicRecvProcessor();
				processor.start(msgLocalId);
			} else if (msginfo.getMsgType() == 700) {
				VideoRecvProcessor videRecvProcessor = new VideoRecvProcessor();
				videRecvProcessor.startProcessing(msgLocalId);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the watcher only while it exists and is shown; in every other case the
		// default handling applies.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (msgWatcherFragment == null || msgWatcherFragment.isHidden()) {
				return super.onKeyDown(keyCode, event);
			} else {
				return msgWatcherFragment.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFinish() {
		if (getActivity() != null) {
			FuActivity.showStatusBar((FuActivity) getActivity());
		}
		android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.hide(msgWatcherFragment);
		transaction.commitAllowingStateLoss();
	}

	EventListener netStatusListener = new EventListener() {
		@Override
		public boolean onEvent(BaseEvent event) {
			final PushNetStatusChangeEvent statusEvent = (PushNetStatusChangeEvent) event;
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateNetworkStatus(statusEvent.status);
				}
			});
			return false;
		}
	};

	void postSessionDeleteEvent(String talkerId) {
		UpdateSingleSessionStatusEvent deleteevent = new UpdateSingleSessionStatusEvent();
		// The delete event carries the talker id as its sessionId.
		deleteevent.sessionId = talkerId;
		EventPool.getInstance().publish(deleteevent);
	}

	void postSessionUpdateEvent(String talkerId) {
		UpdateSingleSessionCurmsgEvent updateevent = new UpdateSingleSessionCurmsgEvent();
		// The update event carries the talker id in its msgContent field.
		updateevent.msgContent = talkerId;
		EventPool.getInstance().publish(updateevent);
	}

	void tryUpdateSessionListForDel(String talkerId) {
		// Looks for the message that should become the session's current one: first from
		// ChatMsgHelper, then the last stored message of types 1 or 300. If both return -1 the
		// session is deleted; otherwise the session is synced to that id and an update event is
		// published.
		long localId = ChatMsgHelper.getLocalIdBySession(talkerId);
		Logger.i("FragmentSession", "tryUpdateSessionListForDel, talkerid:%s, msglocalid:%d", talkerId, localId);
		if (-1 == localId) {
			int[] talkTypes = {1, 300};
			localId = AppContext.getInstance().getAccount().getMsgStorage().getLastLocalId(talkerId, talkTypes);
			Logger.i("FragmentSession", "tryUpdateSessionListForDel, talkerId:%s, msglocalid:%d", talkerId, localId);
		}
		if (-1 == localId) {
			AppContext.getInstance().getAccount().getSessionStorage().deleteSession(talkerId);
		} else {
			ChatMsgHelper.syncSessionWithLocalId(talkerId, localId);
			postSessionUpdateEvent(talkerId);
		}
	}

	/**
	 * onItemSingleTap's dialogs publish (true, true), and the upgrade click publishes (true,
	 * false).
	 */
	void postStateEvent(boolean animated, boolean visible) {
		ThreeTabVisibleEvent event = new ThreeTabVisibleEvent();
		event.animated = animated;
		event.visible = visible;
		EventPool.getInstance().publish(event);
	}

	private void showCompatibilityTip() {
		// Runs on every visibility change and, while upgrades are enabled, shows the layout and
		// sets a fresh click listener each time.
		UpgradeChecker upgradeChecker = new UpgradeChecker();
		if (upgradeChecker.isUpgradeEnabled()) {
			compatibilityLayout.setVisibility(View.VISIBLE);
			Button button = (Button) rootView.findViewById(R.id.btn_compatibility_upgrade);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTraceEngine.onClickEventEnter(v, this);
					UpgradeChecker upgradeChecker = new UpgradeChecker();
					String upgradeInfo = UpgradeManager.loadUpgradeInfo();
					// The click checks again that upgrades are enabled and also needs non-empty
					// stored upgrade info before it schedules the upgrade fragment and publishes
					// the hide event.
					if (upgradeChecker.isUpgradeEnabled() && !TextUtils.isEmpty(upgradeInfo)) {
						upgradeChecker.scheduleUpgradeFragment(handler, SessionFragment.this);
						SessionFragment.this.postStateEvent(true, false);
					}
					NBSEventTraceEngine.onClickEventExit();
				}
			});
		}
	}

	EventListener convTitleListener = new EventListener() {
		@Override
		public boolean onEvent(BaseEvent event) {
			// ACTION_NAME shows the title loading indicator and ACTION_STATUS hides it; any other
			// action is ignored once the work runs on the handler.
			final int action = ((DisplayConvTitleEvent) event).action;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (action == DisplayConvTitleEvent.ACTION_NAME) {
						titleLayout.showLoading();
					} else if (action == DisplayConvTitleEvent.ACTION_STATUS) {
						titleLayout.hideLoading();
					}
				}
			});
			return false;
		}
	};
}
