package com.lemon.faceu.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings' avatar row shows, for an account without a picture, the placeholder of the account's sex. */
@RunWith(RobolectricTestRunner.class)
public class AvatarSettingPreferenceTest {

    @Test
    public void anAccountWithoutPictureGetsThePlaceholderOfItsSex() {
        AppContext.getInstance().saveAccountInfo("u7", "bob@example.com", "bob", "13800000001", 2, "t7",
                "Bob", "", "key", "", "", false, 0, 0);
        AvatarSettingPreference preference = new AvatarSettingPreference(RuntimeEnvironment.getApplication());

        View row = preference.getView(null, new FrameLayout(RuntimeEnvironment.getApplication()));

        ImageView avatar = (ImageView) row.findViewById(R.id.iv_myavatar);
        assertEquals(R.drawable.chat_avatar_female, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
