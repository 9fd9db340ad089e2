package com.lemon.faceu.stranger.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The strangers' guide: two pages, and start on the last one lets a user whose sex is known in. */
@RunWith(RobolectricTestRunner.class)
public class StrangerIntroductionTest {

    @Test
    public void startOnTheLastPageFinishesWithOk() {
        AppContext.getInstance().saveAccountInfo("u8", "13800000008", "ann", "13800000008", 2, "tok8",
                "Ann", "", "key", "", "", false, 0, 0);
        Activity activity = Robolectric.buildActivity(StrangerIntroductionActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerStrangerIntro);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View start = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.button_stranger_start);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
