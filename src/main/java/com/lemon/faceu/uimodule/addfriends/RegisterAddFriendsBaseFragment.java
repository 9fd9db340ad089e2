/*
 * Runs the contact-matching step of sign-up before the account is stored. The search button reads
 * the device's phone contacts into a list of numbers and a number-to-name map. It uploads those
 * numbers with the uid and token taken from the launching intent and shows a spinner until the
 * upload callback fires. A successful reply is sorted, labeled with local names, wrapped as list
 * items and passed with every account field to RegisterAddFriendsFragment under request code 1.
 * Either that fragment returning RESULT_OK or the skip button ends in completeLogin, which saves
 * the account and asks for the main screen.
 */
package com.lemon.faceu.uimodule.addfriends;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lemon.faceu.common.download.UploadAddressWithoutLoginScene;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterAddFriendsBaseFragment  extends FullScreenFragment {

    static final String TAG = "RegisterAddFriendsBaseFragment";

    /**
     * Account fields copied from the launching intent by loadIntentExtras; they go unchanged into
     * both the list fragment's arguments and saveAccountInfo.
     */
    String mUid;
    String faceuId;
    String token;
    String phone;
    String nickname;
    String introPicUrl;
    String introVideoUrl;
    int sex;
    String xxteaKey;
    boolean blockFriends = false;
    int introStatus = 0; //个人简介的状态
    int likeCount = 0;

    Button searchButton;
    Button skipButton;
    ProgressBar progressBar;
    /**
     * Filled by readPhoneContacts and keyed by the normalized number, so reply phones must use the
     * same normalized form to match. A number shared by two contacts keeps the name read last in
     * sort_key order. Nothing clears the map, so entries from earlier searches remain.
     */
    Map<String, String> phoneNameMap = new HashMap<>();
    /**
     * Cleared and rebuilt on each successful upload, then passed as the "phone_list" argument.
     */
    ArrayList<AddFriendsAdapter.ChildItem> contactItems = new ArrayList<>();
    /**
     * True when at least one contact number passed the length filter; forwarded as
     * "permission_allow".
     */
    boolean permissionAllowed = false;

    @Override
    protected int getContentLayoutId() {
        return R2.LayoutResources.activity_reg_addfriends;
    }

    @Override
    protected void onContentCreated(View rootView, Bundle savedInstanceState) {
        searchButton = (Button) rootView.findViewById(R2.IdResources.btn_findfriends_search);
        progressBar = (ProgressBar) rootView.findViewById(R2.IdResources.pb_findfriends_progressing);
        skipButton = (Button) rootView.findViewById(R2.IdResources.btn_findfriends_skip);

        searchButton.setOnClickListener(searchClickListener);
        skipButton.setOnClickListener(skipClickListener);

        // Extras load here, before either button can be clicked, so the account fields are set by
        // the time a listener reads them.
        loadIntentExtras(getActivity().getIntent());

        StatisticsManager.peekInstance().reportTo("show_access_permission_address_list_page",
                ReportType.FACEU, ReportType.TOUTIAO);
    }

    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("login_click_view_address_list",
                    ReportType.FACEU, ReportType.TOUTIAO);
            StatisticsManager.peekInstance().reportTo("start_find_friend");

            // readPhoneContacts catches its own exceptions, so a failed query yields an empty or
            // partial list rather than throwing here.
            List<String> contacts = readPhoneContacts();
            if (contacts == null) {
                Logger.e(TAG, "getContactsData, null");
            } else {
                Logger.i(TAG, "getContactsData, size:%d", contacts.size());
                // Example: a phone book whose numbers are all shorter than 11 characters gives
                // size 0, so the list fragment is told adding by phone is not allowed, yet the
                // upload of the empty list still runs.
                permissionAllowed = contacts.size() != 0;

                UploadAddressWithoutLoginScene upLoadAddress = new UploadAddressWithoutLoginScene(
                        mUid, token, contacts, uploadCallback);
                upLoadAddress.start();
                // Hides the search button while the upload is in flight so it can't be pressed
                // again; hideLoading in the callback brings it back.
                showLoading();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            StatisticsManager.peekInstance().reportTo("login_click_skip", ReportType.FACEU, ReportType.TOUTIAO);
            StatisticsManager.peekInstance().reportTo("skip_find_friend");
            // Skipping saves the account at once, without any upload or list screen.
            completeLogin();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
    }

    void hideLoading() {
        progressBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
    }

    UploadAddressWithoutLoginScene.UploadAddressWithoutLoginCallback uploadCallback =
            new UploadAddressWithoutLoginScene.UploadAddressWithoutLoginCallback() {
        @Override
        public void onResult(boolean isSuccess, List<ContactInfo> other) {
            // Called first on both outcomes so the search button returns even when an error dialog
            // follows.
            hideLoading();

            if (isSuccess && other != null) {
                // Sorting happens before items are built, so this order becomes the display order
                // in the list fragment.
                sortContacts(other);
                for (int i = 0; i < other.size(); i++) {
                    String phoneNum = other.get(i).getPhone();
                    if (!StringUtils.isEmpty(phoneNum)) {
                        String name = phoneNameMap.get(phoneNum);
                        // Contacts whose number has no local name keep whatever remark the reply
                        // carried.
                        if (!StringUtils.isEmpty(name)) {
                            other.get(i).setRemark(name);
                            Logger.d(TAG, "name:%s, isFriend:%d", name, other.get(i).getGender());
                        }
                    }
                }
                Logger.i(TAG, "UploadAddress, succ, size:%d", other.size());
                contactItems.clear();
                for (int i = 0; i < other.size(); ++i) {
                    AddFriendsAdapter.ChildItem item = new AddFriendsAdapter.ChildItem();
                    // Each item starts at status 0; RegisterAddFriendsFragment moves it to 1 while
                    // an apply request is pending, then back to 0 or to 2.
                    item.status = 0;
                    item.member = other.get(i);
                    contactItems.add(item);
                }
                // Posting to the main looper makes the fragment transaction run on the UI thread,
                // whichever thread delivers this callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("uid", mUid);
                        bundle.putString("token", token);
                        bundle.putString("faceuId", faceuId);
                        bundle.putString("nickname", nickname);
                        bundle.putString("phone", phone);
                        bundle.putInt("sex", sex);
                        bundle.putSerializable("phone_list", contactItems);
                        bundle.putBoolean("permission_allow", permissionAllowed);
                        bundle.putString("xxteakey", xxteaKey);
                        bundle.putString("introPicUrl", StringUtils.nullToEmpty(introPicUrl));
                        bundle.putString("introVideoUrl", StringUtils.nullToEmpty(introVideoUrl));
                        bundle.putBoolean("blockFriends", blockFriends);
                        bundle.putInt("introStatus", introStatus);
                        bundle.putInt("likeCount", likeCount);
                        // Request code 1 is the one onFragmentResult checks; the keys above must
                        // match those RegisterAddFriendsFragment reads back.
                        startFragmentForResult(1, RegisterAddFriendsFragment.class, bundle);

                    }
                });

            } else {
                Logger.e(TAG, "UploadAddress, failed");
                AlertDialogParams params = new AlertDialogParams();
                params.setContent(AppContext.getInstance().getContext().getString(R2.StringResources.str_network_failed));
                params.setPositiveText(getString(R2.StringResources.str_ok));
                // Request code 0 is ignored by onFragmentResult, so closing this dialog leaves the
                // user on this page to search again.
                startFragmentForResult(0, params.toProvider());
            }
        }

        @Override
        public void onServerCertInvalid() {
            AlertDialogParams params = new AlertDialogParams();
            params.setContent(getString(R2.StringResources.str_network_is_unsafe));
            params.setPositiveText(getString(R2.StringResources.str_ok));
            startFragmentForResult(0, params);
        }
    };

    /**
     * Saves the account and opens the main screen. RegisterAddFriendsFragment holds an identical
     * copy, so any change to the saved fields or settings must be made in both.
     */
    void completeLogin() {

        // The settings writes below all go through getAccount(), so they come after setAccount and
        // saveAccountInfo.
        AppContext.getInstance().setAccount(faceuId);
        AppContext.getInstance().saveAccountInfo(mUid, AppContext.getInstance().getAccountName(), faceuId, phone, sex, token, nickname,"", xxteaKey, introPicUrl, introVideoUrl, blockFriends, introStatus, likeCount);
        AppContext.getInstance().setLoginFlags(false, false);
        // Fixed values go into numbered settings slots; flush() is called once after the last
        // write.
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

        // The event is skipped when the fragment is detached, since it needs the activity as its
        // context.
        if (getActivity() != null) {
            StartMainActivityEvent event = new StartMainActivityEvent();
            event.context = getActivity();
            event.tabName = "login_page";
            EventPool.getInstance().publish(event);
        }
    }

    /**
     * Missing extras leave the strings null and the numbers 0 or false; introPicUrl and
     * introVideoUrl become empty strings only when put into the bundle.
     */
    void loadIntentExtras(Intent intent) {
        mUid = intent.getStringExtra("uid");
        faceuId = intent.getStringExtra("faceuId");
        token = intent.getStringExtra("token");
        phone = intent.getStringExtra("phone");
        nickname = intent.getStringExtra("nickname");
        xxteaKey = intent.getStringExtra("xxteakey");
        introPicUrl = intent.getStringExtra("introPicUrl");
        introVideoUrl = intent.getStringExtra("introVideoUrl");
        sex = intent.getIntExtra("sex", 0);
        blockFriends = intent.getBooleanExtra("blockFriends", false);
        introStatus = intent.getIntExtra("introStatus", 0);
        likeCount = intent.getIntExtra("likeCount", 0);



        Logger.d(TAG, "init, uid:%s, faceid:%s, phone:%s, sex:%s, nickname:%s"
                , mUid,faceuId, phone, sex, nickname);
    }

    // 获取手机通讯录列表, 只保留长度不少于11位的号码
    static final String[] contactProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    /**
     * Queries phone rows ordered by sort_key and keeps only numbers of at least 11 characters.
     * Each kept number is normalized and recorded together with its display name. Any exception,
     * including one from a null cursor, ends the loop and returns the numbers gathered so far; the
     * cursor is closed in finally. A number listed twice is added twice to the returned list.
     */
    public List<String> readPhoneContacts() {
        Cursor cursor = null;
        List<String> items = new ArrayList<>();
        ContentResolver cr = getActivity().getContentResolver();
        try {
            cursor = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection,
                    null, null, "sort_key");
            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int addrIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            while (cursor.moveToNext()) {
                String pnum = cursor.getString(addrIndex);
                // The length test runs on the raw string, so spaces and dashes count: a 10-digit
                // number written with one space has 11 characters and passes.
                if (pnum.length() >= 11) {
                    pnum = CommonUtils.normalizePhoneNumber(pnum);
                    String name = cursor.getString(nameIndex);
                    items.add(pnum);
                    phoneNameMap.put(pnum, name);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "get user phone list error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Orders ascending by getGender(); for example, values 2, 0, 1 come out as 0, 1, 2.
     * Collections.sort is stable, so contacts with equal values keep their relative order from the
     * reply.
     */
    void sortContacts(List<ContactInfo> contactInfos) {
        Collections.sort(contactInfos, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo lhs, ContactInfo rhs) {
                return lhs.getGender() - rhs.getGender();
            }
        });
    }

    /**
     * Only request code 1 is acted on; super runs for every result, including the error dialogs'
     * code 0.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data, Bundle fragmentActivityResult) {
        if (requestCode == 1) {
            // Any other result from the list fragment leaves login incomplete here.
            if (resultCode == Activity.RESULT_OK) {
                completeLogin();
            }
        }
        super.onFragmentResult(requestCode, resultCode, data, fragmentActivityResult);
    }

}
