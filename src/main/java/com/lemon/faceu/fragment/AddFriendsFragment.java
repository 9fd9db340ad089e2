/*
 * Drives an add-friends screen built on a pinned-header expandable list with three groups: group 0
 * lists nearby people found from a location fix, group 1 lists phone contacts the server matched,
 * and group 2 only expands. Header clicks go through groupClickListener, which either starts
 * background work or collapses an open group. That work reads and uploads address-book numbers, or
 * takes a location fix and then queries nearby people. The server callbacks refill phoneContacts
 * or locationFriends in place, set the adapter's loading, failed and open flags, and call
 * updateListLayout, which hides the QR code once the list outgrows its first measured height. A
 * search bar swaps normalLayout for a result view and runs id searches, and friend requests from
 * every source come back through onApply, keyed by a channel number. Integer-keyed account
 * settings carry the location and badge state between sessions.
 */
package com.lemon.faceu.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lemon.faceu.common.download.FriendSearchRequest;
import com.lemon.faceu.common.download.HttpSceneDeviceInfo;
import com.lemon.faceu.common.download.HttpScenePeopleNearby;
import com.lemon.faceu.common.download.SearchIdScene;
import com.lemon.faceu.common.download.UploadAddressScene;
import com.lemon.faceu.common.events.GenerateQrCodeEvent;
import com.lemon.faceu.common.events.RedPointCheckEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AddContactInfo;
import com.lemon.faceu.common.storage.ContactInfo;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LongKeyCache;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.common.storage.PayloadHolder;
import com.lemon.faceu.common.storage.PeopleNearbyInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.dialog.LocationTipDialog;
import com.lemon.faceu.contacts.search.QrcodeHelpFragment;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.ApplyMessageFragment;
import com.lemon.faceu.uimodule.widget.ChangePhoneFragment;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.lemon.faceu.view.LayoutSearchUser;
import com.lemon.faceu.view.LayoutSearchUserResult;
import com.lemon.faceu.view.PinnedHeaderExpandableAdapter;
import com.lemon.faceu.view.PinnedHeaderExpandableListView;
import com.lemon.faceu.view.TitleBar;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ApplyMessageFragment.OnApplyListener so the apply screens it opens as children report
 * back through onApply, and FlowManagerFragment.OnConfirmListener, whose onConfirmResult does
 * nothing here.
 */
public class AddFriendsFragment extends FullScreenFragment implements ApplyMessageFragment.OnApplyListener, FlowManagerFragment.OnConfirmListener {

    ImageView qrCodeImage;
    RelativeLayout qrCodeContainer;
    RelativeLayout normalLayout;
    ImageView qrCodeHelp;

    PinnedHeaderExpandableListView expandableListView;
    /**
     * Children of group 1. The adapter gets this exact list object at creation, so later loads
     * clear and refill it in place rather than assigning a new list.
     */
    ArrayList<PinnedHeaderExpandableAdapter.ChildItem> phoneContacts;
    /**
     * Maps each normalized phone number to its address-book display name. getPhoneContacts fills
     * it and uploadAddressCallback reads it to set remarks. It is saved with the instance state
     * and never cleared, so entries from earlier loads stay, and a duplicate number keeps the last
     * name read.
     */
    HashMap<String, String> contactsMap = new HashMap<>();
    PinnedHeaderExpandableAdapter adapter;
    /**
     * Every FriendSearchRequest created in onApply, kept only so onDestroyView can remove it from
     * the HTTP manager; entries are never taken out.
     */
    List<FriendSearchRequest> addFriendTasks;
    /**
     * Becomes true only when the contacts query yields at least one row, so an empty address book
     * and a failed query look the same. It is written on the TaskRunner thread in
     * getPhoneContacts.
     */
    boolean phoneContactsAllowed = false;
    /**
     * Height of the list as laid out the first time, captured by layoutListener; it stays 0 until
     * that first layout.
     */
    int listHeight;
    UploadAddressScene phoneContactsTask;

    /**
     * Created lazily by the first startLocation and reused after that; LocationReceiver stops it
     * after each fix, so each startLocation gives one fix.
     */
    public LocationClient locationClient = null;
    /**
     * Children of group 0, shared with the adapter by reference like phoneContacts, so it too is
     * only cleared and refilled.
     */
    List<PeopleNearbyInfo> locationFriends;
    /**
     * True while settings key 23 is still 0. The first group-0 click shows the empower screen and
     * writes 1, so that screen appears once per account.
     */
    boolean showLocationEmpower = false;
    /**
     * Mirrors settings key 24 being 0; while true, a group-0 click shows LocationTipDialog instead
     * of starting location directly.
     */
    boolean locationPermissionPending = false;
    /**
     * Mirrors settings key 25 being 0. It is set after a successful nearby query and cleared after
     * the location is cleared on the server.
     */
    boolean locationUploaded = false;
    RelativeLayout tempBackground;

    LayoutSearchUser searchUserView;
    LayoutSearchUserResult searchUserResultView;
    /**
     * One SearchIdScene per non-empty search, kept only for removal in onDestroyView.
     */
    List<SearchIdScene> searchTasks;
    RelativeLayout searchBar;
    RelativeLayout contentLayout;
    private HttpScenePeopleNearby locationTask;

