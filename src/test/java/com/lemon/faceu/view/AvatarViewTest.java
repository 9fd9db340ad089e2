package com.lemon.faceu.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AvatarView.update: a group icon, a bitmap already in memory, or the placeholder of the gender. */
@RunWith(RobolectricTestRunner.class)
public class AvatarViewTest {

    @Test
    public void showsTheBitmapInMemoryForItsUrl() {
        Bitmap cached = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        AppContext.getCache().put("http://avatar.test/a.jpg", ImageOptions.getDefault(), null, cached);
        AvatarView view = new AvatarView(RuntimeEnvironment.getApplication());

        view.setAvatarUrl("http://avatar.test/a.jpg").setGender(1).update();

        assertSame(cached, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void placeholderFollowsGenderAndGroupWins() {
        AvatarView view = new AvatarView(RuntimeEnvironment.getApplication());

        view.setAvatarUrl(null).setGender(2).update();
        assertEquals(R.drawable.chat_avatar_female, shadowOf(view.getDrawable()).getCreatedFromResId());

        view.reset().setGender(7).update();
        assertEquals(R.drawable.chat_avatar_no, shadowOf(view.getDrawable()).getCreatedFromResId());

        view.setGroup(true).setGender(1).update();
        assertEquals(R.drawable.chat_avatar_group, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
