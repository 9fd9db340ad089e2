/*
 * Builds the overseas settings list from an XML resource and wires three rows. The avatar row
 * opens the gallery in crop mode for a result, the sex row hands a two-item menu to the parent
 * fragment, and the logout row calls back into the parent. The parent fragment must implement
 * LogoutCallback and be a FuFragment, because both casts assume it. The sex summary is reread from
 * the account on each resume. An OK answer to request 8 shows a tip, refreshes the avatar row and
 * calls SettingsPrefFragment.keepAvatar.
 */
package com.lemon.faceu.settings.overseas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.gallery.ui.GalleryEntryUI;
import com.lemon.faceu.settings.AvatarSettingPreference;
import com.lemon.faceu.settings.SettingsPrefFragment;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.lemon.faceuoversea.R;

/**
 * The preference list of the overseas settings page: the account's avatar (cropped from the
 * gallery), its sex (chosen in a menu whose result the parent fragment sends) and logout, which the
 * parent fragment confirms through LogoutCallback.
 */
public class OverseasSettingsPreferenceFragment extends PreferenceFragment {

    public interface LogoutCallback {
        void logout();
    }

    LogoutCallback callback;
    AvatarSettingPreference avatarPref;
    Preference sexPref;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the parent fragment implements LogoutCallback;
        // onDetach clears the reference again, which is why the logout click checks it for null.
        callback = (LogoutCallback) getParentFragment();
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.overseas_settings_preference);
        // Both lookups depend on keys defined in overseas_settings_preference; a missing key makes
        // findPreference return null, and the listener calls below then throw.
        avatarPref = (AvatarSettingPreference) findPreference(getString(R.string.key_settings_figure));
        sexPref = findPreference(getString(R.string.key_settings_sex));
        avatarPref.setAvatarClickListener(new AvatarSettingPreference.AvatarClickListener() {
            @Override
            public void onAvatarClick() {
                // Request code 8 is the one onActivityResult matches. The extras ask the gallery
                // for crop mode with the result saved under PathConfig.tmpPath.
                startActivityForResult(new Intent(getActivity(), GalleryEntryUI.class).putExtra("query_source_type", 3)
                        .putExtra("query_media_type", 1).putExtra("query_biz_type", 0)
                        .putExtra("crop_save_folder", PathConfig.tmpPath).putExtra("crop_mode", true), 8);
            }
        });
        sexPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MenuDialog menuDialog = new MenuDialog();
                menuDialog.setTitle(getString(R.string.str_settings_sex_confirm_tip), "");
                menuDialog.addItem(1001, getString(R.string.str_male));
                menuDialog.addItem(1002, getString(R.string.str_female));
                menuDialog.setNegativeButton(getString(R.string.str_cancel), true, getResources().getColor(R.color.app_color));
                ((FuFragment) getParentFragment()).startFragmentForResult(2, menuDialog.build());
                return true;
            }
        });
        findPreference(getString(R.string.key_settings_logout)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // callback is null before attach and after detach, so a click then does nothing.
                if (null != callback) {
                    callback.logout();
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSexSummary();  // the avatar row refreshes itself when it is bound
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8 is the avatar picker's request: the cropped picture is uploaded once it answers OK
        if (resultCode == Activity.RESULT_OK && requestCode == 8) {
            // super is only reached for an OK avatar result; any other result is dropped here.
            super.onActivityResult(requestCode, resultCode, data);
            ((FuFragment) getParentFragment()).showTipsRes(R.string.str_uploaded_avatar_succeed);
            refreshUserAvatarInfo();
            SettingsPrefFragment.keepAvatar();
        }
    }

    public void refreshSexSummary() {
        int sex = AppContext.getInstance().getAccount().getSex();
        // Sex 1 shows male, 2 shows female, and any other value leaves the summary empty.
        sexPref.setSummary(sex == 1 ? getString(R.string.str_male) : sex == 2 ? getString(R.string.str_female) : "");
    }

    public void refreshUserAvatarInfo() {
        avatarPref.refreshAvatar();
    }
}