    /**
     * getPhoneContacts looks up the name and number columns of this projection by name, so the
     * order of the array does not matter.
     */
    static final String[] PHONE_PROJECTION = new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.DATA1};

    /**
     * Receives "ChangePhoneEvent" only between onResume and onPause. When key 39 is nonzero it
     * re-runs the group-1 header click, then resets the key to 0 so this happens once. The group-1
     * click sets that key before opening the phone-binding flow. The click loads contacts if the
     * account now has a phone number.
     */
    EventListener changePhoneListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            int mode = AppContext.getInstance().getAccount().getSettings().getInt(39, 0);
            if (mode != 0) {
                groupClickListener.onHeaderGroupClick(1);
                AppContext.getInstance().getAccount().getSettings().setInt(39, 0);
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The search callback is set again on every resume, and the listener is added here and
        // removed in onPause, so events published while the fragment is paused never reach
        // changePhoneListener.
        searchUserView.setSearchUserCallBack(searchUserCallback);
        EventPool.getInstance().addListener("ChangePhoneEvent", changePhoneListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventPool.getInstance().removeListener("ChangePhoneEvent", changePhoneListener);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_addfriends;
    }

    @Override
    protected void onContentCreated(View view, Bundle savedInstanceState) {
        // Finds the views, rebuilds state saved by onSaveInstanceState, wires all listeners and
        // then starts QR generation. The saved lists must be restored before the adapter is built,
        // because the adapter holds whatever list objects it receives.
        adjustStatusBarPadding(view);

        setBackEnabled(false);
        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_add_friends_content);
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        tempBackground = (RelativeLayout) view.findViewById(R.id.rl_temp_background);
        expandableListView = (PinnedHeaderExpandableListView) view.findViewById(R.id.explistview);
        qrCodeHelp = (ImageView) view.findViewById(R.id.iv_qrcode_help);
        qrCodeContainer = (RelativeLayout) view.findViewById(R.id.rl_add_friends_qrcode_ctn);
        qrCodeImage = (ImageView) view.findViewById(R.id.iv_add_friends_qrcode);
        searchBar = (RelativeLayout) view.findViewById(R.id.rl_search_bar);

        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Group titles for the adapter come from the add_friend string array.
        String[] strDirItems = this.getResources().getStringArray(R.array.add_friend);
        phoneContacts = new ArrayList<>();
        locationFriends = new ArrayList<>();
        // When no state was saved, the two fresh empty lists above stay in place. When state was
        // saved, phoneContacts and contactsMap are swapped for their saved copies before the
        // adapter sees them.
        if (savedInstanceState != null) {
            phoneContacts = (ArrayList<PinnedHeaderExpandableAdapter.ChildItem>) savedInstanceState.getSerializable("phone_contacts");
            phoneContactsAllowed = savedInstanceState.getBoolean("phone_contacts_allow", false);
            contactsMap = (HashMap<String, String>) savedInstanceState.getSerializable("contacts_map");
        }
        View headView = LayoutInflater.from(view.getContext()).inflate(R.layout.pinnedlist_grouphead, expandableListView, false);
        expandableListView.setHeaderView(headView);
        adapter = new PinnedHeaderExpandableAdapter(phoneContacts, locationFriends, strDirItems, getActivity(), expandableListView, false);
        expandableListView.setAdapter(adapter);

        expandableListView.setClickGroupItemListener(groupClickListener);
        expandableListView.setClickSettingLsn(settingsClickListener);
        // layoutListener removes itself on its first call, so listHeight records the list's height
        // before any group is expanded.
        expandableListView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        adapter.setPhoneAllowed(phoneContactsAllowed);
        adapter.setCallback(contactClickCallback);
        qrCodeHelp.setOnClickListener(qrHelpClickListener);

        searchUserView = (LayoutSearchUser) view.findViewById(R.id.layoutsearchuser_addfriends);
        normalLayout = (RelativeLayout) view.findViewById(R.id.rl_add_friends_normal);
        normalLayout.setVisibility(View.VISIBLE);
        searchUserResultView = (LayoutSearchUserResult) view.findViewById(R.id.layoutsearchuserresult_addfriends);
        searchUserResultView.setVisibility(View.INVISIBLE);
        searchUserResultView.setClkAddLsn(resultClickCallback);

        addFriendTasks = new ArrayList<>();
        searchTasks = new ArrayList<>();

        contentLayout.setOnClickListener(blankClickListener);

        // Defaults give a first-time screen with the QR code visible and no search panel. A screen
        // restored mid-search shows the empty result panel, with normalLayout INVISIBLE rather
        // than GONE.
        if (savedInstanceState != null) {
            boolean isShow = savedInstanceState.getBoolean("qrcode_is_showed", true);
            qrCodeContainer.setVisibility(isShow ? View.VISIBLE : View.GONE);
            qrCodeHelp.setVisibility(isShow ? View.VISIBLE : View.GONE);

            boolean isSearching = savedInstanceState.getBoolean("is_saerching", false);
            searchUserResultView.setVisibility(isSearching ? View.VISIBLE : View.GONE);
            searchUserResultView.hideAllStates();
            normalLayout.setVisibility(isSearching ? View.INVISIBLE : View.VISIBLE);
        }

        // Registered under event id 0; onDestroyView removes it with the same id.
        AppContext.getInstance().getAccount().getFriendRegStorage().addListener(0, contactsChangeListener);

        // The defaults make a fresh account with no stored values show the empower screen and the
        // permission tip, since keys 23 and 24 default to 0. Key 25 defaults to 1, which counts as
        // location not uploaded.
        if (AppContext.getInstance().getAccount().getSettings().getInt(23, 0) == 0) {
            showLocationEmpower = true;
        }

        if (AppContext.getInstance().getAccount().getSettings().getInt(24, 0) == 0) {
            locationPermissionPending = true;
        }

        // Key 25 is 0 only after an earlier successful nearby query, so the nearby icon is shown
        // straight away without a new location fix.
        if (AppContext.getInstance().getAccount().getSettings().getInt(25, 1) == 0) {
            locationUploaded = true;
            setLocationGroupVisible(true);
        }

        generateQrCode();
        searchBar.setOnClickListener(searchBarClickListener);
    }

    /**
     * Builds the QR bitmap off the main flow through TaskRunner. Both sides are 78 dp in pixels
     * and the content is the account uid. The bitmap is read from the event after publish returns,
     * so the view shows whatever the pool's listeners set on the event during publish.
     */
    private void generateQrCode() {
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                final GenerateQrCodeEvent event = new GenerateQrCodeEvent();
                event.qrContent = AppContext.getInstance().getAccount().getUid();
                event.width = event.height = CommonUtils.dpToPx(78);
                EventPool.getInstance().publish(event);

                // If the fragment has lost its activity by the time the event returns, nothing is
                // posted, so the image view is not touched after detachment.
                if (getActivity() == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        qrCodeImage.setImageBitmap(event.qrBitmap);
                    }
                });
            }
        }, "generateQrBitmap");
    }

    /**
     * Goes through handler so that server callbacks and UI code can all call it; the adapter
     * change and refresh run inside the posted runnable.
     */
    void setLocationGroupVisible(final boolean isShow) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setNearbyIconVisible(isShow);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {

        // Each running or queued request is removed from the HTTP manager before the view goes
        // away. phoneContactsTask also has its callback cleared, so a late upload result cannot
        // fill a list whose views are gone.
        for (FriendSearchRequest request : addFriendTasks) {
            AppContext.getInstance().getHttpManager().remove(request);
        }

        if (phoneContactsTask != null) {
            AppContext.getInstance().getHttpManager().remove(phoneContactsTask);
            phoneContactsTask.clearCallback();
        }

        for (SearchIdScene task : searchTasks) {
            AppContext.getInstance().getHttpManager().remove(task);
        }

        if (searchUserResultView != null) {
            searchUserResultView.unregisterAcceptTask();
        }

        if (locationTask != null) {
            AppContext.getInstance().getHttpManager().remove(locationTask);
        }

        // The listener is removed before super so it cannot fire during the base class teardown.
        AppContext.getInstance().getAccount().getFriendRegStorage().removeListener(0, contactsChangeListener);

        super.onDestroyView();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle returnValue, Bundle bundleFrom) {

        // Three result codes form chains. The empower screen (1001) leads to the permission tip
        // while it is pending. The settings menu (1002) with item 1004 opens a confirmation dialog
        // (1003). Confirming that dialog sends HttpSceneDeviceInfo. super is always called
        // afterwards.
        if (requestCode == FUEL_LOCATION_DIALOG) {
            if (locationPermissionPending) {
                LocationTipDialog dialog = new LocationTipDialog(getActivity());
                dialog.setConfirmListener(locationPermissionCallback);
                dialog.show();
            }

        } else if (requestCode == FUEL_SETTINGS_MENU_1002) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen menu item arrives under "menufragment:result" in bundleFrom, and it
                // is read only when the menu returned RESULT_OK.
                int which = bundleFrom.getInt("menufragment:result");
                switch (which) {
                    case FUEL_CLEAR_LOCATION_1004:
                        // tempBackground stays visible while the confirmation dialog is up,
                        // because the dialog is asked for no background of its own. It is hidden
                        // again when the dialog returns, whatever the result.
                        tempBackground.setVisibility(View.VISIBLE);
                        AlertDialogParams params = new AlertDialogParams();
                        params.setPositiveText(getResources().getString(R.string.str_ok));
                        params.setNegativeButton(getResources().getString(R.string.str_cancel), false, getResources().getColor(R.color.app_text));
                        // The warning text is a literal here, not a string resource.
                        String content = "清除地理位置后，别人将不能看到你，你也看不到别人";
                        params.setContent(content);
                        params.getParams().putBoolean("hasBackground", false);
                        startFragmentForResult(FUEL_NORMAL_DIALOG_1003, params.toProvider());
                        break;
                    default:
                        break;
                }
            }
        } else if (requestCode == FUEL_NORMAL_DIALOG_1003) {
            tempBackground.setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {

                // On success the location state is reset: key 25 goes back to 1 and
                // locationUploaded to false, the nearby icon is hidden, and group 0 is collapsed
                // inside a posted runnable. On failure only a log line is written.
                HttpSceneDeviceInfo task = new HttpSceneDeviceInfo(new HttpSceneDeviceInfo.DeviceInfoCallback() {
                    @Override
                    public void onDeviceInfoResult(boolean success) {
                        if (success) {
                            locationUploaded = false;
                            AppContext.getInstance().getAccount().getSettings().setInt(25, 1);
                            setLocationGroupVisible(false);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setGroupState(0, 0);
                                    expandableListView.collapseGroup(0);
                                    updateListLayout();
                                }
                            });
                            Logger.i("FragmentAddFriends", "clear location success");
                        } else {
                            Logger.i("FragmentAddFriends", "clear location failed");
                        }
                    }
                });
                task.start();
            }
        }
        super.onFragmentResult(requestCode, resultCode, returnValue, bundleFrom);
    }

    @Override
    public void onApply(final String uid, final String faceid, final int channel) {
        // Channel 1 comes from phone contacts, channel 2 from nearby people and channel 0 from a
        // search result; any other channel is ignored. Each loop updates every entry with the
        // matching uid, so duplicates all change.
        if (channel == 1) {
            for (int i = 0; i < phoneContacts.size(); i++) {
                if (phoneContacts.get(i).friend.getContactType().getUid().equals(uid)) {
                    // Phone-contact status goes to 1 while the request is pending, then 0 on
                    // success, with the friend's source set to 1, or 2 on failure.
                    phoneContacts.get(i).status = 1;
                    adapter.notifyDataSetChanged();
                }
            }
            final FriendSearchRequest request = new FriendSearchRequest(uid, channel, faceid, new FriendSearchRequest.FriendSearchCallback() {
                @Override
                public void onFriendAdded(String uid, boolean success) {
                    if (success) {
                        for (int i = 0; i < phoneContacts.size(); i++) {
                            if (phoneContacts.get(i).friend.getContactType().getUid().equals(uid)) {
                                phoneContacts.get(i).friend.setSource(1);
                                phoneContacts.get(i).status = 0;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        for (int i = 0; i < phoneContacts.size(); i++) {
                            if (phoneContacts.get(i).friend.getContactType().getUid().equals(uid)) {
                                phoneContacts.get(i).status = 2;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });

            // The request is recorded in addFriendTasks before its delayed start, so onDestroyView
            // can find it even during the 500 ms wait.
            addFriendTasks.add(request);

            Handler handlerTemp = new Handler(Looper.getMainLooper());
            handlerTemp.postDelayed(new Runnable() {
                @Override
                public void run() {
                    request.start();
                }
            }, 500);
        } else if (channel == 0) {
            // Search-result requests are sent by the result view itself, which keeps its own task
            // that onDestroyView unregisters.
            searchUserResultView.sendAddRequest(uid, faceid, channel);
        } else {
            if (channel == 2) {
                for (int i = 0; i < locationFriends.size(); i++) {
                    if (locationFriends.get(i).getUid().equals(uid)) {
                        // Nearby-person status goes to 1 while pending, then 4 on success or 3 on
                        // failure.
                        locationFriends.get(i).setStatus(1);
                        adapter.notifyDataSetChanged();
                    }
                }
                final FriendSearchRequest request = new FriendSearchRequest(uid, channel, faceid, new FriendSearchRequest.FriendSearchCallback() {
                    @Override
                    public void onFriendAdded(String uid, boolean success) {
                        if (success) {
                            for (int i = 0; i < locationFriends.size(); i++) {
                                if (locationFriends.get(i).getUid().equals(uid)) {
                                    locationFriends.get(i).setStatus(4);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            for (int i = 0; i < locationFriends.size(); i++) {
                                if (locationFriends.get(i).getUid().equals(uid)) {
                                    locationFriends.get(i).setStatus(3);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });

                addFriendTasks.add(request);

                Handler handlerTemp = new Handler(Looper.getMainLooper());
                handlerTemp.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        request.start();
                    }
                }, 500);
            }
        }
    }

    /**
     * Group 0 shows its loading state before the fix is requested. The client is built and given a
     * LocationReceiver and options only on the first call, so later calls only start the existing
     * client again.
     */
    void startLocation() {
        adapter.setGroupLoading(0);
        adapter.notifyDataSetChanged();
        if (locationClient == null) {
            locationClient = new LocationClient(getActivity().getApplicationContext());
            locationClient.b(new LocationReceiver());
            setLocationOptions();
        }
        locationClient.start();
    }

    /**
     * Measures the list with the screen size as an AT_MOST bound and compares the result against
     * listHeight. For example, with listHeight 800 an expanded list measuring 950 hides the QR
     * code and help icon, and collapsing back to 600 shows them again.
     */
    void updateListLayout() {
        expandableListView.measure(View.MeasureSpec.makeMeasureSpec(CommonUtils.getScreenWidth(), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(CommonUtils.getScreenHeight(), View.MeasureSpec.AT_MOST));
        if (listHeight < expandableListView.getMeasuredHeight()) {
            qrCodeContainer.setVisibility(View.GONE);
            qrCodeHelp.setVisibility(View.GONE);
        } else {
            qrCodeContainer.setVisibility(View.VISIBLE);
            qrCodeHelp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 得到手机通讯录联系人信息
     **/
    public List<String> getPhoneContacts() {
        // Runs on the TaskRunner thread from the group-1 click. It returns the normalized numbers
        // in the order of the sort_key column and records each number's display name in
        // contactsMap.
        List<String> phoneNumberList = new ArrayList<>();

        ContentResolver resolver = getActivity().getContentResolver();
        // Reset before the query so that a failed or empty query leaves the flag false; the first
        // row read sets it true.
        phoneContactsAllowed = false;
        Cursor phoneCursor = null;
        try {
            // 获取手机联系人
            phoneCursor = resolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, null, null, "sort_key");

            // A null cursor leaves the list empty. Any exception is logged and whatever numbers
            // were read so far are returned, and the cursor is closed in finally either way.
            if (phoneCursor != null) {
                final int contactNameColumnIndex = phoneCursor.getColumnIndex(Phone.DISPLAY_NAME);
                final int phoneNumberIndex = phoneCursor.getColumnIndex(Phone.DATA1);

                while (phoneCursor.moveToNext()) {
                    phoneContactsAllowed = true;
                    // 得到手机号码
                    String phoneNumber = phoneCursor.getString(phoneNumberIndex);
                    // 手机号码为空或不足 11 位时, 跳过当前循环
                    if (phoneNumber == null || phoneNumber.length() < 11) {
                        // The length check runs on the raw string before normalization, so
                        // separators count. For example "010-1234" has 8 characters and is
                        // skipped, while an 11-digit number written with spaces passes.
                        continue;
                    } else {
                        phoneNumber = CommonUtils.normalizePhoneNumber(phoneNumber);
                    }
                    // 得到联系人名称
                    String contactName = phoneCursor.getString(contactNameColumnIndex);
                    // The same normalized number is used both in the upload and as the map key, so
                    // uploadAddressCallback can match the server's phone field against it.
                    phoneNumberList.add(phoneNumber);
                    contactsMap.put(phoneNumber, contactName);
                }

            }
        } catch (Exception e) {
            Logger.e("FragmentAddFriends", e.getMessage());
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }
        return phoneNumberList;
    }

    /**
     * Sorts in place by ascending gender value; Collections.sort is stable, so contacts with equal
     * values keep the server's order. For example values 2, 1, 2 become 1, 2, 2.
     */
    void sortContacts(List<ContactInfo> list) {
        Collections.sort(list, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo contactInfo, ContactInfo t1) {
                return contactInfo.getGender() - t1.getGender();
            }
        });
    }

    @Override
    protected void onFragmentInvisible(FuFragment fuFragment) {
        super.onFragmentInvisible(fuFragment);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        FuActivity.showStatusBar((FuActivity) getActivity());
        // The unread-count badge is refreshed only while key 18 is 1, which contactsChangeListener
        // sets and a successful contact upload clears; a count of 0 or less shows as 0.
        int hasUpdate = AppContext.getInstance().getAccount().getSettings().getInt(18, 0);
        if (hasUpdate == 1) {
            int count = AppContext.getInstance().getAccount().getSessionStorage().getUnreadCount();
            if (count > 0) {
                adapter.setBadgeCount(count);
            } else {
                adapter.setBadgeCount(0);
            }
            adapter.notifyDataSetChanged();
        }

        final Intent intent = getActivity().getIntent();
        if (intent == null)
            return;
        // Handles an "addfriend" action passed in through the activity intent, with the full uri
        // under "uri_cmd_full" carrying faceid and name query parameters.
        final String action = intent.getStringExtra("uri_cmd_action");
        if (!"addfriend".equals(action))
            return;

        // The action extra is nulled before the uri is checked, so the prompt is handled at most
        // once even if the fragment becomes visible again or the uri turns out to be invalid.
        intent.putExtra("uri_cmd_action", (String) null);
        final Uri uri = intent.getParcelableExtra("uri_cmd_full");
        if (uri == null) {
            Logger.e("FragmentAddFriends", "found action but uri is null");
            return;
        }

        final String faceId = uri.getQueryParameter("faceid");
        final String nickname = uri.getQueryParameter("name");
        Logger.i("FragmentAddFriends", "add friend from intent, faceid: %s, name: %s", faceId, nickname);

        // Both parameters must be present. The faceid is then checked against the account's own
        // faceuid and then against the contact storage, and each case shows its own dialog and
        // stops.
        if (StringUtils.isEmpty(faceId) || StringUtils.isEmpty(nickname)) {
            Logger.e("FragmentAddFriends", "faceid is invalid!");
            return;
        }

        final String uid = AppContext.getInstance().getAccount().getFaceuid();
        if (faceId.equals(uid)) {
            AlertDialogParams alertDialogParams = new AlertDialogParams();
            alertDialogParams.setContent(getString(R.string.str_share_cannot_add_youself));
            alertDialogParams.setPositiveText(getString(R.string.str_ok));
            alertDialogParams.setNeedAnimation(false);

            startFragmentForResult(0, alertDialogParams);
            return;
        }

        final ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(faceId);
        if (contactsInfo != null) {
            AlertDialogParams alertDialogParams = new AlertDialogParams();
            alertDialogParams.setColoredContent("", contactsInfo.getNickname(), getString(R.string.str_already_is_friends));
            alertDialogParams.setPositiveText(getString(R.string.str_ok));
            alertDialogParams.setNeedAnimation(false);

            startFragmentForResult(0, alertDialogParams);
            return;
        }

        AlertDialogParams alertDialogParams = new AlertDialogParams();
        alertDialogParams.setColoredContent(getString(R.string.str_share_confirm_add_friend_text1), nickname, getString(R.string.str_share_confirm_add_friend_text2));
        alertDialogParams.setNegativeText(getString(R.string.str_cancel));
        alertDialogParams.setPositiveText(getString(R.string.str_ok));
        // The faceid travels in the dialog parameters under "addfriend:faceid", so it comes back
        // with the result for request code 2.
        alertDialogParams.getParams().putString("addfriend:faceid", faceId);
        alertDialogParams.setNeedAnimation(false);

        startFragmentForResult(AddFriendsFragment.FUEL_PROPOMT_DIALOG_2, alertDialogParams);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys match the ones onContentCreated reads back; the search panel counts as open
        // when the result view is VISIBLE.
        bundle.putBoolean("qrcode_is_showed", (qrCodeContainer.getVisibility() == View.VISIBLE));
        bundle.putSerializable("phone_contacts", phoneContacts);
        bundle.putSerializable("contacts_map", contactsMap);
        bundle.putBoolean("phone_contacts_allow", phoneContactsAllowed);
        bundle.putBoolean("is_saerching", (searchUserResultView.getVisibility() == View.VISIBLE));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.i("FragmentAddFriends", "onKeyDown_back");
        // Back finishes the whole activity instead of leaving the fragment, and the key is
        // consumed. Other keys return false.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * Receives the location fix for startLocation; an instance is handed to the client only when
     * the client is first created.
     */
    public class LocationReceiver implements BDLocationListener {

        @Override
        public void a(BDLocation location) {
            float latitude = (float) location.getLatitude();
            float longitude = (float) location.getLongitude();

            if (latitude == 0 && longitude == 0) {
                updateLocationGroup(true, false);
                locationClient.stop();
                Logger.i("FragmentAddFriends", "get location failed");
            } else {
                Logger.i("FragmentAddFriends", "get location success");
                Logger.d("FragmentAddFriends", "latitude:" + latitude + "   longitude:" + longitude);

                // The task is kept in locationTask so onDestroyView can remove it; a later fix
                // replaces the reference.
                locationTask = new HttpScenePeopleNearby(latitude, longitude, locationCallback);
                locationTask.start();
                locationClient.stop();
            }
        }
    }

    /**
     * Called once, right after the client is created, so every later start uses this same
     * configuration, including the high-accuracy location mode.
     */
    private void setLocationOptions() {
        LocationClientOption option = new LocationClientOption();
        option.a(LocationClientOption.LocationMode.Hight_Accuracy);
        option.ap("gcj02");
        option.dm(100);
        option.ao(true);
        option.aq(false);
        option.ap(false);
        option.ar(false);
        locationClient.a(option);
    }

    /**
     * Runs on any change to the friend-registration storage under id 0. It marks keys 17 and 18 as
     * 1, flushes the settings, and shows the current unread count. uploadAddressCallback later
     * resets both keys to 0.
     */
    LongKeyCache.LongEventListener contactsChangeListener = new LongKeyCache.LongEventListener() {

        @Override
        public void onEvent(int evId, long groupId, int reason) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppContext.getInstance().getAccount().getSettings().setInt(17, 1);
                    AppContext.getInstance().getAccount().getSettings().setInt(18, 1);
                    AppContext.getInstance().getAccount().getSettings().flush();
                    int count = AppContext.getInstance().getAccount().getSessionStorage().getUnreadCount();
                    adapter.setBadgeCount(count);
                    adapter.notifyDataSetChanged();
                }
            });
        }

    };

    LayoutSearchUser.SearchUserListener searchUserCallback = new LayoutSearchUser.SearchUserListener() {
        @Override
        public void onSearchTextChanged(String text) {
            if (StringUtils.isEmpty(text)) {
                searchUserResultView.setVisibility(View.VISIBLE);
                searchUserResultView.hideAllStates();
                normalLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onFocusChanged(boolean isFocus) {
            if (isFocus) {
                searchUserResultView.setVisibility(View.VISIBLE);
                searchUserResultView.hideAllStates();
                normalLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onSearch(String text) {
            // Each non-empty search starts its own SearchIdScene, and all of them share
            // searchTaskCallback, so the panel shows results in the order their responses arrive.
            if (StringUtils.isEmpty(text)) {
                searchUserResultView.clearSearchResultItem();
            } else {
                final SearchIdScene task = new SearchIdScene(text, searchTaskCallback);
                searchTasks.add(task);
                task.start();
                searchUserResultView.showSearching();
            }
        }

        @Override
        public void onCancel() {
            searchUserResultView.setVisibility(View.INVISIBLE);
            normalLayout.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchUserView.setVisibility(View.GONE);
        }
    };

    SearchIdScene.SearchIdCallback searchTaskCallback = new SearchIdScene.SearchIdCallback() {

        @Override
        public void onSearchResult(boolean netSuccess, PayloadHolder accountInfo) {

            if (netSuccess) {
                if (accountInfo != null) {
                    AddContactInfo info = new AddContactInfo();
                    info.setSource(accountInfo.getItem());
                    info.setSourceType(accountInfo.getPosition());
                    info.setScene(0);
                    ModContactInfo contactInfo = AppContext.getInstance().getAccount().getModContactStorage().getModContact(accountInfo.getItem().getUid());
                    if (contactInfo != null) {
                        info.setVerifyMessage(contactInfo.getMessage());
                    } else {
                        info.setVerifyMessage("");
                    }
                    // addType comes from the local pending-request record: acceptType 1 gives 3,
                    // acceptType 0 gives 2, and no record gives 0. Any other acceptType leaves
                    // addType as the new object set it.
                    if (contactInfo != null) {
                        if (contactInfo.getAcceptType() == 1) {
                            info.setAddType(3);
                        }else if(contactInfo.getAcceptType() == 0){
                            info.setAddType(2);
                        }
                    } else {
                        info.setAddType(0);
                    }
                    searchUserResultView.setSearchResultItem(info);
                } else {
                    searchUserResultView.clearSearchResultItem();
                }
            } else {
                AlertDialogParams alertDialogParams = new AlertDialogParams();
                alertDialogParams.setContent(AppContext.getInstance().getContext().getString(R.string.str_network_failed));
                alertDialogParams.setPositiveText(getString(R.string.str_ok));
                startFragmentForResult(0, alertDialogParams.toProvider());
                searchUserResultView.hideAllStates();
            }
        }
    };

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            // The listener is removed first, so it runs only once and listHeight is the height
            // before any expansion.
            expandableListView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            listHeight = expandableListView.getHeight();

            if (getArguments() == null)
                return;
            // An "expandgroup" argument of 0, 1 or 2 opens that group directly, without the
            // loading path in groupClickListener; -1, the default, or any other value does
            // nothing.
            int group = getArguments().getInt("expandgroup", -1);
            if (group > -1 && group < 3) {
                adapter.setGroupState(group, 1);
                expandableListView.expandGroup(group);
                updateListLayout();
            }
        }
    };

    LayoutSearchUserResult.OnAddClickListener resultClickCallback = new LayoutSearchUserResult.OnAddClickListener() {
        @Override
        public void onAddClick(String s, String s1, String s2) {
            ApplyMessageFragment f = new ApplyMessageFragment();
            Bundle b = new Bundle();
            b.putString("target uid", s);
            b.putString("target nickname", s1);
            b.putString("target faceuid", s2);
            b.putInt("send channel", 0);
            f.setArguments(b);
            startChildFragment(f);
        }
    };

    PinnedHeaderExpandableAdapter.ChildActionCallback contactClickCallback = new PinnedHeaderExpandableAdapter.ChildActionCallback() {

        @Override
        public void onChildAction(int channel, String uid, String faceid, String nicname) {
            Logger.i("FragmentAddFriends", "onClickApply, uid:%s, faceid:%s, nickname:%s", uid, faceid, nicname);

            ApplyMessageFragment f = new ApplyMessageFragment();
            Bundle b = new Bundle();
            b.putString("target uid", uid);
            b.putString("target nickname", nicname);
            b.putString("target faceuid", faceid);
            if (channel == 1) {
                b.putInt("send channel", 1);
            } else if (channel == 0) {
                b.putInt("send channel", 2);
            }
            f.setArguments(b);
            startChildFragment(f);
            StatisticsManager.peekInstance().reportTo("addfriend_apply_by_phonecontacts");
        }
    };

    // 拦截内容区域的点击, 不向下层传递
    View.OnClickListener blankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    PinnedHeaderExpandableListView.OnSettingClickListener settingsClickListener = new PinnedHeaderExpandableListView.OnSettingClickListener() {
        @Override
        public void onSettingClick(int groupPosition) {
            // Only group 0 has a settings menu. Its single item uses id FUEL_CLEAR_LOCATION_1004,
            // which comes back through onFragmentResult under request code 1002.
            if (groupPosition == 0) {
                MenuDialog menuDialog = new MenuDialog();
                menuDialog.setTitle("位置设置", "");
                menuDialog.addItem(FUEL_CLEAR_LOCATION_1004, "清除地理位置并退出");
                menuDialog.setNegativeButton(getResources().getString(R.string.str_cancel), true, getResources().getColor(R.color.app_color));
                startFragmentForResult(FUEL_SETTINGS_MENU_1002, menuDialog.build());
            }
        }
    };

    View.OnClickListener qrHelpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the QR help screen with request code 1 and no arguments.
            startFragmentForResult(1, QrcodeHelpFragment.class, null);
            StatisticsManager.peekInstance().reportTo("addfriend_click_qrcodehelp");
        }
    };

    PinnedHeaderExpandableListView.OnHeaderGroupClickListener groupClickListener = new PinnedHeaderExpandableListView.OnHeaderGroupClickListener() {
        @Override
        public void onHeaderGroupClick(final int groupPosition) {

            // Group state 0 means closed and 1 means open. A closed group starts its own load
            // path, an open one just collapses, and any other state is ignored.
            if (adapter.getGroupState(groupPosition) == 0) {
                if (groupPosition == 1) {
                    // With no phone on the account, clicking group 1 clears key 40, publishes
                    // RedPointCheckEvent and opens ChangePhoneFragment inside a
                    // FlowManagerFragment. It then sets key 39 to 1 so changePhoneListener re-runs
                    // this click once the phone changes.
                    String phone = AppContext.getInstance().getAccount().getPhone();
                    if (StringUtils.isEmpty(phone)) {
                        AppContext.getInstance().getAccount().getSettings().setInt(40, 0);
                        adapter.notifyDataSetChanged();
                        RedPointCheckEvent event = new RedPointCheckEvent();
                        EventPool.getInstance().publish(event);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("class", ChangePhoneFragment.class);
                        FlowManagerFragment fragment = new FlowManagerFragment();
                        fragment.setArguments(bundle);
                        startChildFragment(fragment);
                        AppContext.getInstance().getAccount().getSettings().setInt(39, 1);

                    } else {
                        adapter.setGroupLoading(1);
                        adapter.setBadgeCount(0);
                        adapter.notifyDataSetChanged();
                        // Reading contacts and starting the upload happen on the TaskRunner
                        // thread. Config key 52 records whether any contact row was readable, and
                        // phoneContactsTask is assigned there for onDestroyView.
                        TaskRunner.execute(new Runnable() {
                            @Override
                            public void run() {
                                final List<String> numberList = getPhoneContacts();
                                if (phoneContactsAllowed) {
                                    AppContext.getInstance().getConfigStorage().setInt(52, 1);
                                } else {
                                    AppContext.getInstance().getConfigStorage().setInt(52, 0);
                                }
                                phoneContactsTask = new UploadAddressScene(numberList, uploadAddressCallback);
                                phoneContactsTask.start();
                            }
                        }, "getContactsData");
                        StatisticsManager.peekInstance().reportTo("addfriend_click_phonecontacts");
                    }
                } else if (groupPosition == 2) {
                    adapter.setGroupState(groupPosition, 1);
                    expandableListView.expandGroup(groupPosition);
                    updateListLayout();
                    StatisticsManager.peekInstance().reportTo("addfriend_click_wxqq");

                } else if (groupPosition == 0) {
                    // The first click shows the empower screen, and its result chains to the
                    // permission tip. While the permission is pending, later clicks show the tip.
                    // Otherwise the click starts location directly.
                    if (showLocationEmpower) {

                        AppContext.getInstance().getAccount().getSettings().setInt(23, 1);
                        showLocationEmpower = false;
                        Bundle param = new Bundle();
                        param.putInt(EmpowerFragment.EXTRA_IMAGE_ID, R.drawable.empower_location);
                        param.putString(EmpowerFragment.EXTRA_TEXT, getResources().getString(R.string.str_location_empower));
                        param.putInt(EmpowerFragment.EXTRA_ICON_BG_ID, R.drawable.bg_ic_location);
                        startFragmentForResult(FUEL_LOCATION_DIALOG, EmpowerFragment.class, param);
                    } else if (locationPermissionPending) {
                        LocationTipDialog dialog = new LocationTipDialog(getActivity());
                        dialog.setConfirmListener(locationPermissionCallback);
                        dialog.show();
                    } else {
                        startLocation();
                    }
                }
            } else if (adapter.getGroupState(groupPosition) == 1) {
                adapter.setGroupState(groupPosition, 0);
                expandableListView.collapseGroup(groupPosition);
                updateListLayout();
                Logger.i("FragmentAddFriends", "onClickGroup, collapse");
            }
        }
    };

    UploadAddressScene.UploadAddressCallback uploadAddressCallback = new UploadAddressScene.UploadAddressCallback() {
        @Override
        public void onResult(boolean success, List<ContactInfo> infoList) {

            // A failed upload or a null list still opens group 1, empty and flagged failed, so the
            // user sees the failure rather than a spinner.
            if (!success || infoList == null) {
                phoneContacts.clear();
                adapter.clearGroupLoading(1);
                adapter.setGroupFailed(1);
                adapter.setGroupState(1, 1);
                expandableListView.expandGroup(1);
                updateListLayout();
                Logger.i("FragmentAddFriends", "upload failed");
            } else {
                // After sorting, each server contact whose phone matches a number in contactsMap
                // gets that address-book name as its remark. Contacts without a phone or without a
                // match keep their own.
                sortContacts(infoList);
                for (int i = 0; i < infoList.size(); i++) {
                    String phoneNum = infoList.get(i).getPhone();
                    if (!StringUtils.isEmpty(phoneNum)) {
                        String remark = contactsMap.get(phoneNum);
                        if (!StringUtils.isEmpty(remark)) {
                            infoList.get(i).setRemark(remark);
                        }
                    }
                }

                // Cleared and refilled rather than replaced, because the adapter holds this list
                // object. Every item starts at status 0.
                phoneContacts.clear();
                for (int i = 0; i < infoList.size(); i++) {
                    PinnedHeaderExpandableAdapter.ChildItem item = new PinnedHeaderExpandableAdapter.ChildItem();
                    item.status = 0;
                    item.friend = infoList.get(i);
                    phoneContacts.add(item);
                }

                adapter.clearGroupLoading(1);
                adapter.clearGroupFailed(1);
                adapter.setGroupState(1, 1);
                expandableListView.expandGroup(1);
                adapter.setPhoneAllowed(phoneContactsAllowed);
                adapter.refreshRegisteredFriends();
                // A completed load resets badge keys 17 and 18 to 0 and empties the
                // friend-registration storage.
                AppContext.getInstance().getAccount().getSettings().setInt(18, 0);
                AppContext.getInstance().getAccount().getSettings().setInt(17, 0);
                AppContext.getInstance().getAccount().getFriendRegStorage().deleteAll();
                updateListLayout();
                Logger.i("FragmentAddFriends", "onClickGroup, expand, phonelist:%d", infoList.size());
            }
        }
    };

    LocationTipDialog.ConfirmListener locationPermissionCallback = new LocationTipDialog.ConfirmListener() {
        @Override
        public void onConfirm(boolean isConfirm) {
            // Either answer starts location right away. Confirming writes key 24 as 0 and keeps
            // the tip pending, so it appears again on the next click. Declining writes 1 and
            // clears the flag, so later clicks start location without the tip.
            if (isConfirm) {
                AppContext.getInstance().getAccount().getSettings().setInt(24, 0);
                locationPermissionPending = true;
            } else {
                AppContext.getInstance().getAccount().getSettings().setInt(24, 1);
                locationPermissionPending = false;
            }
            startLocation();
        }
    };

    /**
     * The confirm result is ignored.
     */
    @Override
    public void onConfirmResult(boolean confirm) {
    }

    HttpScenePeopleNearby.PeopleNearbyCallback locationCallback = new HttpScenePeopleNearby.PeopleNearbyCallback() {
        @Override
        public void onResult(boolean success, final List<PeopleNearbyInfo> infoList) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Success marks location as uploaded through key 25 and shows the nearby icon.
                    // The list is then replaced and sorted, and an empty reply still opens group 0
                    // as successful. Failure empties the list and opens group 0 flagged failed,
                    // with location still marked allowed.
                    if (success) {
                        locationUploaded = true;
                        AppContext.getInstance().getAccount().getSettings().setInt(25, 0);
                        setLocationGroupVisible(true);
                        if (infoList == null || infoList.size() <= 0) {
                            locationFriends.clear();
                            updateLocationGroup(true, true);
                        } else {
                            locationFriends.clear();
                            for (PeopleNearbyInfo person : infoList) {
                                locationFriends.add(person);
                            }
                            sortLocationFriends(locationFriends);
                            updateLocationGroup(true, true);
                        }
                    } else {
                        locationFriends.clear();
                        updateLocationGroup(false, true);
                        Logger.i("FragmentAddFriends", "upload location failed");
                    }
                }
            });
        }
    };

    View.OnClickListener searchBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Swaps normalLayout for the search input and an empty result panel and opens the
            // keyboard; onCancel reverses all four visibility changes.
            searchUserResultView.setVisibility(View.VISIBLE);
            searchUserResultView.hideAllStates();
            normalLayout.setVisibility(View.INVISIBLE);
            searchUserView.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            searchUserView.showKeyboard();
        }
    };

    /**
     * Always clears group 0's loading state, opens it and re-checks the QR visibility. success
     * sets or clears the failed flag and gps is passed to setLocationAllowed. The callers pass
     * (true, false) for a 0,0 fix, (true, true) for a successful query and (false, true) for a
     * failed one.
     */
    void updateLocationGroup(boolean success, boolean gps) {
        adapter.clearGroupLoading(0);
        adapter.setGroupState(0, 1);
        if (success) {
            adapter.clearGroupFailed(0);
        } else {
            adapter.setGroupFailed(0);
        }
        expandableListView.expandGroup(0);
        adapter.setLocationAllowed(gps);
        adapter.notifyDataSetChanged();
        updateListLayout();
    }

    /**
     * Rebuilds the list in place: relation 0 entries come first, then relation 1, each sorted by
     * ascending distance, and entries with any other relation are left out. For example (1,50m),
     * (0,300m), (2,10m), (0,120m) becomes (0,120m), (0,300m), (1,50m).
     */
    void sortLocationFriends(List<PeopleNearbyInfo> list) {
        if (list == null || list.size() == 0)
            return;

        List<PeopleNearbyInfo> relationZero = new ArrayList<>();
        List<PeopleNearbyInfo> relationOne = new ArrayList<>();
        for (PeopleNearbyInfo person : list) {
            if (person.getRelation() == 0) {
                relationZero.add(person);
            } else if (person.getRelation() == 1) {
                relationOne.add(person);
            }
        }

        if (relationZero.size() > 0) {
            Collections.sort(relationZero, new Comparator<PeopleNearbyInfo>() {
                @Override
                public int compare(PeopleNearbyInfo peopleNearbyInfo, PeopleNearbyInfo t1) {
                    return peopleNearbyInfo.getDistanceMeters() - t1.getDistanceMeters();
                }
            });
        }
        if (relationOne.size() > 0) {
            Collections.sort(relationOne, new Comparator<PeopleNearbyInfo>() {
                @Override
                public int compare(PeopleNearbyInfo peopleNearbyInfo, PeopleNearbyInfo t1) {
                    return peopleNearbyInfo.getDistanceMeters() - t1.getDistanceMeters();
                }
            });
        }
        list.clear();
        if (relationZero.size() > 0) {
            for (PeopleNearbyInfo i : relationZero) {
                list.add(i);
            }
        }
        if (relationOne.size() > 0) {
            for (PeopleNearbyInfo i : relationOne) {
                list.add(i);
            }
        }
    }

    @Override
    protected boolean shouldRegisterTips() {
        return false;
    }

    /**
     * Request codes for startFragmentForResult, matched in onFragmentResult.
     * FUEL_CLEAR_LOCATION_1004 is instead a menu item id, compared against the menu's returned
     * choice.
     */
    private static final int FUEL_PROPOMT_DIALOG_2 = 2;
    private static final int FUEL_LOCATION_DIALOG = 1001;
    private static final int FUEL_SETTINGS_MENU_1002 = 1002;
    private static final int FUEL_NORMAL_DIALOG_1003 = 1003;
    private static final int FUEL_CLEAR_LOCATION_1004 = 1004;
}
