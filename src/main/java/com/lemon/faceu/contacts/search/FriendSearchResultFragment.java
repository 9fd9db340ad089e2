/*
 * Shows a searchable, sorted list of the user's contacts inside a full-screen fragment, and lets
 * the user open a contact's details, start a call, edit a contact or delete one. Each change to
 * the query runs contactSearcher over the contact source, wraps every hit in a PendingState, gives
 * each a sort position from its display name and sorts them before handing the plain contacts to
 * resultAdapter. Contact storage listeners registered in onContentCreated rebuild or patch
 * contactItems and refresh the adapter on the main thread; onDestroyView must remove the same
 * three listeners. Menu and confirmation dialogs come back through onFragmentResult, which chains
 * the delete confirmation into a DeleteFriendTask.
 */
package com.lemon.faceu.contacts.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.DeleteFriendTask;
import com.lemon.faceu.common.events.RedPointCheckEvent;
import com.lemon.faceu.common.events.ThreeTabVisibleEvent;
import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.search.ContactSearcher;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.storage.PendingState;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.fragment.EditNameFragment;
import com.lemon.faceu.fragment.FriendEditFragment;
import com.lemon.faceu.mainpage.MainPageCallback;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.settings.SettingActivity;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.view.LayoutSearch;
import com.lemon.faceu.view.LayoutTitleContacts;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.pinyin.convert.PinyinConverter;

public class FriendSearchResultFragment extends FullScreenFragment implements EditNameFragment.FragmentResultListener, EditNameFragment.FriendDataListener {
    /**
     * Contact that the menu results in onFragmentResult act on; both must be set before a 999 or
     * 102 result arrives, because those branches read them without null checks.
     */
    String targetUid;
    ContactsInfo targetFriend;
    ListView resultListView;
    ContactListAdapter resultAdapter;
    EditText searchEditText;
    TextView emptyView;


    MainPageCallback mainPageCallback;
    SearchResultCallback searchCallback;

