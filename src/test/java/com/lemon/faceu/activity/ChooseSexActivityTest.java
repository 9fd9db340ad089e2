/*
 * Two Robolectric tests of ChooseSexActivity. One drives the activity alone through selectSex and
 * checks the confirm row and the tip text. The other takes a freshly signed-up account from the
 * main screen through the voice-match entrance and the chooser to StrangerVoipActivity. It then
 * checks the chosen sex both on the local account and in the test server's record for that
 * account.
 */
package com.lemon.faceu.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.strangervoip.StrangerVoipActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import appserver.AppServer;

/**
 * The sex chooser shows its confirm row only once a sex is picked, with that sex's tip; a new
 * account that enters the voice match from its contacts page picks its sex there, kept on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseSexActivityTest {

    @Test
    public void pickingASexAsksToConfirmIt() {
        ChooseSexActivity activity = Robolectric.buildActivity(ChooseSexActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.confirmLayout.getVisibility());

        activity.selectSex(1);
        // The confirm row is checked only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.confirmLayout.getVisibility());
        assertEquals(activity.getString(R.string.str_make_sure_you_are_male), activity.tipText.getText().toString());

        activity.selectSex(2);
        // A second pick replaces the tip at once, with no looper idle in between.
        assertEquals(activity.getString(R.string.str_make_sure_you_are_female), activity.tipText.getText().toString());
    }

    @Test
    public void aNewAccountPicksItsSexOnTheWayToTheVoiceMatch() throws Exception {
        Activity main = AppStart.signUp("hal@example.com", "secret9").get();
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        // Lets the tab switch settle before the entrance view inside that tab is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.view_entrance_portal).performClick();
        ChooseSexActivity choose = AppStart.started(ChooseSexActivity.class).get();
        AppStart.tap(choose.findViewById(R.id.btn_choose_sex_male));
        choose.findViewById(R.id.btn_choose_sex_sure).performClick();

        AppStart.started(StrangerVoipActivity.class);
        // Sex 1 is the male button tapped above, the same value selectSex(1) pairs with the male
        // tip.
        assertEquals(1, AppContext.getInstance().getAccount().getSex());
        assertEquals(1, AppServer.start().accounts.get(AppContext.getInstance().getAccount().getUid()).sex);
    }
}
