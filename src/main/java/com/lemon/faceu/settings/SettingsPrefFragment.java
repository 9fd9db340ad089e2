/*
 * Builds the account settings screen from a preference XML and keeps each row in step with the
 * current account, the per-account integer settings, a shared-preferences file and app-wide
 * events. onStart looks up every row it uses and attaches its click handler, onResume fills the
 * rows and registers event listeners, and onPause removes those listeners, so onResume depends on
 * the fields onStart has just assigned. Clicks start an activity, push a fragment through
 * pushFragment, or ask the parent fragment to show a dialog. A version check goes through
 * HttpSceneGlobalConfig, whose result opens an upgrade screen that later triggers a delayed APK
 * install. Cache clearing runs on a background task that posts back to the main thread.
 */
package com.lemon.faceu.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lemon.faceu.activity.ConfigGalleryPathActivity;
import com.lemon.faceu.activity.FaceuAboutActivity;
import com.lemon.faceu.activity.WaterMarkActivity;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.sdk.image.DiskCache;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.storage.StringKeyCache;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.config.HttpSceneGlobalConfig;
import com.lemon.faceu.data.VersionInfo;
import com.lemon.faceu.data.VersionUpdateManager;
import com.lemon.faceu.fragment.EditFaceIdFragment;
import com.lemon.faceu.fragment.EditNameRemoteFragment;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceu.logupload.LogSharerFragment;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.preference.ProgressPreference;
import com.lemon.faceu.uimodule.preference.SwitchPreference;
import com.lemon.faceu.uimodule.preference.TextPreference;
import com.lemon.faceu.uimodule.preference.TipPreference;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.widget.ChangePhoneFragment;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.lemon.faceu.upgrade.UpgradeRemindFragment;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsPrefFragment extends PreferenceFragment {
    /**
     * Row fields stay null until onStart assigns them by key; the listeners and onResume
     * dereference them without checks (only sexPref and avatarPref are null-checked), so they must
     * not run before onStart.
     */
    ProgressPreference updatePref;
    TipPreference sexPref;
    TipPreference nicknamePref;
    TipPreference phonePref;
    TipPreference watermarkPref;
    AvatarSettingPreference avatarPref;
    TextPreference cachePref;
    TextPreference galleryPathPref;
    SwitchPreference autoSavePref;
    SwitchPreference noScreenShotPref;
    private TipPreference feedbackPref;
    /**
     * Set by the first feedback click and never reset, so for the rest of this instance's life
     * updateFeedbackVisibility leaves the tip alone even if setting 168 still reads 1.
     */
    private boolean feedbackClicked = false;

    /**
     * The parent fragment cast in onAttach and cleared in onDetach; the logout row calls it.
     */
    SettingPrefCallback callback;
    /**
     * Created fresh on each update-row click; onDestroyView detaches its listener.
     */
    private HttpSceneGlobalConfig globalConfig;

    /**
     * Kept between version checks so a later successful check reuses the same upgrade screen; set
     * back to null once an install is ready.
     */
    private UpgradeRemindFragment upgradeFragment;


    /**
     * The parent fragment must implement this, or onAttach throws a ClassCastException.
     */
    public interface SettingPrefCallback {
        void logout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(getParentFragment() instanceof FuFragment)) {
            throw new RuntimeException("parent must extends FuFragment!");
        }

        try {
            // Several handlers cast getParentFragment() to FuFragment without checking; the test
            // above is what keeps those casts from failing.
            callback = (SettingPrefCallback)getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement ISettingPrefCallback");
        }
    }

    @Override
    public void onDetach() {
        // Dropped before super.onDetach so a click that arrives after detach finds no stale parent
        // reference.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the whole preference tree; every findPreference lookup in onStart and the
        // listeners relies on keys defined in this resource.
        addPreferencesFromResource(R.xml.settings_preference);
        // The "data" file is opened in multi-process mode and is read here only for the integer
        // flags "allow_update_faceid" and "is_third_login", both treated as off when absent.
        sharedPrefs = AppContext.getInstance().getContext().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the list view, which exists only after onCreateView, so it is set here rather than
        // in onCreate.
        getListView().setSelector(R.drawable.settings_pref_item_color_selector);
    }

    /**
     * Assigned in onCreate and read by onStart and the face-id handlers, all of which run later.
     */
    SharedPreferences sharedPrefs;

    @Override
    public void onResume() {
        // Each listener registered here is removed with the same key or event name in onPause, so
        // events reach the fragment only while it is resumed.
        super.onResume();
        // Listens on the contact storage under key 2 so nickname and sex refresh when the user's
        // contact record changes.
        AppContext.getInstance().getAccount().getContactStorage().addListener(2, userInfoListener);

        EventPool.getInstance().addListener("CustomerMsgEvent", customerMsgListener);

        String nickname = AppContext.getInstance().getAccount().getNickname();
        nicknamePref.setSummary(nickname);
        // The red tip on the nickname row shows only while the account has no nickname.
        nicknamePref.setTipVisible(StringUtils.isEmpty(nickname));

        int sex = AppContext.getInstance().getAccount().getSex();
        // Guarded because this refresh is shared with refreshSexSummary, which can be called from
        // outside before onStart.
        if (sexPref != null) {
            sexPref.setSummary(sexText(sex));
        }
        EventPool.getInstance().addListener("ChangeSexEvent", sexChangeListener);
        EventPool.getInstance().addListener("ChangePhoneEvent", phoneChangeListener);
        EventPool.getInstance().addListener("ChangeFaceidEvent", faceIdChangeListener);
        String phone = AppContext.getInstance().getAccount().getPhone();
        // With no phone the row reads "phone number" and shows a tip until the change-phone entry
        // has been opened once; with a phone it reads "rebind phone number" and the tip is left as
        // it was.
        if(StringUtils.isEmpty(phone)){
            phonePref.setTitle("手机号");
            // user pref 37 is set once the change-phone entry has been opened
            int hasChangedPhone = AppContext.getInstance().getAccount().getSettings().getInt(37, 0);
            if(hasChangedPhone == 0){
                phonePref.setTipVisible(true);
            }
        }else {
            phonePref.setTitle("改绑手机号");
        }
        // The masked number goes in the summary; an empty phone stays an empty summary, since
        // maskPhone leaves strings shorter than 8 characters untouched.
        phonePref.setSummary(maskPhone(phone));
        ListView listView = getListView();
        if (null != listView) {
            // Removes the default list dividers each time the screen resumes.
            listView.setDivider(null);
        }

        VersionInfo versionInfo = VersionUpdateManager.loadVersionInfo();
        // A stored version status of 1 or 2 lights the update tip; any other status clears it.
        if (versionInfo.getStatus() == 1 || versionInfo.getStatus() == 2) {
            updatePref.setTipVisible(true);
        } else {
            updatePref.setTipVisible(false);
        }

        // Setting 101 reads 1 when unset, so the watermark tip shows until the watermark row is
        // clicked, which writes 0.
        int needShowWatermark = AppContext.getInstance().getAccount().getSettings().getInt(101, 1);
        watermarkPref.setTipVisible(needShowWatermark == 1);
        // Applies the pending-feedback tip from setting 168 unless feedback was already opened
        // from this instance.
        updateFeedbackVisibility();

    }

    /**
     * Replaces characters 3 to 6 with four asterisks when the number has at least 8 characters,
     * e.g. "13812345678" becomes "138****5678"; shorter input comes back unchanged. The
     * StringBuffer constructor throws on a null phone, so callers must pass a non-null string.
     */
    String maskPhone(String phone) {
        StringBuffer maskPhone = new StringBuffer(phone);
        if (phone.length() >= 8) {
            maskPhone.replace(3,7,"****");
        }
        return maskPhone.toString();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the contact listener and all four event-pool listeners come off here.
        AppContext.getInstance().getAccount().getContactStorage().removeListener(2, userInfoListener);

        EventPool.getInstance().removeListener("CustomerMsgEvent", customerMsgListener);
        EventPool.getInstance().removeListener("ChangeSexEvent", sexChangeListener);
        EventPool.getInstance().removeListener("ChangePhoneEvent", phoneChangeListener);
        EventPool.getInstance().removeListener("ChangeFaceidEvent", faceIdChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return super.onCreateView(inflater, root, savedInstanceState);

    }

    @Override
    public void onStart() {
        // Runs every time the fragment becomes visible, so lookups and click listeners are set
        // again each time; onStop clears two of them, and this is where they come back.
        super.onStart();

        final TextPreference faceuPref = (TextPreference)findPreference(getString(R.string.key_settings_faceu_info));
        faceuPref.setSummary(AppContext.getInstance().getAccount().getFaceuid());
        faceuPref.setOnPreferenceClickListener(faceIdClickListener);
        // When "allow_update_faceid" is 0 (or unset) the arrow is hidden and faceIdClickListener
        // swallows the click, so the row is read-only.
        if(sharedPrefs.getInt("allow_update_faceid", 0) == 0){
            faceuPref.hideArrow();
        }else {
            faceuPref.showArrow();
        }

        feedbackPref = (TipPreference) findPreference(getString(R.string.key_settings_feedback));
        feedbackPref.setOnPreferenceClickListener(feedbackClickListener);

        Preference sendLogsPref = findPreference(getString(R.string.key_settings_send_logs));
        sendLogsPref.setOnPreferenceClickListener(sendLogsClickListener);

        updatePref = (ProgressPreference)findPreference(getString(R.string.key_settings_check_update));
        updatePref.setOnPreferenceClickListener(checkUpdateClickListener);

        Preference aboutPref = findPreference(getString(R.string.key_settings_faceu_about));
        aboutPref.setOnPreferenceClickListener(aboutClickListener);

        Preference editPwdPref = findPreference(getString(R.string.key_settings_edit_pwd));
        // After the first removal below, the row is gone from the screen and later lookups return
        // null; the null check keeps repeat onStart calls from failing.
        if (null != editPwdPref) {
            editPwdPref.setOnPreferenceClickListener(editPwdClickListener);
            int isThirdLogin = sharedPrefs.getInt("is_third_login", 0);
            if(isThirdLogin == 1){
                getPreferenceScreen().removePreference(editPwdPref);
            }
        }

        phonePref = (TipPreference)findPreference(getString(R.string.key_settings_change_phone));
        phonePref.setOnPreferenceClickListener(changePhoneClickListener);


        Preference logoutPref = findPreference(getString(R.string.key_settings_logout));
        logoutPref.setOnPreferenceClickListener(logoutClickListener);

        nicknamePref = (TipPreference)findPreference(getString(R.string.key_settings_nickname));
        nicknamePref.setOnPreferenceClickListener(nicknameClickListener);

        sexPref = (TipPreference)findPreference(getString(R.string.key_settings_sex));
        sexPref.setOnPreferenceClickListener(sexClickListener);

        cachePref = (TextPreference)findPreference(getString(R.string.key_settings_clear_cache));
        cachePref.hideArrow();
        cachePref.setOnPreferenceClickListener(clearCacheClickListener);
        // Shows the combined disk-cache size with one decimal, e.g. "1.5M"; recomputed on every
        // onStart, which is also when the summary comes back after clearCache empties it.
        cachePref.setSummary(getCacheSizeMb() + "M");

        galleryPathPref = (TextPreference)findPreference(getString(R.string.key_settings_config_gallery_path));
        galleryPathPref.setOnPreferenceClickListener(configGalleryPathClickListener);

        galleryPref = (TextPreference)findPreference(getString(R.string.key_settings_gallery));
        galleryPref.setOnPreferenceClickListener(galleryClickListener);

        autoSavePref = (SwitchPreference)findPreference(getString(R.string.key_settings_automatic_save));
        initAutoSavePref();

        noScreenShotPref = (SwitchPreference)findPreference(getString(R.string.key_settings_no_screen_shot_share));
        // user pref 114 is 0 when sharing without screenshot is switched on
        int shareNoScreenShot = AppContext.getInstance().getAccount().getSettings().getInt(114, 1);
        // The switch shows checked for a stored 0; unchecking writes 1, the same value an unset
        // setting reads as.
        noScreenShotPref.setChecked(shareNoScreenShot == 0);
        noScreenShotPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppContext.getInstance().getAccount().getSettings().setInt(114, isChecked ? 0 : 1);
            }
        });

        watermarkPref = (TipPreference)findPreference(getString(R.string.key_settings_watermark));
        watermarkPref.setOnPreferenceClickListener(watermarkClickListener);

        avatarPref = (AvatarSettingPreference)findPreference(getString(R.string.key_settings_figure));
        avatarPref.setAvatarClickListener(new AvatarSettingPreference.AvatarClickListener() {
            @Override
            public void onAvatarClick() {

                Intent it = new Intent(getActivity(), GalleryEntryUI.class);
                // Opens the gallery in crop mode, saving the crop to the temp path; request code 8
                // is the one onActivityResult reacts to.
                it.putExtra("query_source_type", 3);
                it.putExtra("query_media_type", 1);
                it.putExtra("query_biz_type", 0);
                it.putExtra("crop_save_folder", PathConfig.tmpPath);
                it.putExtra("crop_mode", true);
                startActivityForResult(it, 8);
            }
        });
    }

    /**
     * Reads setting 168 and shows the feedback tip only when it is 1; once the feedback row has
     * been clicked, the method does nothing.
     */
    private void updateFeedbackVisibility() {
        int hasNewFeedback = AppContext.getInstance().getAccount().getSettings().getInt(168, 0);
        if (!feedbackClicked) {
            if (hasNewFeedback == 1) {
                feedbackPref.setTipVisible(true);
            } else {
                feedbackPref.setTipVisible(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 8, the avatar pick, is handled, and only that case
        // is passed to super; any other result is dropped here.
        if (resultCode == Activity.RESULT_OK && requestCode == 8) {
            super.onActivityResult(requestCode, resultCode, data);
            FuFragment fragment = (FuFragment)getParentFragment();
            // The parent cast is sound because onAttach rejects any parent that is not a
            // FuFragment.
            fragment.showTipsRes(R.string.str_uploaded_avatar_succeed);
            refreshAvatar();
        }
    }

    /**
     * Adds the sizes of the primary and secondary image caches, counting each only when it is a
     * DiskCache, then converts bytes to megabytes rounded to one decimal.
     */
    private float getCacheSizeMb() {
        long cacheSizeByte = 0;

        // Caches that are not DiskCache instances contribute nothing, so the result is 0 when
        // neither is one.
        if (ImageOptions.getPrimaryCache() instanceof DiskCache) {
            cacheSizeByte += ImageOptions.getPrimaryCache().getSize();
        }

        if (ImageOptions.getSecondaryCache() instanceof DiskCache) {
            cacheSizeByte += ImageOptions.getSecondaryCache().getSize();
        }

        // For example, 1,600,000 bytes is 1.5259 MB; times 10 is 15.259, which rounds to 15, and
        // dividing by 10.0 gives 1.5.
        return (float) (Math.round(cacheSizeByte / 1024f / 1024f * 10) / 10.0);
    }

    @Override
    public void onDestroyView() {

        // Detaches the version-check callback so a result arriving after the view is gone does not
        // touch the rows or push fragments.
        if (null != globalConfig) {
            globalConfig.setListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the feedback and update click listeners while stopped; onStart attaches them
        // again on the next start.
        Preference feedbackPref = findPreference(getString(R.string.key_settings_feedback));
        feedbackPref.setOnPreferenceClickListener(null);

        final Preference updatePref = findPreference(getString(R.string.key_settings_check_update));
        updatePref.setOnPreferenceClickListener(null);
    }


    /**
     * Re-reads the account's sex and updates the summary; returning false, as every event-pool
     * listener here does, passes back no handled flag.
     */
    EventListener sexChangeListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            int sex = AppContext.getInstance().getAccount().getSex();
            if (sexPref != null) {
                sexPref.setSummary(sexText(sex));
            }
            return false;
        }
    };

    /**
     * Same title, tip and masked-summary logic as onResume, applied when a phone change event
     * arrives.
     */
    EventListener phoneChangeListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            String phone = AppContext.getInstance().getAccount().getPhone();
            if(StringUtils.isEmpty(phone)){
                phonePref.setTitle("手机号");
                int hasChangedPhone = AppContext.getInstance().getAccount().getSettings().getInt(37, 0);
                if(hasChangedPhone == 0){
                    phonePref.setTipVisible(true);
                }
            }else {
                phonePref.setTitle("改绑手机号");
            }
            phonePref.setSummary(maskPhone(phone));
            return false;
        }
    };

    /**
     * Refreshes the face id summary and hides the arrow when updates are not allowed; it does not
     * show the arrow again.
     */
    EventListener faceIdChangeListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            final TextPreference faceuPref = (TextPreference)findPreference(getString(R.string.key_settings_faceu_info));
            faceuPref.setSummary(AppContext.getInstance().getAccount().getFaceuid());
            if(sharedPrefs.getInt("allow_update_faceid", 0) == 0){
                faceuPref.hideArrow();
            }
            return false;
        }
    };

    /**
     * Ignores the event fields and reloads the current user's contact record by uid; the tip
     * follows whether the stored nickname is empty.
     */
    StringKeyCache.StringEventListener userInfoListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String dataID, int errCode) {
            ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(
                    AppContext.getInstance().getAccount().getUid());
            nicknamePref.setSummary(contactsInfo.getNickname());
            if (StringUtils.isEmpty(contactsInfo.getNickname())) {
                nicknamePref.setTipVisible(true);
            } else {
                nicknamePref.setTipVisible(false);
            }

            int sex = AppContext.getInstance().getAccount().getSex();
            if (sexPref != null) {
                sexPref.setSummary(sexText(sex));
            }

        }
    };

    /**
     * Reports the click, writes 1 to setting 10, hides the tip, then opens the remote name editor
     * with edit type 1 for the user's own contact record.
     */
    Preference.OnPreferenceClickListener nicknameClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            StatisticsManager.peekInstance().reportTo("click_modify_nickname");
            AppContext.getInstance().getAccount().getSettings().setInt(10, 1);
            nicknamePref.setTipVisible(false);

            ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(
                    AppContext.getInstance().getAccount().getUid());

            final EditNameRemoteFragment fragment = new EditNameRemoteFragment();
            Bundle args = new Bundle();
            args.putInt("edit_type", 1);
            args.putString("edit_uid", contactsInfo.getUid());
            args.putSerializable("target_info", contactsInfo);
            fragment.setArguments(args);
            pushFragment(fragment);

            return true;
        }
    };

    /**
     * Builds a male/female menu with item ids 1001 and 1002 and asks the parent to show it under
     * request code 2; the choice is handled by the parent, and this class only reflects the result
     * through sexChangeListener or refreshSexSummary.
     */
    Preference.OnPreferenceClickListener sexClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            MenuDialog menuDialog = new MenuDialog();
            menuDialog.setTitle(getString(R.string.str_settings_sex_confirm_tip), "");
            menuDialog.addItem(1001, getResources().getString(R.string.str_male));
            menuDialog.addItem(1002, getResources().getString(R.string.str_female));
            menuDialog.setNegativeButton(getResources().getString(R.string.str_cancel), true, getResources().getColor(R.color.app_color));
            ((FuFragment) getParentFragment()).startFragmentForResult(2, menuDialog.build());
            return true;
        }
    };

    Preference.OnPreferenceClickListener logoutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SettingsPrefFragment.this.callback.logout();
            // Returning false after handing logout to the parent leaves the click to the
            // preference's default handling.
            return false;
        }
    };

    /**
     * Shows the row's spinner, then asks a new HttpSceneGlobalConfig for configs with flag 0x100;
     * upgradeCheckCallback stops the spinner when the answer arrives.
     */
    Preference.OnPreferenceClickListener checkUpdateClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            updatePref.setProgressing(true);
            globalConfig = new HttpSceneGlobalConfig();
            // The method reference routes the config result into upgradeCheckCallback.onResult.
            globalConfig.setListener(upgradeCheckCallback::onResult);
            globalConfig.requestConfigs(0x100);
            return true;
        }
    };

    Preference.OnPreferenceClickListener faceIdClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // With face id updates off, the click is consumed and nothing opens.
            if(sharedPrefs.getInt("allow_update_faceid", 0) == 0){
                return true;
            }
            ContactsInfo contactsInfo = AppContext.getInstance().getAccount().getContactStorage().getContact(
                    AppContext.getInstance().getAccount().getUid());

            final EditFaceIdFragment fragment = new EditFaceIdFragment();
            Bundle args = new Bundle();
            args.putSerializable("target_info", contactsInfo);
            fragment.setArguments(args);
            pushFragment(fragment);
            return true;
        }
    };

    /**
     * Stores state 0 in the helper, marks feedback as opened so the tip stays off, reports the
     * visit to three report types and starts the feedback activity.
     */
    Preference.OnPreferenceClickListener feedbackClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            OfficialAccountHelper.getInstance().setStoredState(0);
            feedbackClicked = true;
            feedbackPref.setTipVisible(false);
            StatisticsManager.peekInstance().reportTo("enter_feedback_page", ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);

            Intent intent = new Intent(getActivity(), UserFeedBackActivity.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Opens the log-sharing screen through the parent's fragment stack.
     */
    Preference.OnPreferenceClickListener sendLogsClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            pushFragment(new LogSharerFragment());
            return true;
        }
    };



    /**
     * The flow host is given the password-reset fragment class to run as its first step.
     */
    Preference.OnPreferenceClickListener editPwdClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Bundle args = new Bundle();
            args.putSerializable("class", ResetPwdFragment.class);
            final FlowManagerFragment fragment = new FlowManagerFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
            return true;
        }
    };

    /**
     * Writes 1 to setting 37 before opening the flow, which keeps the phone tip hidden on later
     * resumes.
     */
    Preference.OnPreferenceClickListener changePhoneClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AppContext.getInstance().getAccount().getSettings().setInt(37, 1);
            phonePref.setTipVisible(false);

            Bundle args = new Bundle();
            args.putSerializable("class", ChangePhoneFragment.class);
            final FlowManagerFragment fragment = new FlowManagerFragment();
            fragment.setArguments(args);
            pushFragment(fragment);
            return true;
        }
    };



    /**
     * Launches the gallery-path activity from the host activity; the false return leaves default
     * handling on.
     */
    Preference.OnPreferenceClickListener configGalleryPathClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            getActivity().startActivity(new Intent(getActivity(), ConfigGalleryPathActivity.class));
            return false;
        }
    };

    /**
     * Launches the about screen from the host activity.
     */
    Preference.OnPreferenceClickListener aboutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            getActivity().startActivity(new Intent(getActivity(), FaceuAboutActivity.class));
            return true;
        }
    };

    /**
     * Delegates to clearCache, which runs the work off the main thread.
     */
    Preference.OnPreferenceClickListener clearCacheClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            clearCache();
            return true;
        }
    };


    /**
     * Writes 0 to setting 101 so the watermark tip stays hidden on later resumes, then opens the
     * watermark activity.
     */
    Preference.OnPreferenceClickListener watermarkClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            AppContext.getInstance().getAccount().getSettings().setInt(101, 0);
            watermarkPref.setTipVisible(false);
            getActivity().startActivity(new Intent(getActivity(), WaterMarkActivity.class));
            return false;
        }
    };

    /**
     * Assigned in onStart like the other rows.
     */
    TextPreference galleryPref;
    /**
     * Reports the click and opens the gallery activity without the extras used for the avatar
     * crop.
     */
    Preference.OnPreferenceClickListener galleryClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            StatisticsManager.peekInstance().reportTo("click_gallery");
            getActivity().startActivity(new Intent(getActivity(), GalleryEntryUI.class));
            return false;
        }
    };

    /**
     * A customer message lights the feedback tip and stores state 1 in the helper, unless the
     * helper reports it is pending, in which case nothing changes.
     */
    EventListener customerMsgListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent e) {
            if(!OfficialAccountHelper.getInstance().isPending()){
                feedbackPref.setTipVisible(true);
                OfficialAccountHelper.getInstance().setStoredState(1);
            }
            return false;
        }
    };

    /**
     * Handles the version-check result: the spinner always stops first, then one of three outcomes
     * follows.
     */
    private SettingResultCallback upgradeCheckCallback = new SettingResultCallback() {

        @Override
        public void onResult(boolean isSuccess, JSONObject resultJson) {

            // Posted to the main looper inside setUpgradeLoading, so the row is updated on the UI
            // thread whatever thread delivers the result.
            setUpgradeLoading(false);

            if (isSuccess) {
                // A successful answer with a non-empty "version" means an update exists; success
                // without one, or with a null JSON, shows the already-newest dialog, and a failed
                // request shows the network-failed dialog.
                if (resultJson != null && !TextUtils.isEmpty(resultJson.optString("version"))) {
                    if (upgradeFragment == null) {
                        upgradeFragment = new UpgradeRemindFragment();
                    }

                    // The JSON is serialized through the instrumentation helper for any non-null
                    // object and handed to the upgrade screen as a string.
                    upgradeFragment.setUpgradeArg(resultJson instanceof JSONObject ?
                            NBSJSONObjectInstrumentation.toString(resultJson) : resultJson.toString());
                    upgradeFragment.setListener(upgradeFinishListener);
                    pushFragment(upgradeFragment);
                } else {
                    AlertDialogParams params = new AlertDialogParams();
                    params.setContent(getString(R.string.str_settings_already_newest_version));
                    params.setPositiveText(getString(R.string.str_ok));
                    ((FuFragment) getParentFragment()).startFragmentForResult(0, params);
                }
            } else {
                AlertDialogParams params = new AlertDialogParams();
                params.setContent(getString(R.string.str_network_failed));
                params.setPositiveText(getString(R.string.str_ok));
                ((FuFragment) getParentFragment()).startFragmentForResult(0, params);
            }

        }

        // Also clears the update tip, so any finished check removes the red dot set in onResume
        // until the next resume.
        void setUpgradeLoading(final boolean loading) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePref.setProgressing(loading);
                    updatePref.setTipVisible(false);
                }
            });
        }
    };

    /**
     * Called when the upgrade package is ready: closes the upgrade screen, then installs.
     */
    UpgradeRemindFragment.InstallListener upgradeFinishListener = new UpgradeRemindFragment.InstallListener() {
        @Override
        public void onReadyToInstall(final String path, final String name) {
            if (upgradeFragment != null) {
                Logger.d("SettingsPrefFragment", "finish upgrade fragment");
                // Finishing and nulling the field means the next version check builds a new
                // upgrade screen.
                upgradeFragment.finish();
                upgradeFragment = null;
            }

            Handler handler = new Handler(AppContext.getInstance().getContext().getMainLooper());
            // The install runs 500 ms later on the main looper, after the finish call above, and
            // is told whether the app is in the foreground at that moment.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            UpgradeManager.installApk(AppContext.getInstance().isAppForeground(), path, name);
                        }
                    }, 500);
        }
    };


    /**
     * Shows the fragment in the parent fragment's child stack, or through the host activity when
     * there is no parent; both branches cast without checking.
     */
    void pushFragment(Fragment fragment) {
        Fragment parentFragment = getParentFragment();
        if (null == parentFragment) {
            ((FuActivity) getActivity()).showFragment(fragment);
        } else {
            ((FuFragment) parentFragment).startChildFragment(fragment);
        }
    }

    /**
     * Updates the sex summary from the account; does nothing until onStart has found the row.
     */
    public void refreshSexSummary(){
        if (sexPref != null) {
            int sex = AppContext.getInstance().getAccount().getSex();
            sexPref.setSummary(sexText(sex));
        }
    }

    /**
     * 1 gives the text for male, 2 for female, and any other value an empty summary.
     */
    String sexText(int sex) {
        return (sex == 1) ? "男" : (sex == 2) ?
                "女" : "";
    }

    /**
     * Blanks the summary and shows a spinner, then on a TaskRunner thread clears both image caches
     * (DiskCache ones only), the account's cached files and the app cache before hiding the
     * spinner on the main thread.
     */
    void clearCache() {
        /**
         * 使用image cache clear cache
         */
        cachePref.setSummary("");
        cachePref.showLoading();
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {

                // The same DiskCache test as getCacheSizeMb, so only caches that were counted in
                // the size are cleared.
                if (ImageOptions.getPrimaryCache() instanceof DiskCache) {
                    ImageOptions.getPrimaryCache().clearCache();
                }

                if (ImageOptions.getSecondaryCache() instanceof DiskCache) {
                    ImageOptions.getSecondaryCache().clearCache();
                }

                // Account-level files and the app-wide cache are cleared after the image caches,
                // on the same background thread.
                AppContext.getInstance().getAccount().getCacheManager().clearFiles();
                AppContext.getCache().clear();
                // View changes must happen on the UI thread, so the spinner is hidden through a
                // main-looper handler; the summary stays empty until the next onStart.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cachePref.hideLoading();
                    }
                });
            }
        }, "try clear cache");
    }

    /**
     * Redraws the avatar row if it exists, then writes the new avatar into the stored records.
     */
    public void refreshAvatar() {
        if (avatarPref != null) {
            avatarPref.refreshAvatar();
        }
        keepAvatar();
    }

    /** The stores of refreshAvatar, which the camera page's settings make too. */
    public static void keepAvatar() {
        // The figure URL is read once and written to both the contact record and the saved login
        // info.
        String avatarUrl = AppContext.getInstance().getAccount().getFigureUrl();

        ContactsInfo contactsInfo =
                AppContext.getInstance().getAccount().getContactStorage().getContact(
                        AppContext.getInstance().getAccount().getUid());

        // Each store is updated only when a record for the current uid exists; a missing one is
        // skipped silently.
        if (null != contactsInfo) {
            contactsInfo.setSex(AppContext.getInstance().getAccount().getSex());
            contactsInfo.setAvatarUrl(avatarUrl);

            AppContext.getInstance().getAccount().getContactStorage().updateContact(contactsInfo);
        }

        // The saved login info for the uid gets the new figure URL and is saved back.
        LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
        if (null != loginInfo) {
            loginInfo.setFigureUrl(avatarUrl);
            LoginHelper.saveLoginInfo(loginInfo);
        }
    }


    /**
     * Sets the title, shows the stored state of setting 98 (off when unset), and on each toggle
     * writes 1 or 0 before reporting it.
     */
    private void initAutoSavePref() {
        autoSavePref.setTitle(R.string.str_settings_automatic_save);
        // user pref 98 holds the auto-save switch (1 = on)
        boolean autoSaveOn = AppContext.getInstance()
                .getAccount()
                .getSettings()
                .getInt(98, 0) == 1;
        autoSavePref.setChecked(autoSaveOn);
        autoSavePref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored value follows the switch directly, so the screen and setting 98 stay
                // in step.
                if (isChecked) {
                    AppContext.getInstance()
                            .getAccount()
                            .getSettings()
                            .setInt(98, 1);
                } else {

                    AppContext.getInstance()
                            .getAccount()
                            .getSettings()
                            .setInt(98, 0);
                }
                // Two events are reported per toggle: one with "on"/"off" to two report types, and
                // "automatic_save" with "open"/"close", an int argument of 1 and an empty
                // report-type array.
                Map<String,String> map=new HashMap<>();
                map.put("click",isChecked?"on":"off");
                StatisticsManager.peekInstance().reportTo("click_auto_save_setting_page", map, new ReportType[]{ReportType.TOUTIAO,ReportType.FACEU});
                Map<String,String> map2=new HashMap<>();
                map2.put("open",isChecked?"open":"close");
                StatisticsManager.peekInstance().reportTo("automatic_save", map2, 1, new ReportType[0]);
            }
        });
    }
}
