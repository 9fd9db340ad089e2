/*
 * Shows the contact matches handed over by ThirdLoginAddFriendsBaseFragment as a single-group
 * pinned expandable list, and lets the user send friend requests before the account is saved.
 * onContentCreated reads the account data and phoneList from the arguments and sets up the
 * adapter. Tapping add opens ApplyMessageFragment. Its onApply callback marks the row pending and,
 * 500 ms later, starts AddFriendNoLoginScene, whose callback writes the outcome back into the
 * shared phoneList items. Finish saves the account and logs in; back only closes this screen.
 */
package com.lemon.faceu.uimodule.addfriends;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.lemon.faceu.common.download.AddFriendNoLoginScene;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.ApplyMessageFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public class ThirdLoginAddFriendsFragment extends FullScreenFragment implements ApplyMessageFragment.OnApplyListener {
	/**
	 * Account fields copied from the arguments in onContentCreated and persisted by
	 * saveAccountAndLogin.
	 */
	String mUid;
	String phone;
	String token;
	String userFaceuId;
	String userNickname;
	String xxteaKey;
	String allowUpdateFaceId;

	boolean blockFriends;

	int sex;
	String introPicUrl;
	String introVideoUrl;
	int introStatus = 0;
	int likeCount = 0;

	LayoutTitleRegAddFriends titleLayout;
	PinnedHeaderExpandableListView contactsListView;
	FindFriendAdapter contactsAdapter;

	/**
	 * Shared with contactsAdapter. Status changes are made on these items in place and then shown
	 * by calling notifyDataSetChanged.
	 */
	ArrayList<AddFriendsAdapter.ChildItem> phoneList;

	private static final String TAG = "ThirdLoginAddFriendsFragment";

	/**
	 * Persists the account and starts the main activity before closing this fragment.
	 */
	View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NBSEventTraceEngine.onClickEventEnter(view, this);
			StatisticsManager.peekInstance()
					.reportTo("third_login_finish_find_friends");
			saveAccountAndLogin();
			finish();
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	/**
	 * Closes this screen without saving the account.
	 */
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NBSEventTraceEngine.onClickEventEnter(view, this);
			StatisticsManager.peekInstance()
					.reportTo("third_login_find_friends_back");
			finish();
			NBSEventTraceEngine.onClickEventExit();
		}
	};

	public ThirdLoginAddFriendsFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatisticsManager.peekInstance()
				.reportTo("third_login_show_find_friends_list");
	}

	@Override
	protected int getContentLayoutId() {
		return R2.LayoutResources.frag_regaddfriends;
	}

	@Override
	protected void onContentCreated(View root, Bundle savedInst){

		adjustStatusBarPadding(root);

		Bundle args = getArguments();
		mUid = args.getString("uid");
		token = args.getString("token");
		userFaceuId = args.getString("faceuId");
		userNickname = args.getString("nickname");
		phone = args.getString("phone");
		xxteaKey = args.getString("xxteakey");
		sex = args.getInt("sex");
		introPicUrl = args.getString("introPicUrl");
		introVideoUrl = args.getString("introVideoUrl");
		blockFriends = args.getBoolean("blockFriends", false);
		allowUpdateFaceId = args.getString("allow_update_faceid");
		introStatus = args.getInt("introStatus", 0);
		likeCount = args.getInt("likeCount", 0);

		titleLayout = (LayoutTitleRegAddFriends) root.findViewById(R2.IdResources.layout_title_regaddfriends);
		titleLayout.setOnClickFinishListener(finishClickListener);
		titleLayout.setOnClickBackListener(backClickListener);
		contactsListView = (PinnedHeaderExpandableListView) root.findViewById(R2.IdResources.explistview);


		String[] getGroupNames = new String[]{getString(R2.StringResources.str_add_contacts)};

		// May be null when the argument is absent, in which case the size log is skipped.
		phoneList = (ArrayList) args.getSerializable("phone_list");
		if (phoneList != null) {
			Logger.d(TAG, "onCreateView, mUid:%s, mToken:%s, mPhoneContacts,size:%d", mUid, token == null ? null : "***", phoneList.size());
		}

		LayoutInflater inflater = LayoutInflater.from(root.getContext());
		View headerView = inflater.inflate(R2.LayoutResources.pinnedlist_grouphead, contactsListView, false);
		contactsListView.setHeaderView(headerView);

		contactsAdapter = new FindFriendAdapter(phoneList, getGroupNames, getActivity(), contactsListView, true);

		contactsListView.setAdapter(contactsAdapter);
		contactsAdapter.setActionListener(applyListener);
		// Group 0 is the only group. Its loading and failure states are cleared, its state is set
		// to 1, and it is expanded, because the list arrives already loaded.
		contactsAdapter.stopContactsLoading(0);
		contactsAdapter.clearPhoneLookupFailed(0);
		contactsAdapter.setGroupState(0, 1);
		contactsListView.expandGroup(0);

		// The flag set by the base fragment: true when at least one contact number was read.
		boolean permission = args.getBoolean("permission_allow");
		contactsAdapter.setPhoneAddAllowed(permission);
	}

	/**
	 * Does the same steps as the base fragment's saveAccountAndLogin: "0" in allowUpdateFaceId
	 * requests a refresh, and the main activity event is published only while attached.
	 */
	void saveAccountAndLogin(){
		boolean isNeedRefresh = "0".equals(allowUpdateFaceId);

        AppContext.getInstance().setAccount(userFaceuId);

        AppContext.getInstance().saveAccountInfo(mUid, AppContext.getInstance().getAccountName(), userFaceuId, phone, sex,
				token, userNickname, "", xxteaKey, introPicUrl,
				introVideoUrl, blockFriends, introStatus, likeCount);

        AppContext.getInstance().setLoginFlags(true, isNeedRefresh);

        if(null != getActivity()){
            StartMainActivityEvent startEvent = new StartMainActivityEvent();
            startEvent.context = getActivity();
            startEvent.tabName = "login_page";
            EventPool.getInstance().publish(startEvent);
        }
	}

	/**
	 * Sends "send channel" 1, the only channel onApply acts on, together with the current user's
	 * id and nickname.
	 */
	FindFriendAdapter.OnAddFriendListener applyListener = new FindFriendAdapter.OnAddFriendListener() {
        @Override
        public void onAddFriend(String friendUid, String faceuId, String friendNickname) {
            ApplyMessageFragment applyMessageFragment = new ApplyMessageFragment();
            Bundle arg = new Bundle();
            arg.putString("target uid", friendUid);
            arg.putString("target nickname", friendNickname);
            arg.putString("target faceuid", faceuId);
            arg.putInt("send channel", 1);
            arg.putBoolean("if_register_apply", true);
            arg.putString("user_faceu_id", userFaceuId);
            arg.putString("user_nickname", userNickname);
            applyMessageFragment.setArguments(arg);
            startChildFragment(applyMessageFragment);
			StatisticsManager.peekInstance()
					.reportTo("third_login_regaddfriend_apply_by_phonecontacts");
        }
    };

	AddFriendNoLoginScene.AddFriendNoLoginCallback uploadListener = new AddFriendNoLoginScene.AddFriendNoLoginCallback() {
		@Override
		public void onSceneStart() {
			// Shows the unsafe-network notice with request code 0.
			AlertDialogParams warningParams = new AlertDialogParams();
			warningParams.setContent(getString(R2.StringResources.str_network_is_unsafe));
			warningParams.setPositiveText(getString(R2.StringResources.str_ok));
			startFragmentForResult(0, warningParams);
		}

		@Override
		public void onFriendAdded(String friendUid, boolean succ) {

			// Every row whose contact uid matches is updated. On success the source becomes 1 and
			// the status returns to 0; on failure the status becomes 2.
			if (succ) {
				for (int i = 0; i < phoneList.size(); ++i) {
					if (phoneList.get(i).member.getContactType().getUid().equals(friendUid)) {
						phoneList.get(i).member.setSource(1);
						phoneList.get(i).status = 0;
						contactsAdapter.notifyDataSetChanged();
					}
				}
			} else {
				for (int i = 0; i < phoneList.size(); ++i) {
					if (phoneList.get(i).member.getContactType().getUid().equals(friendUid)) {
						phoneList.get(i).status = 2;
						contactsAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Works only for channel 1. For example, applying to uid "42" sets status 1 on every row with
	 * that uid, and the request scene starts on the main thread 500 ms later.
	 */
	@Override
	public void onApply(String uid, String msg, int applyChannel) {
		if (applyChannel == 1) {
			for (int i = 0; i < phoneList.size(); ++i) {
				if (phoneList.get(i).member.getContactType().getUid().equals(uid)) {
					phoneList.get(i).status = 1;
					contactsAdapter.notifyDataSetChanged();
				}
			}

			final AddFriendNoLoginScene scene = new AddFriendNoLoginScene(mUid, token, uid, applyChannel, msg, uploadListener);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					scene.start();
				}
			}, 500);
		}
	}
}
