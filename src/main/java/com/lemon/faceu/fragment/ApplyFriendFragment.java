/*
 * Shows the friend applications held in mod contact storage, newest first, and lets the user send
 * a friend request or accept one. onContentCreated loads and sorts the list, builds a
 * uid-to-status map, and hands both to ApplyFriendAdapter. It then registers two storage listeners
 * that reload or redraw the list. Add taps start an AddFriendRequest whose RequestResultListener
 * writes the outcome back into the shared status map. onDestroyView undoes the listener
 * registration and removes the pending requests from the HTTP manager.
 */
package com.lemon.faceu.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lemon.faceu.adapter.ApplyFriendAdapter;
import com.lemon.faceu.common.download.AddFriendRequest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Displays friend apply list
 */
public class ApplyFriendFragment extends FullScreenFragment {
    RelativeLayout contentLayout;
    ListView listView;
    LinearLayout emptyLayout;
    List<ModContactInfo> friendList;
    /**
     * Per-uid request state read by the adapter: 1 while a request runs, 2 after a failure, and 0
     * after loading or success. It stays null when the first load finds no applications, until
     * friendChangeListener creates it.
     */
    HashMap<String, Integer> uidStatusMap;
    ApplyFriendAdapter adapter;
    /**
     * Every AddFriendRequest started here is kept so onDestroyView can remove each one from the
     * HTTP manager. It is created in onContentCreated, so add taps must come after that.
     */
    List<AddFriendRequest> requestTasks;
    View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            // avoid onClick event on this fragment to be delivered to previous fragment
            NBSEventTraceEngine.onClickEventExit();
        }
    };
    StringKeyCache.StringEventListener friendChangeListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int type, String key, int ret) {
            // Type 0 is the code this listener is registered with on mod contact storage. It
            // reloads the whole list, re-sorts it and pushes it to the adapter, then marks the
            // changed contact read and saves it.
            if (type == 0) {
                if (uidStatusMap == null) {
                    uidStatusMap = new HashMap<>();
                }
                friendList = AppContext.getInstance().getAccount().getModContactStorage().getModContactList();
                if (friendList != null && friendList.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                sortFriendList(friendList);
                // The changed applicant starts at status 0, so it is shown with no progress or
                // failure state.
                uidStatusMap.put(key, 0);

                adapter.updateData(friendList, uidStatusMap);
                ModContactInfo info = AppContext.getInstance().getAccount().getModContactStorage().getModContact(key);
                info.setRead(1);
                AppContext.getInstance().getAccount().getModContactStorage().save(info);
            }
        }
    };
    StringKeyCache.StringEventListener refreshListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int type, String key, int ret) {
            // Type 2 events from contact storage only redraw the rows; friendList and the status
            // map are left as they are.
            if (type == 2) {
                adapter.notifyDataSetChanged();
            }
        }
    };
    ApplyFriendAdapter.AcceptListener itemClickListener = new ApplyFriendAdapter.AcceptListener() {
        @Override
        public void onAccept(ModContactInfo info) {
            ContactsInfo contactsInfo;
            // An existing contact record for the uid is preferred. Otherwise a minimal
            // ContactsInfo is built from the applicant's uid, face id and nickname.
            if (AppContext.getInstance().getAccount().getContactStorage().getContact(info.getUid()) != null) {
                contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(info.getUid());
            } else {
                contactsInfo = new ContactsInfo();
                contactsInfo.setUid(info.getUid());
                contactsInfo.setFaceId(info.getFaceUid());
                contactsInfo.setNickname(info.getNickname());
            }

            EditNameRemoteFragment targetFragment = new EditNameRemoteFragment();
            Bundle bundle = new Bundle();
            // The edit screen receives edit type 0, the uid, and the whole contact as a
            // serializable argument.
            bundle.putInt("edit_type", 0);
            bundle.putString("edit_uid", contactsInfo.getUid());
            bundle.putSerializable("target_info", contactsInfo);
            targetFragment.setArguments(bundle);
            startChildFragment(targetFragment);
        }
    };
    ApplyFriendAdapter.AddListener applyClickListener = new ApplyFriendAdapter.AddListener() {
        @Override
        public void onAdd(String uid, String nickname, String faceU) {
            // 1: request in progress
            uidStatusMap.put(uid, 1);
            adapter.notifyDataSetChanged();

            // Each request gets its own RequestResultListener. It is added to requestTasks before
            // start so teardown can find it even if it has not finished.
            AddFriendRequest addFriendRequest = new AddFriendRequest(uid, nickname, faceU,
                    1,
                    new RequestResultListener());
            requestTasks.add(addFriendRequest);
            addFriendRequest.start();
        }
    };

    @Override
    protected boolean shouldRegisterTips() {
        return false;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_apply_friend;
    }

    @Override
    protected void onContentCreated(View container, Bundle savedInstanceState) {
        adjustStatusBarPadding(container);
        TitleBar titleBar = (TitleBar)container.findViewById(R.id.title_bar);
        listView = (ListView)container.findViewById(R.id.lv_layout_apply_friend);
        emptyLayout = (LinearLayout)container.findViewById(R.id.ll_without_apply);
        contentLayout = (RelativeLayout)container.findViewById(R.id.rl_apply_friend_content);
        contentLayout.setOnClickListener(contentClickListener);

        // This must run after emptyLayout is found, because it sets that view's visibility. It
        // must also run before the adapter is built, since it fills friendList and uidStatusMap.
        getFriendListFromDb();
        adapter = new ApplyFriendAdapter(getActivity(), uidStatusMap, friendList);
        adapter.setAddListener(applyClickListener);
        adapter.setAcceptListener(itemClickListener);
        listView.setAdapter(adapter);

        // Registered only after the adapter exists, because both listeners call into it. The type
        // codes 0 and 2 must match the ones used in onDestroyView.
        AppContext.getInstance().getAccount().getModContactStorage().addListener(0, friendChangeListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(2, refreshListener);
        requestTasks = new ArrayList<>();

        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                getActivity().onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    @Override
    public void onDestroyView() {
        AppContext.getInstance().getAccount().getModContactStorage().removeListener(0, friendChangeListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(2, refreshListener);
        // Each started request, finished or not, is removed from the HTTP manager, then the list
        // is cleared so a later view starts empty.
        for (AddFriendRequest task : requestTasks) {
            AppContext.getInstance().getHttpManager().remove(task);
        }
        requestTasks.clear();
        super.onDestroyView();
    }

    /**
     * A non-empty result hides the empty view and replaces the map with a fresh one holding 0 for
     * every uid. It also marks all entries read in storage. A null or empty result only shows the
     * empty view and leaves the map unchanged.
     */
    void getFriendListFromDb() {
        friendList = AppContext.getInstance().getAccount().getModContactStorage().getModContactList();
        if (friendList != null && friendList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            uidStatusMap = new HashMap<>();
            sortFriendList(friendList);
            AppContext.getInstance().getAccount().getModContactStorage().markAllRead();
            for (ModContactInfo info : friendList) {
                uidStatusMap.put(info.getUid(), 0);
            }

        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts in place, newest first by dtime. For entries with dtime 100 and 250, compare returns
     * 250 - 100 = 150, which is positive, so the 250 entry comes first.
     */
    void sortFriendList(List<ModContactInfo> lst) {
        Collections.sort(lst, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByTime((ModContactInfo)lhs, (ModContactInfo)rhs);
            }

            public int compareByTime(ModContactInfo lhs, ModContactInfo rhs) {
                return rhs.getDtime() - lhs.getDtime();
            }
        });
    }

    /**
     * Linear scan that returns the first entry whose uid equals the given one, or null. The uid
     * itself must be non-null, because equals is called on it.
     */
    public ModContactInfo findFriendByUid(String uid) {
        for ( int i = 0; i < friendList.size(); i++ ) {
            if (uid.equals(friendList.get(i).getUid())) {
                return friendList.get(i);
            }
        }
        return null;
    }

    /**
     * Runs once per finished AddFriendRequest. On success for a uid that is no longer in
     * friendList, it only logs, so that uid's status stays at 1.
     */
    class RequestResultListener implements AddFriendRequest.AddFriendCallback {
        @Override
        public void onFriendAddResult(String uid, boolean isSuc) {
            if (isSuc) {
                ModContactInfo modContactInfo = findFriendByUid(uid);
                if (modContactInfo == null) {
                    Logger.e("FragmentApplyFriend", "can't find info for uid: " + uid);
                    return;
                } else {
                    if (adapter != null) {
                        uidStatusMap.put(uid, 0);
                        // Every entry with the uid gets accept type 1, not only the first match
                        // found above.
                        for (int i = 0; i < friendList.size(); i++) {
                            if (uid.equals(friendList.get(i).getUid())) {
                                friendList.get(i).setAcceptType(1);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // The failure status 2 is written only while an adapter exists to redraw it.
                if (adapter != null) {
                    // 2: request failed
                    uidStatusMap.put(uid, 2);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
