/*
 * Shows the contacts returned by the upload as one expandable group and lets the user send friend
 * requests before the login is saved. Account fields and contact items arrive in the arguments
 * bundle written by RegisterAddFriendsBaseFragment. Tapping add on a row opens an
 * ApplyMessageFragment, and its onApply callback marks the row pending. After a 500 ms delay
 * onApply sends the request, and the request's result updates the row's status. The finish button
 * saves the account and opens the main screen before closing, while back only closes.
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

public class RegisterAddFriendsFragment extends FullScreenFragment implements ApplyMessageFragment.OnApplyListener{

    String faceuId;
    LayoutTitleRegAddFriends titleLayout;
    String mUid;
    String xxteaKey;
    String introPicUrl;
    String introVideoUrl;
    boolean blockFriends;
    int introStatus; //个人简介的状态
    int likeCount;
    String token;
    String phone;
    String nickname;
    int sex;
    PinnedHeaderExpandableListView contactListView;
    FindFriendAdapter contactAdapter;
    /**
     * Read from the "phone_list" argument. Status goes from 0 to 1 in onApply, then back to 0 or
     * on to 2 in onFriendAdded.
     */
    ArrayList<AddFriendsAdapter.ChildItem> contactItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsManager.peekInstance().reportTo("show_find_friends_list");
    }

    @Override
    protected int getContentLayoutId() {
        return R2.LayoutResources.frag_regaddfriends;
    }

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        adjustStatusBarPadding(rootView);

        Bundle arguments = getArguments();
        // Keys mirror those written in the base fragment's upload callback; a key renamed there
        // reads back as null or 0 here.
        mUid = arguments.getString("uid");
        token = arguments.getString("token");
        faceuId = arguments.getString("faceuId");
        nickname = arguments.getString("nickname");
        phone = arguments.getString("phone");
        xxteaKey = arguments.getString("xxteakey");
        sex = arguments.getInt("sex");
        introPicUrl = arguments.getString("introPicUrl");
        introVideoUrl = arguments.getString("introVideoUrl");
        blockFriends = arguments.getBoolean("blockFriends", false);
        introStatus = arguments.getInt("introStatus", 0);
        likeCount = arguments.getInt("likeCount", 0);

        titleLayout = (LayoutTitleRegAddFriends) rootView.findViewById(R2.IdResources.layout_title_regaddfriends);
        titleLayout.setOnClickFinishListener(finishClickListener);
        titleLayout.setOnClickBackListener(backClickListener);


        contactListView = (PinnedHeaderExpandableListView) rootView.findViewById(R2.IdResources.explistview);
        String[] states = {getString(R2.StringResources.str_add_contacts)};
        contactItems = (ArrayList<AddFriendsAdapter.ChildItem>)arguments.getSerializable("phone_list");
        if (contactItems != null) {
            Logger.d("RegisterAddFriendsFragment", "onCreateView, mUid:%s, mPhoneContacts,size:%d", mUid, contactItems.size());
        }
        View grouphead = LayoutInflater.from(rootView.getContext()).inflate(R2.LayoutResources.pinnedlist_grouphead, contactListView, false);
        contactListView.setHeaderView(grouphead);
        // A single group labeled by states[0] holds all contacts. The calls below each address
        // group index 0 and expand it so the rows show at once.
        contactAdapter = new FindFriendAdapter(contactItems, states, getActivity(), contactListView, true);
        contactListView.setAdapter(contactAdapter);
        contactAdapter.setActionListener(applyListener);
        contactAdapter.stopContactsLoading(0);
        contactAdapter.clearPhoneLookupFailed(0);
        contactAdapter.setGroupState(0, 1);
        contactListView.expandGroup(0);

        // Set in the base fragment to true only when at least one local number was read.
        boolean permissionAllowed = arguments.getBoolean("permission_allow");
        contactAdapter.setPhoneAddAllowed(permissionAllowed);

    }

    View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("finish_find_friends");
            // Saves the account here directly instead of relying on the base fragment's
            // onFragmentResult.
            completeLogin();
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("find_friends_back");
            // Closes without saving. The base fragment calls completeLogin only if it receives
            // RESULT_OK for request code 1.
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Same sequence as RegisterAddFriendsBaseFragment.completeLogin. It sets the account and saves
     * its fields with an empty string in the eighth position. It then clears the login flags,
     * writes and flushes the fixed settings, and publishes StartMainActivityEvent when attached.
     */
    void completeLogin() {

        AppContext.getInstance().setAccount(faceuId);
        AppContext.getInstance().saveAccountInfo(mUid, AppContext.getInstance().getAccountName(), faceuId, phone, sex, token, nickname, "", xxteaKey, introPicUrl, introVideoUrl, blockFriends, introStatus, likeCount);
        AppContext.getInstance().setLoginFlags(false, false);
        AppContext.getInstance().getAccount().getSettings().setInt(5, 2);
        AppContext.getInstance().getAccount().getSettings().setInt(6, 2);
        AppContext.getInstance().getAccount().getSettings().setInt(7, 2);
        AppContext.getInstance().getAccount().getSettings().setInt(8, 2);
        AppContext.getInstance().getAccount().getSettings().setInt(12, 2);
        AppContext.getInstance().getAccount().getSettings().setInt(16, 1);
        AppContext.getInstance().getAccount().getSettings().setInt(14, 0);
        AppContext.getInstance().getAccount().getSettings().setInt(26, 1);
        AppContext.getInstance().getAccount().getSettings().setInt(30, 1);
        AppContext.getInstance().getAccount().getSettings().setInt(31, 1);
        AppContext.getInstance().getAccount().getSettings().setInt(27, 1);
        AppContext.getInstance().getAccount().getSettings().setInt(32, 1);
        AppContext.getInstance().getAccount().getSettings().setInt(35, 1);
        AppContext.getInstance().getAccount().getSettings().flush();

        if (getActivity() != null) {
            StartMainActivityEvent event = new StartMainActivityEvent();
            event.context = getActivity();
            event.tabName = "login_page";
            EventPool.getInstance().publish(event);
        }
    }

    FindFriendAdapter.OnAddFriendListener applyListener = new FindFriendAdapter.OnAddFriendListener() {
        @Override
        public void onAddFriend(String uid, String faceuid, String nickname) {
            // The keys include spaces and must be used exactly as written; the "send channel"
            // value 1 matches the only source onApply handles.
            ApplyMessageFragment fragment = new ApplyMessageFragment();
            Bundle args = new Bundle();
            args.putString("target uid", uid);
            args.putString("target nickname", nickname);
            args.putString("target faceuid", faceuid);
            args.putInt("send channel", 1);
            args.putBoolean("if_register_apply", true);
            args.putString("user_faceu_id", faceuId);

            fragment.setArguments(args);
            // Opened as a child fragment, so its onApply reaches this fragment through the
            // OnApplyListener interface.
            startChildFragment(fragment);

            StatisticsManager.peekInstance().reportTo("regaddfriend_apply_by_phonecontacts");
        }
    };

    @Override
    public void onApply(String uid, String apply_message, int source) {
        // Applies from any other source are ignored and send no request.
        if (source == 1) {
            // Every row whose contact uid matches is set to 1, and the adapter is refreshed once
            // for each match.
            for (int i = 0; i < contactItems.size(); ++i) {
                if (contactItems.get(i).member.getContactType().getUid().equals(uid)) {
                    contactItems.get(i).status = 1;
                    contactAdapter.notifyDataSetChanged();
                }
            }

            final AddFriendNoLoginScene addFriendScene = new AddFriendNoLoginScene(mUid, token, uid, source,
                    apply_message, uploadCallback);

            // The request starts 500 ms later on the main looper, and the row already shows status
            // 1 in the meantime.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    addFriendScene.start();
                }
            }, 500);
        }
    }


    AddFriendNoLoginScene.AddFriendNoLoginCallback uploadCallback = new AddFriendNoLoginScene.AddFriendNoLoginCallback() {
        @Override
        public void onFriendAdded(String uid, boolean isAddFriend) {
            // On success the row's source becomes 1 and its status goes back to 0; on failure the
            // status becomes 2. Example: an accepted request for one uid moves its row from 0 to 1
            // to 0, with source 1.
            if (isAddFriend) {
                for (int i = 0; i < contactItems.size(); ++i) {
                    if (contactItems.get(i).member.getContactType().getUid().equals(uid)) {
                        contactItems.get(i).member.setSource(1);
                        contactItems.get(i).status = 0;
                        contactAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                for (int i = 0; i < contactItems.size(); ++i) {
                    if (contactItems.get(i).member.getContactType().getUid().equals(uid)) {
                        contactItems.get(i).status = 2;
                        contactAdapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        public void onSceneStart() {
            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R2.StringResources.str_network_is_unsafe));
            params.setPositiveText(getString(R2.StringResources.str_ok));
            startFragmentForResult(0, params);
        }
    };
}
