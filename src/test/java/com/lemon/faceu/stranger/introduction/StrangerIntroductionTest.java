/*
 * Signs up, opens the contacts tab and then the strangers' entry, and takes the guide activity
 * that starts. On the guide it moves the pager to its second page and clicks that page's start
 * button. It then waits for a menu fragment under the guide's root fragment and picks the menu's
 * second item. The guide must then finish with RESULT_OK, and the account's sex must read 2.
 */
package com.lemon.faceu.stranger.introduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.uimodule.widget.MenuFragment;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The strangers' guide from the contacts page: two pages, and start on the last one asks a fresh account for its sex, then lets it in. */
@RunWith(RobolectricTestRunner.class)
public class StrangerIntroductionTest {

    @Test
    public void aFreshAccountChoosesItsSexAtStartAndGoesOn() throws Exception {
        Activity main = AppStart.signUp("gia@example.com", "secret1").get();
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        main.findViewById(R.id.rl_stranger_main).performClick();
        StrangerIntroductionActivity guide = AppStart.started(StrangerIntroductionActivity.class).get();

        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPagerStrangerIntro);
        assertEquals(2, pager.getAdapter().getCount());
        // Switching pages posts work, so the looper is idled before the pager's child views are
        // read.
        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View start = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.button_stranger_start);
        start.performClick();

        Fragment intro = guide.getSupportFragmentManager().findFragmentById(R.id.rl_simple_container_root);
        // The menu is added as a child fragment some time after the click, so the test waits for
        // the child list to fill.
        AppStart.await(() -> !intro.getChildFragmentManager().getFragments().isEmpty());
        MenuFragment menu = (MenuFragment) intro.getChildFragmentManager().getFragments().get(0);
        ListView items = menu.getView().findViewById(R.id.lv_menu_fargment);
        // Position 1 with id 1 picks the second row of the menu's list.
        items.performItemClick(items.getChildAt(1), 1, 1);  // female
        AppStart.await(guide::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // The choice is written to the account itself, as sex value 2.
        assertEquals(2, AppContext.getInstance().getAccount().getSex());
    }
}