    LayoutTitleContacts titleLayout;
    LayoutSearch searchLayout;
    RelativeLayout backgroundLayout;
    /**
     * Current search hits in display order; rebuilt by every search and patched in place by the
     * add and delete listeners, then unwrapped by updateAdapterData.
     */
    List<PendingState> contactItems;
    /**
     * Snapshot of all contacts taken in onCreate; the searcher's source is later replaced with
     * fresh storage reads, so this list can fall out of date.
     */
    List<ContactsInfo> allContacts;
    ContactSearcher contactSearcher;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casting a null parent fragment does not throw, so searchCallback can end up null here,
        // which is why onContentCreated checks it.
        try {
            mainPageCallback = (MainPageCallback) activity;
            searchCallback = (SearchResultCallback) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IFragContactsCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation so that the searcher has a source before the first query arrives.
        allContacts = AppContext.getInstance().getAccount().getContactStorage().getAllContacts();
        contactItems = new ArrayList<>();
        contactSearcher = new ContactSearcher();
        contactSearcher.setSource(allContacts);
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.myfriend_search_result;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        adjustStatusBarPadding(contentView);
        backgroundLayout = (RelativeLayout) contentView.findViewById(R.id.rl_temp_background);
        searchLayout = (LayoutSearch) contentView.findViewById(R.id.layout_search_myfriend);
        searchEditText = (EditText) searchLayout.findViewById(R.id.edittext_layout_search);
        resultListView = (ListView) contentView.findViewById(R.id.lv_search_result_contactslist);
        emptyView = (TextView) contentView.findViewById(R.id.tv_search_null);
        titleLayout = (LayoutTitleContacts) contentView.findViewById(R.id.layout_title_contacts);
        titleLayout.setSettingClk(settingClickListener);
        searchLayout.setSearchCallBack(searchTextListener);
        searchLayout.setCancelSearch(cancelSearchListener);

        KeyboardUtils.showKeyboardDefault(searchEditText);

        // 0: contact added, 1: contact deleted, 2: contact modified
        AppContext.getInstance().getAccount().getContactStorage().addListener(0, contactAddListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(1, contactDeleteListener);
        AppContext.getInstance().getAccount().getContactStorage().addListener(2, contactModifyListener);

        // Tells the parent fragment that the view is built, so it can act on it before the adapter
        // is filled.
        if (searchCallback != null) {
            searchCallback.onResultViewReady();
        }

        resultAdapter = new ContactListAdapter(getContext());
        // contactItems is still the empty list from onCreate, so the list starts empty until the
        // first query.
        updateAdapterData();
        resultListView.setAdapter(resultAdapter);
        resultAdapter.setContactItemListener(itemClickListener);
    }

    LayoutSearch.CancelSearchListener cancelSearchListener = new LayoutSearch.CancelSearchListener() {
        @Override
        public void onCancelSearch() {
            // The keyboard is hidden before finishing so it does not stay open over the screen
            // underneath.
            KeyboardUtils.hideKeyboardForView(getActivity(), searchLayout);
            FriendSearchResultFragment.this.finish();
        }
    };

    LayoutSearch.SearchTextListener searchTextListener = new LayoutSearch.SearchTextListener() {
        @Override
        public void onSearchTextChanged(String query) {
            // An empty query hides both the list and the empty-state text instead of showing "no
            // results".
            if (StringUtils.isEmpty(query)) {
                resultListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                resultListView.setVisibility(View.VISIBLE);
                List<ContactsInfo> contacts = contactSearcher.search(query);
                // If the searcher returns null, the previous results stay in place and the empty
                // view is left as it was.
                if (contacts != null) {
                    contactItems = new ArrayList<>();
                    for (int i = 0; i < contacts.size(); i++) {
                        PendingState ps = new PendingState();
                        ps.setOwner(contacts.get(i));
                        contactItems.add(ps);
                    }
                    // Positions must be assigned before sorting, because the comparator reads only
                    // the position set by calcSectionLetter.
                    assignSectionLetters(contactItems);
                    sortContacts(contactItems);

                    updateAdapterData();
                    // The empty view appears only when the query is non-empty and produced zero
                    // hits.
                    emptyView.setVisibility(contactItems.size() == 0 ? View.VISIBLE : View.GONE);
                    resultAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Unwraps each PendingState into its ContactsInfo in the current sorted order; a null or empty
     * contactItems gives the adapter an empty list.
     */
    void updateAdapterData() {
        List<ContactsInfo> contactsList = new ArrayList<>();
        if (!StringUtils.isEmptyList(contactItems)) {
            for (PendingState ps : contactItems) {
                contactsList.add(ps.getOwner());
            }
        }

        resultAdapter.setContacts(contactsList);
    }

    ContactListAdapter.ContactItemListener itemClickListener = new ContactListAdapter.ContactItemListener() {
        @Override
        public void onContactClick(int pos, ContactsInfo info) {
            FriendDetailFragment friendDetailFragment = new FriendDetailFragment();
            Bundle bundle = new Bundle();
            // The detail fragment receives only the uid under "friend_info", so it has to look the
            // contact up on its own.
            bundle.putString("friend_info", info.getUid());
            friendDetailFragment.setArguments(bundle);
            startChildFragment(friendDetailFragment);
            KeyboardUtils.hideKeyboardForView(getContext(), searchEditText);
        }

        @Override
        public void onVoipClick(int pos, ContactsInfo info) {
            // Calling yourself or the uid "10000@user" is refused with an alert, and the main tabs
            // are made visible again before returning so that no call event is published.
            if (AppContext.getInstance().getAccount().getUid().equals(info.getUid()) || "10000@user".equals(info.getUid())) {
                AlertDialogParams params = new AlertDialogParams();
                params.setContent("10000@user".equals(info.getUid()) ? getResources().getString(R.string.str_cant_not_voip_faceu) : getResources().getString(R.string.str_cant_not_voip_self));
                params.setPositiveText(getString(R.string.str_ok));
                startFragmentForResult(-1, params);
                postMainTabsVisibility();
                return;
            }

            ArrayList<String> uidList = new ArrayList<>();
            uidList.add(info.getUid());
            // Only the chosen contact's uid goes into the event; mode 1 and callType 0 are passed
            // on as they are to whoever handles VoipStartEvent.
            VoipStartEvent event = new VoipStartEvent();
            event.mode = 1;
            event.names = uidList;
            event.callType = 0;
            EventPool.getInstance().publish(event);
        }
    };


    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data, Bundle result) {
        // Request 999 carries a menu choice under "menufragment:result"; anything other than
        // RESULT_OK is ignored.
        if (requestCode == 999) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    switch (result.getInt("menufragment:result")) {
                        case 1001: {
                            // Choices 1001 and 1002 open the same FriendEditFragment for targetUid
                            // and targetFriend and differ only in edit_type, 1 here and 0 below.
                            FriendEditFragment remarkFragment = new FriendEditFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("edit_type", 1);
                            bundle.putString("edit_uid", targetUid);
                            bundle.putSerializable("target_info", targetFriend);
                            remarkFragment.setArguments(bundle);

                            startChildFragment(remarkFragment);
                            break;
                        }
                        case 1000:
                            // The background overlay is shown while the confirmation dialog is up,
                            // and the dialog is told not to draw its own background; the 102
                            // branch hides it again.
                            backgroundLayout.setVisibility(View.VISIBLE);
                            AlertDialogParams agreeAddDialog = new AlertDialogParams();
                            agreeAddDialog.setPositiveText(getResources().getString(R.string.str_ok));
                            agreeAddDialog.setNegativeButton(getResources().getString(R.string.str_cancel), false, getResources().getColor(R.color.app_text));
                            agreeAddDialog.setContent(getResources().getString(R.string.str_confirm_delete) + " " + targetFriend.getDisplayName() + " ?");
                            agreeAddDialog.getParams().putBoolean("hasBackground", false);
                            startFragmentForResult(102, agreeAddDialog.toProvider());

                            break;
                        case 1002: {
                            FriendEditFragment descFragment = new FriendEditFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("edit_type", 0);
                            bundle.putString("edit_uid", targetUid);
                            bundle.putSerializable("target_info", targetFriend);
                            descFragment.setArguments(bundle);

                            startChildFragment(descFragment);
                            break;
                        }
                    }
                    break;
            }
        } else if (requestCode == 102) {
            // The overlay is hidden for any result of the confirmation dialog, including cancel,
            // so it never stays on screen.
            backgroundLayout.setVisibility(View.GONE);
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Deletion runs through DeleteFriendTask; local storage is changed only in
                    // deleteFriendCallback once the task reports back.
                    DeleteFriendTask task = new DeleteFriendTask(targetFriend.getUid(), deleteFriendCallback);
                    task.start();
                    break;
            }
        }

        super.onFragmentResult(requestCode, resultCode, data, result);
    }


    /**
     * Calls calcSectionLetter on every item in place; an empty list is left as it is.
     */
    public void assignSectionLetters(List<PendingState> contacts) {
        for (int i = 0; i < contacts.size(); i++) {
            calcSectionLetter(contacts.get(i));
        }
    }


    /**
     * Only the position set on con is used by sorting; sectionLetter is worked out but not stored.
     * Positions order groups as '@' for the user's own entry, then 'A' to 'Z', then '[' for
     * everything else.
     */
    void calcSectionLetter(PendingState con) {
        String displayName = con.getOwner().getDisplayName();
        String sectionLetter;

        int position = 0;
        if (displayName.length() > 0) {
            // Names starting with a Chinese character use the first letter of their pinyin; all
            // other names use their first character as written.
            String name = startsWithChinese(displayName) ? toPinyinInitial(displayName) : displayName.substring(0, 1);
            sectionLetter = name;

            char firstLetter = name.charAt(0);
            if (firstLetter >= 'a' && firstLetter <= 'z') {
                // Lower case is shifted to upper case, so "bob" gets 'b' turned into 'B' and
                // position 66, the same group as "Bob".
                firstLetter += 'A' - 'a';
                sectionLetter = String.valueOf(firstLetter);
            }

            // Anything outside A to Z after upper-casing, such as a digit in "3x", goes to '['
            // (91), which sorts after 'Z' (90).
            if (firstLetter > 'Z' || firstLetter < 'A')
                position = '[';
            else
                position = firstLetter;

            // The account's own entry overrides its letter with '@' (64), which is below 'A', so
            // it always sorts first.
            if (con.getOwner().getUid().equals(AppContext.getInstance().getAccount().getUid())) {
                sectionLetter = getResources().getString(R.string.str_me);
                position = '@';
            }
        } else {
            // An empty display name gets the same catch-all position '[' as names starting with a
            // symbol or digit.
            sectionLetter = "[";
            position = '[';
        }

        con.setPosition(position);
    }

    public void sortContacts(List<PendingState> contacts) {
        // Collections.sort is stable, so contacts with equal positions keep the order the searcher
        // returned them in.
        Collections.sort(contacts, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareItems((PendingState) lhs, (PendingState) rhs);
            }

            public int compareItems(PendingState lhs,
                                    PendingState rhs) {

                // Ascending by position; positions are small character codes, so the subtraction
                // cannot overflow.
                return lhs.getPosition() - rhs.getPosition();
            }
        });

    }

    /**
     * Takes the first character of the first pinyin reading of the name's first character; the
     * caller only uses it once startsWithChinese has matched.
     */
    public String toPinyinInitial(String str) {
        String[] pinyin = PinyinConverter.toPinyinArray(str.charAt(0));
        char c = pinyin[0].toCharArray()[0];
        return String.valueOf(c);
    }

    /**
     * Only the first character is tested; null or empty input returns false, so empty names never
     * reach toPinyinInitial.
     */
    public boolean startsWithChinese(String str) {
        boolean ret = false;
        if (!StringUtils.isEmpty(str)) {
            str = str.substring(0, 1);
            String regEx = "[\u4e00-\u9fa5]";//unicode 编码，判断是否为汉字
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(str);
            if (m.find())
                ret = true;
        }
        return ret;
    }


    DeleteFriendTask.DeleteFriendCallback deleteFriendCallback = new DeleteFriendTask.DeleteFriendCallback() {
        @Override
        public void onDeleteResult(boolean success, String uid) {
            if (success) {
                // On success the uid is removed from the contact, session and modified-contact
                // storages; on failure nothing local changes and a tip is shown for 1500 ms.
                AppContext.getInstance().getAccount().getContactStorage().deleteContact(uid);
                AppContext.getInstance().getAccount().getSessionStorage().deleteSession(uid);
                AppContext.getInstance().getAccount().getModContactStorage().deleteModContact(uid);
            } else {
                Logger.i("SearchResultFragment", "delete friend failed, uid:%s", uid);
                showTips(getString(R.string.str_delete_friend_failed), -1, 1500, 0);
            }
        }
    };

    @Override
    public void onEditStart(String query) {

    }

    @Override
    public void onEditComplete(boolean success, String friendUid) {
        // A failed edit leaves the list untouched; a successful one re-runs the current query so
        // the edited name is searched and sorted again.
        if (success) {
            String query = searchEditText.getText().toString();

            List<ContactsInfo> contacts = contactSearcher.search(query);
            contactItems = new ArrayList<>();
            if (contacts != null) {
                for (int i = 0; i < contacts.size(); i++) {
                    PendingState ps = new PendingState();
                    ps.setOwner(contacts.get(i));
                    contactItems.add(ps);
                }
            }

            assignSectionLetters(contactItems);
            sortContacts(contactItems);

            refreshContactsAsync();


        }
    }

    /**
     * Posts to the main looper so that storage listeners, whatever thread they fire on, touch the
     * adapter only on the UI thread. The resultAdapter check skips the work if no view has been
     * built yet, and the searcher's source is then reloaded from storage for later queries.
     */
    public void refreshContactsAsync() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (resultAdapter != null) {
                    updateAdapterData();

                    List<ContactsInfo> contacts = AppContext.getInstance().getAccount().getContactStorage().getAllContacts();
                    contactSearcher.setSource(contacts);
                }
            }

        });
    }

    StringKeyCache.StringEventListener contactModifyListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int eventID, String uid, int affectedRow) {
            // The modified contact must still be found in storage; otherwise the event is only
            // logged and the list is left as it is.
            ContactsInfo contact = AppContext.getInstance().getAccount().getContactStorage().getContact(uid);
            if (contact == null) {
                Logger.e("SearchResultFragment", "database notify this is a contact been modify, but i can't find it");
            } else {
                List<ContactsInfo> contacts = AppContext.getInstance().getAccount().getContactStorage().getAllContacts();
                // The source is reloaded before searching so the current query sees the modified
                // contact's new data.
                contactSearcher.setSource(contacts);

                // Reusing the text in the search box keeps the visible results matched to what the
                // user typed.
                String query = searchEditText.getText().toString();

                List<ContactsInfo> results = contactSearcher.search(query);

                if (results != null) {
                    contactItems = new ArrayList<>();
                    for (int i = 0; i < results.size(); i++) {
                        PendingState ps = new PendingState();
                        ps.setOwner(results.get(i));
                        contactItems.add(ps);
                    }
                    assignSectionLetters(contactItems);
                    sortContacts(contactItems);

                    refreshContactsAsync();
                }
            }
        }
    };

    StringKeyCache.StringEventListener contactDeleteListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int eventID, String uid, int affectedRow) {
            // Removes only the first entry whose uid matches; if the uid is not in the current
            // results, the list is simply re-sorted.
            for (int i = 0; i < contactItems.size(); i++) {
                if (contactItems.get(i).getOwner().getUid().equals(uid)) {
                    contactItems.remove(i);
                    break;
                }
            }

            assignSectionLetters(contactItems);
            sortContacts(contactItems);

            refreshContactsAsync();

        }
    };

    StringKeyCache.StringEventListener contactAddListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int eventID, String uid, int affectedRow) {
            ContactsInfo contact = AppContext.getInstance().getAccount().getContactStorage().getContact(uid);
            if (contact == null) {
                Logger.e("SearchResultFragment", "database notify this is a new contact added, but i can't find it");
            } else {
                // The new contact is appended to the current results without checking it against
                // the query, so it appears even if its name does not match.
                PendingState ps = new PendingState();
                ps.setOwner(contact);
                calcSectionLetter(ps);
                contactItems.add(ps);
                assignSectionLetters(contactItems);
                sortContacts(contactItems);

                refreshContactsAsync();
            }
        }
    };

    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Writes setting 9 and the official account state before leaving for the settings
            // screen, then reports the click and publishes a red-point check event.
            AppContext.getInstance().getAccount().getSettings().setInt(9, 1);
            OfficialAccountHelper.getInstance().setStoredState(0);
            Intent it = new Intent(getActivity(), SettingActivity.class);
            // Started with request code 5; any result comes back through this fragment's
            // onActivityResult.
            startActivityForResult(it, 5);
            StatisticsManager.peekInstance().reportTo("contact_click_setting");
            postSettingsEvent();
        }
    };

    @Override
    public void onDestroyView() {
        // The ids and listener objects must match those registered in onContentCreated, or storage
        // would keep calling listeners that use views which no longer exist.
        AppContext.getInstance().getAccount().getContactStorage().removeListener(0, contactAddListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(1, contactDeleteListener);
        AppContext.getInstance().getAccount().getContactStorage().removeListener(2, contactModifyListener);

        super.onDestroyView();
    }

    void postMainTabsVisibility() {
        ThreeTabVisibleEvent tabVisibleEvent = new ThreeTabVisibleEvent();
        // Asks the main page, through the event pool, to show its tabs again with animation; used
        // after the call-refusal alert.
        tabVisibleEvent.visible = true;
        tabVisibleEvent.animated = true;
        EventPool.getInstance().publish(tabVisibleEvent);
    }

    void postSettingsEvent() {
        RedPointCheckEvent redPointCheckEvent = new RedPointCheckEvent();
        EventPool.getInstance().publish(redPointCheckEvent);
    }

    /**
     * Put into practice by the parent fragment, which onAttach casts to this type, so that it is
     * told once the result view is ready.
     */
    public interface SearchResultCallback {
        void onResultViewReady();
    }
}
