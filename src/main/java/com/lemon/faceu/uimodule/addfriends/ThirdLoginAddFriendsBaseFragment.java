/*
 * Lets a user who has just signed in through a third-party login skip straight to the main screen
 * or first look for friends among the phone's contacts. onContentCreated copies the account data
 * from the hosting activity's intent into the fields. The search button and the
 * "ShowDialogSearchFriendsEvent" both reach onFindFriendsRequested, which may first route the user
 * through a change-phone flow. uploadContacts reads the device contacts and sends them with
 * UploadAddressWithoutLoginScene, and the callback turns the matches into phoneList and opens
 * ThirdLoginAddFriendsFragment with request code 1. A RESULT_OK for that request, or a skip click,
 * saves the account and publishes StartMainActivityEvent.
 */
package com.lemon.faceu.uimodule.addfriends;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lemon.faceu.common.download.UploadAddressWithoutLoginScene;
import com.lemon.faceu.common.events.ChangePhoneEvent;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.ChangePhoneWithoutLoginFragment;
import com.lemon.faceu.uimodule.widget.ConfirmDialog;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThirdLoginAddFriendsBaseFragment extends FullScreenFragment {

    static final String TAG = "ThirdLoginAddFriendsBaseFragment";

    /**
     * Account data filled by readIntentExtras. saveAccountAndLogin persists it, and the upload
     * callback forwards most of it as arguments to the list fragment.
     */
    String userNickname;
    String userFigure;
    String mUid;
    String token;
    String phone;
    String userFaceuId;
    String xxteaKey;
    String allowUpdateFaceId;

    boolean blockFriends;
    int sex;
    String introPicUrl;
    String introVideoUrl;
    int introStatus = 0;
    int likeCount = 0;

    /**
     * Columns requested from the phone data table; getContactsPhones looks up the name and number
     * columns by column name rather than by position.
     */
    final static String[] contactProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };

    Button searchButton;
    ProgressBar progressBar;
    Button skipButton;

    /**
     * Maps a normalized phone number to its contact display name, filled by getContactsPhones. If
     * two contacts share a number, the name read last wins. Entries from earlier reads are not
     * removed.
     */
    Map<String, String> phone2name = new HashMap<>();

    /**
     * Wrapped results of the latest successful upload. It is cleared and rebuilt in the callback,
     * then passed whole as a serializable argument.
     */
    ArrayList<AddFriendsAdapter.ChildItem> phoneList = new ArrayList<>();
    /**
     * True only when the last contacts read produced at least one number; forwarded as
     * "permission_allow".
     */
    boolean permissionAllow = false;

    /**
     * Reports two click events, then follows the same path as the find-friends event listener.
     */
    View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            StatisticsManager.peekInstance()
                    .reportTo("login_click_view_address_list", ReportType.FACEU, ReportType.TOUTIAO);
            StatisticsManager.peekInstance()
                    .reportTo("third_login_start_find_friend");
            onFindFriendsRequested();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * Skips the contact search entirely and saves the account at once.
     */
    View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);
            StatisticsManager.peekInstance()
                    .reportTo("login_click_skip", ReportType.FACEU, ReportType.TOUTIAO);
            StatisticsManager.peekInstance()
                    .reportTo("third_login_skip_find_friend");

            saveAccountAndLogin();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    /**
     * hideProgress runs first in both branches, so the search button comes back whether the upload
     * worked or failed.
     */
    UploadAddressWithoutLoginScene.UploadAddressWithoutLoginCallback uploadAddressCallback = new UploadAddressWithoutLoginScene.UploadAddressWithoutLoginCallback() {

        @Override
        public void onResult(boolean success, List<ContactInfo> uploadressData) {
            hideProgress();
            // A false flag and a null list both count as failure. Either one shows a
            // network-failure alert with request code 0, which onFragmentResult passes only to
            // super.
            if(success && uploadressData!=null) {
                // The returned contacts are ordered by getGender before being wrapped, so the list
                // screen shows them in that order.
                ThirdLoginAddFriendsBaseFragment.this.sortContacts(uploadressData);
                for(int i = 0; i < uploadressData.size(); ++i){
                    String phone = uploadressData.get(i).getPhone();
                    // The remark is set only when the returned phone string exactly equals a key
                    // built by getContactsPhones, so both must use the same normalized form.
                    if (!StringUtils.isEmpty(phone)){
                        String name = phone2name.get(phone);
                        if(!StringUtils.isEmpty(name)) {
                            uploadressData.get(i).setRemark(name);
                            Logger.d(TAG, "name:%s, isFriend:%d", name, uploadressData.get(i).getGender());
                        }
                    }

                }

                Logger.i(TAG, "UploadAddress, succ, size:%d", uploadressData.size());
                // Cleared first so that a repeated upload replaces the previous matches instead of
                // appending to them.
                phoneList.clear();
                for(int i = 0; i < uploadressData.size(); ++i){
                    AddFriendsAdapter.ChildItem childItem = new AddFriendsAdapter.ChildItem();
                    // Every item starts at status 0. The list fragment later sets 1 while a
                    // request is pending and 2 when it fails.
                    childItem.status = 0;
                    childItem.member = uploadressData.get(i);
                    phoneList.add(childItem);
                }

                // Posted to the main looper so the fragment transaction runs on the UI thread,
                // whatever thread delivered the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle addFriendsArgs = new Bundle();
                        addFriendsArgs.putString("uid", mUid);
                        addFriendsArgs.putString("token", token);
                        addFriendsArgs.putString("faceuId", userFaceuId);
                        addFriendsArgs.putString("nickname", userNickname);
                        addFriendsArgs.putString("phone", phone);
                        addFriendsArgs.putSerializable("phone_list", phoneList);
                        addFriendsArgs.putBoolean("permission_allow", permissionAllow);
                        addFriendsArgs.putString("xxteakey", ThirdLoginAddFriendsBaseFragment.this.xxteaKey);
                        addFriendsArgs.putInt("sex", ThirdLoginAddFriendsBaseFragment.this.sex);
                        addFriendsArgs.putString("introPicUrl", StringUtils.nullToEmpty(introPicUrl));
                        addFriendsArgs.putString("introVideoUrl", StringUtils.nullToEmpty(introVideoUrl));
                        addFriendsArgs.putBoolean("blockFriends", blockFriends);
                        addFriendsArgs.putInt("introStatus", introStatus);
                        addFriendsArgs.putInt("likeCount", likeCount);
                        // Request code 1 is the only one onFragmentResult answers, by saving the
                        // account and logging in.
                        ThirdLoginAddFriendsBaseFragment.this.startFragmentForResult(1, ThirdLoginAddFriendsFragment.class, addFriendsArgs);
                    }
                });
            } else {
                Logger.e(TAG, "UploadAddress, failed");
                AlertDialogParams alertParams = new AlertDialogParams();
                alertParams.setContent(AppContext.getInstance().getContext().getString(R2.StringResources.str_network_failed));
                alertParams.setPositiveText(getString(R2.StringResources.str_ok));
                startFragmentForResult(0, alertParams.toProvider());
            }
        }

        // Shows the unsafe-network notice, using request code 0 like the failure alert.
        @Override
        public void onServerCertInvalid() {
            AlertDialogParams warningParams = new AlertDialogParams();
            warningParams.setContent(getString(R2.StringResources.str_network_is_unsafe));
            warningParams.setPositiveText(getString(R2.StringResources.str_ok));
            startFragmentForResult(0, warningParams);
        }
    };

    /**
     * Fires when the change-phone flow publishes a new number. A non-null phone is stored and the
     * upload is re-run on the main thread, so the upload carries the confirmed number.
     */
    EventListener changePhoneListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            ChangePhoneEvent changePhoneEvent = (ChangePhoneEvent)event;
            if(changePhoneEvent.phone != null){
                phone = changePhoneEvent.phone;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        uploadContacts();
                    }
                });
            }
            return false;
        }
    };

    /**
     * Lets other code start the same find-friends flow as the search button, posted to the main
     * thread.
     */
    EventListener showFindFriendsDialogListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFindFriendsRequested();
                }
            });
            return false;
        }
    };

    public ThirdLoginAddFriendsBaseFragment() {

    }

    @Override
    protected int getContentLayoutId() {
        return R2.LayoutResources.activity_reg_addfriends;
    }

    /**
     * The extras come from the hosting activity's intent, not from fragment arguments, so the
     * activity must carry the login data.
     */
    @Override
    protected void onContentCreated(View root, Bundle savedInst) {

        searchButton = (Button) root.findViewById(R2.IdResources.btn_findfriends_search);
        progressBar = (ProgressBar) root.findViewById(R2.IdResources.pb_findfriends_progressing);
        skipButton = (Button) root.findViewById(R2.IdResources.btn_findfriends_skip);

        searchButton.setOnClickListener(searchClickListener);
        skipButton.setOnClickListener(skipClickListener);
        readIntentExtras(getActivity().getIntent());
    }

    /**
     * showProgress and hideProgress swap the progress bar and the search button, hiding the button
     * while an upload is outstanding.
     */
    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
    }

    /**
     * When no phone is known, a dialog asks the user about it. Cancel uploads the contacts anyway,
     * without a phone. Confirm opens ChangePhoneWithoutLoginFragment, and the upload then waits
     * for its ChangePhoneEvent.
     */
    void onFindFriendsRequested() {
        if (StringUtils.isEmpty(phone)) {
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StatisticsManager.peekInstance()
                            .reportTo("login_click_cancle_phone_number_dialog", ReportType.FACEU, ReportType.TOUTIAO);
                    StatisticsManager.peekInstance()
                            .reportTo("third_login_setphone_dialog_cancel");
                    uploadContacts();
                    dialogInterface.dismiss();
                }
            });
            dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StatisticsManager.peekInstance()
                            .reportTo("login_click_confirming_phone_number", ReportType.FACEU, ReportType.TOUTIAO);
                    StatisticsManager.peekInstance()
                            .reportTo("third_login_setphone_dialog_ok");
                    Bundle arg = new Bundle();
                    // FlowManagerFragment reads the class to host from "class" and that class's
                    // arguments from "extra_data".
                    arg.putSerializable("class", ChangePhoneWithoutLoginFragment.class);
                    Bundle extraData = new Bundle();
                    extraData.putString("uid", mUid);
                    extraData.putString("token", token);
                    arg.putBundle("extra_data", extraData);
                    Fragment changePhoneFragment = new FlowManagerFragment();
                    changePhoneFragment.setArguments(arg);
                    showFragment(changePhoneFragment);
                    dialogInterface.dismiss();
                }
            });
            dialog.setContent("确认你的手机号，让你的通讯录好友跟你一起玩Faceu");
            dialog.show();
        } else {
            uploadContacts();
        }
    }

    /**
     * Contacts are read synchronously on the calling thread before the upload starts. An empty
     * list is still uploaded; for example, zero numbers of at least 11 characters leaves
     * permissionAllow false, but the scene still runs.
     */
    void uploadContacts() {
        List<String> contacts = getContactsPhones();
        if (contacts == null) {
            Logger.e(TAG, "getContactsData, null");
            return;
        }

        Logger.i(TAG, "getContactsData, size:%d", contacts.size());
        permissionAllow = contacts.size() == 0 ? false : true;

        UploadAddressWithoutLoginScene upload = new UploadAddressWithoutLoginScene(mUid, token, contacts, uploadAddressCallback);
        upload.start();
        showProgress();
    }

    /**
     * When this fragment is nested, the new fragment opens as a child of the parent fragment;
     * otherwise the activity shows it.
     */
    void showFragment(Fragment fragment) {
        Fragment parent = getParentFragment();

        if(null == parent){
            ((FuActivity)getActivity()).showFragment(fragment);
        }else{
            ((FuFragment)parent).startChildFragment(fragment);
        }
    }

    /**
     * isNeedRefresh is true only when allowUpdateFaceId is exactly "0"; null or any other value
     * gives false. The account name is taken from the current AppContext. The main activity event
     * is published only while the fragment is still attached.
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
     * Missing string extras become null, while sex, introStatus and likeCount default to 0 and
     * blockFriends to false. The log masks the token.
     */
    void readIntentExtras(Intent intent){
        mUid = intent.getStringExtra("uid");
        userFaceuId = intent.getStringExtra("faceuId");
        token = intent.getStringExtra("token");
        phone = intent.getStringExtra("phone");
        userNickname = intent.getStringExtra("nickname");
        xxteaKey = intent.getStringExtra("xxteakey");
        allowUpdateFaceId = intent.getStringExtra("allow_update_faceid");
        introPicUrl = intent.getStringExtra("introPicUrl");
        introVideoUrl = intent.getStringExtra("introVideoUrl");
        sex = intent.getIntExtra("sex", 0);
        blockFriends = intent.getBooleanExtra("blockFriends", false);
        introStatus = intent.getIntExtra("introStatus", 0);
        likeCount = intent.getIntExtra("likeCount", 0);
        userFigure = intent.getStringExtra("figure");

        Logger.d(TAG, "init, uid:%s, faceid:%s, phone:%s, sex:%s, nickname:%s, figure:%s, token:%s", mUid, userFaceuId, phone, sex, userNickname, userFigure, token == null ? null : "***");
    }

    /**
     * Queries the phone rows sorted by "sort_key". A number is kept only if its raw string has at
     * least 11 characters, counted before normalization, so separators count too: "123 456 7890"
     * passes, but a 10-digit "1234567890" does not. On any exception the numbers gathered so far
     * are returned, so the result is a list and never null.
     */
    public List<String> getContactsPhones() {

        List<String> phones = new ArrayList<>();

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, null, null, "sort_key");
            int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            while (cursor.moveToNext()) {
                String number = cursor.getString(numberIndex);
                if (number.length() >= 11) {
                    String formatNumber = CommonUtils.normalizePhoneNumber(number);
                    String name = cursor.getString(nameIndex);
                    phones.add(formatNumber);
                    phone2name.put(formatNumber, name);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return phones;
    }

    /**
     * Sorts in place by ascending getGender. Collections.sort is stable, so for example values 2,
     * 0, 1 become 0, 1, 2, and equal values keep their server order.
     */
    void sortContacts(List<ContactInfo> contactInfoList){

        Collections.sort(contactInfoList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareGender((ContactInfo)lhs, (ContactInfo)rhs);
            }

            public int compareGender(ContactInfo lhs, ContactInfo rhs){
                return lhs.getGender() - rhs.getGender();
            }
        });
    }

    /**
     * Only request 1 with RESULT_OK logs in. All results still reach super.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle extraInfo, Bundle data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                saveAccountAndLogin();
            }
        }

        super.onFragmentResult(requestCode, resultCode, extraInfo, data);
    }

    /**
     * The listeners are registered here and removed in onPause, so events are handled only while
     * the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventPool.getInstance().addListener("ChangePhoneEvent", changePhoneListener);
        EventPool.getInstance().addListener("ShowDialogSearchFriendsEvent", showFindFriendsDialogListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventPool.getInstance().removeListener("ChangePhoneEvent", changePhoneListener);
        EventPool.getInstance().removeListener("ShowDialogSearchFriendsEvent", showFindFriendsDialogListener);
    }
}
