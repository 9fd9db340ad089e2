/*
 * Covers AvatarView and CompositeBadge. Each avatar test chains setters, calls update, then reads
 * the view's drawable. A bitmap cached under the URL is shown as that same object; otherwise the
 * placeholder resource depends on the group flag first, then on the gender. The badge test saves
 * an unread friend request to the signed-in account's storage. It then watches the badge's type,
 * count and change callback until resetAccumulated clears them.
 */
package com.lemon.faceu.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.redpoint.CompositeBadge;
import com.lemon.faceu.redpoint.RedPointObserver;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AvatarView.update shows a group icon, a bitmap already in memory, or the placeholder of the
 * gender; the contacts tab's red point counts friend requests and new contacts since the page was
 * last seen.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewStateTest {

    @Test
    public void showsTheBitmapInMemoryForItsUrl() {
        Bitmap cached = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The bitmap is cached under the URL with the default image options; assertSame below
        // requires the view to show this exact object rather than a freshly loaded one.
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

        // After reset, gender 7 gets chat_avatar_no.
        view.reset().setGender(7).update();
        assertEquals(R.drawable.chat_avatar_no, shadowOf(view.getDrawable()).getCreatedFromResId());

        // There is no reset here: the group flag wins over the gender set in the same chain, so
        // gender 1 still gets the group icon.
        view.setGroup(true).setGender(1).update();
        assertEquals(R.drawable.chat_avatar_group, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tabRedPointCountsWhatCameSinceThePageWasSeen() {
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        final int[] changes = {0};
        CompositeBadge badge = new CompositeBadge(new RedPointObserver.Callback() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // -1 is the badge's type while nothing has come in.
        assertEquals(-1, badge.getType());

        ModContactInfo request = new ModContactInfo();
        request.setUid("u9");
        request.setNickname("Carol");
        request.setRead(0);
        AppContext.getInstance().getAccount().getModContactStorage().save(request);
        // The save reaches the badge through the main looper, so type, count and callback are
        // checked only after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, badge.getType());
        assertEquals(1, badge.getBadgeCount());
        assertTrue(changes[0] > 0);

        // resetAccumulated marks the page as seen: the count drops to 0 and the type goes back to
        // -1.
        badge.resetAccumulated();
        assertEquals(-1, badge.getType());
        assertEquals(0, badge.getBadgeCount());
    }
}
