package com.lemon.faceu.settings.overseas;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.settings.AvatarSettingPreference;
import com.lemon.faceuoversea.R;

/**
 * The preference list of the overseas settings page: the account's avatar and sex, and logout,
 * which the parent fragment confirms through LogoutCallback.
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
        avatarPref = (AvatarSettingPreference) findPreference(getString(R.string.key_settings_figure));
        sexPref = findPreference(getString(R.string.key_settings_sex));
        findPreference(getString(R.string.key_settings_logout)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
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
        refreshSexSummary();
        refreshUserAvatarInfo();
    }

    public void refreshSexSummary() {
        int sex = AppContext.getInstance().getAccount().getSex();
        sexPref.setSummary(sex == 1 ? getString(R.string.str_male) : sex == 2 ? getString(R.string.str_female) : "");
    }

    public void refreshUserAvatarInfo() {
        avatarPref.refreshAvatar();
    }
}
