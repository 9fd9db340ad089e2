/*
 * Runs stranger matching between two users through TwoPhones. phones.post acts as the other user
 * against the server, setting its profile and joining the match queue. Meanwhile the app on
 * phones.main walks the contacts page into StrangerVoipActivity. Helpers open the calls, find
 * fragments by polling the nested fragment tree, accept OK prompts, signal the stranger's video
 * and back out until VoipLogic is released. The paid test buys coins in the shop, marks the order
 * paid on the CoinsGroup side, chooses a sex and follows the server balance as each match is
 * charged.
 */
package com.lemon.faceu.strangervoip;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.lemon.faceu.activity.ChooseSexActivity;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.voip.interaction.VoipLogic;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import appserver.CoinsGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Stranger calls from the contacts page: a stranger waiting on another phone is matched; with coins paid for, a sex is
 * chosen, and each such match costs the configured price once its stranger has been seen.
 */
@RunWith(RobolectricTestRunner.class)
public class StrangerCallTest {

    /** From the main page: the contacts page's stranger calls, entered as a woman. */
    static StrangerVoipActivity openCalls(Activity main) throws Exception {
        // The right tab opens the contacts page and its portal starts ChooseSexActivity; the
        // female button is tapped and confirmed before StrangerVoipActivity starts.
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        main.findViewById(R.id.view_entrance_portal).performClick();
        ChooseSexActivity choose = AppStart.started(ChooseSexActivity.class).get();
        AppStart.tap(choose.findViewById(R.id.btn_choose_sex_female));
        choose.findViewById(R.id.btn_choose_sex_sure).performClick();
        return AppStart.started(StrangerVoipActivity.class).get();
    }

    /**
     * Polls with AppStart.await until find locates a fragment of the type among the activity's
     * fragments or their nested children; the array carries the result out of the lambda.
     */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) throws Exception {
        Object[] found = new Object[1];
        AppStart.await(() -> (found[0] = find(activity.getSupportFragmentManager().getFragments(), type)) != null);
        return type.cast(found[0]);
    }

    /**
     * Depth-first: each fragment is tested before its children, and the first match wins; an empty
     * list or no match gives null.
     */
    static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment fragment : fragments) {
            Fragment inside = type.isInstance(fragment) ? fragment : find(fragment.getChildFragmentManager().getFragments(), type);
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    /** Taps the OK of the prompt over this screen. */
    static void ok(View screen) throws Exception {
        // The prompt appears later and outside the screen's own views, so the root view is
        // searched until the button exists.
        AppStart.await(() -> screen.getRootView().findViewById(R2.IdResources.btn_positive) != null);
        screen.getRootView().findViewById(R2.IdResources.btn_positive).performClick();
    }

    /** The call screen, once matching on mobile data is agreed to (asked once a process). */
    static StrangerVoipVideoFragment call(StrangerVoipActivity calls) throws Exception {
        StrangerVoipVideoFragment call = shown(calls, StrangerVoipVideoFragment.class);
        // When the flag is false no prompt comes, and waiting for one would time out; so a later
        // test in the same process skips it.
        if (StrangerMatchLogic.matchEnabled) {
            ok(call.getView());
        }
        return call;
    }

    /** The VoIP host says the stranger's video is ready (its engine here connects nobody); shown 3 s later, then watched. */
    static void watch(StrangerVoipVideoFragment call, int seconds) {
        // onMuteChanged(true) from the VoIP listener is what signals the video here; the looper
        // then runs the 3 s display delay plus the watch time, so watch(call, 3) idles 6 s before
        // inCall must be true.
        call.matchManager.voipListener.onMuteChanged(true);
        ShadowLooper.idleMainLooper(3 + seconds, TimeUnit.SECONDS);
        assertTrue(call.inCall);
    }

    /** Back from the call; its match stopped and VoIP released, as the next test's call needs. */
    static void leave(StrangerVoipActivity calls) throws Exception {
        calls.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppStart.await(() -> VoipLogic.getInstance().isReleased());
    }

    @Test
    public void aStrangerWaitingIsMatched() throws Exception {
        TwoPhones phones = new TwoPhones();
        // The other phone names itself bob and joins the queue before the app starts, so the
        // stranger is already waiting.
        phones.post("setuserinfov2.php", "nickname", "bob", "sex", 1);
        phones.post("stranger/match", "sex", 0);
        StrangerVoipActivity calls = openCalls(phones.main);
        calls.findViewById(R.id.btn_stranger_user_operate_start).performClick();
        // This first OK accepts a prompt over the calls screen, before the call fragment appears.
        ok(calls.getWindow().getDecorView());
        StrangerVoipVideoFragment call = call(calls);
        AppStart.await(() -> "bob".contentEquals(call.matcherNameText.getText()));
        watch(call, 3);
        // No price property is set in this test, so the match stays uncharged.
        assertFalse("a free match costs nothing", call.matchManager.isCharged());
        leave(calls);
    }

    @Test
    public void aStrangerWaitingIsMatchedOnAFingersTap() throws Exception {
        TwoPhones phones = new TwoPhones("fay", "gus");
        phones.post("setuserinfov2.php", "nickname", "gus", "sex", 1);
        phones.post("stranger/match", "sex", 0);
        StrangerVoipActivity calls = openCalls(phones.main);
        // A touch is sent rather than performClick, so the button's touch handling is covered too.
        AppStart.tap(calls.findViewById(R.id.btn_stranger_user_operate_start));  // all day is the match window
        ok(calls.getWindow().getDecorView());
        StrangerVoipVideoFragment call = call(calls);
        AppStart.await(() -> "gus".contentEquals(call.matcherNameText.getText()));
        leave(calls);
    }

    @Test
    public void withCoinsPaidForASexIsChosenAndEachMatchIsChargedOnceItsStrangerIsSeen() throws Exception {
        System.setProperty("appserver.config.checkconfig.mengpay", "30");  // the shop's 60 coins: two matches
        TwoPhones phones = new TwoPhones("dora", "eli");
        phones.post("setuserinfov2.php", "nickname", "eli", "sex", 1);
        StrangerVoipActivity calls = openCalls(phones.main);
        calls.findViewById(R.id.tv_stranger_user_operate_choose_sex).performClick();
        ChooseTargetGenderFragment choose = shown(calls, ChooseTargetGenderFragment.class);
        // The male tip shows the configured price of 30 per person.
        assertEquals("30萌豆/人", choose.maleTipText.getText().toString());
        choose.payLayout.performClick();
        PayFragment shop = shown(calls, PayFragment.class);
        AppStart.await(() -> shop.goodsAdapter.getItemCount() == 3);
        shop.aliPayButton.performClick();
        View result = shown(calls, PayResultFragment.class).getView();
        String uid = AppContext.getInstance().getAccount().getUid();
        // The first order is marked paid on the server while the result page is open, so pressing
        // OK finds it paid and the shop's balance refreshes.
        CoinsGroup.markPaid(CoinsGroup.orders(uid).get(0));  // paid meanwhile
        result.findViewById(R.id.btn_pay_result_ok).performClick();
        AppStart.await(() -> !"0".contentEquals(shop.mengdouText.getText()));  // the shop shows the coins
        // Back closes only the shop, and the choose fragment's child becomes null.
        calls.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));  // the shop closed
        AppStart.await(() -> choose.childFragment == null);
        choose.maleButton.performClick();
        choose.sureButton.performClick();
        // The male choice is saved in the account settings under key 127; the default 3 makes the
        // check fail if nothing was saved.
        assertEquals(1, AppContext.getInstance().getAccount().getSettings().getInt(127, 3));
        AppStart.await(() -> calls.operateFragment.childFragment == null);  // the choice closed

        // The other phone joins the queue and the server's reply names the room, which the app's
        // match must then land in.
        String room = phones.post("stranger/match", "sex", 0).getJSONObject("data").getString("roomId");
        calls.findViewById(R.id.btn_stranger_user_operate_start).performClick();
        ok(calls.getWindow().getDecorView());
        StrangerVoipVideoFragment call = call(calls);
        AppStart.await(() -> room.equals(call.matchManager.roomId));
        // A second entry is queued now so that next has a stranger to move to.
        String next = phones.post("stranger/match", "sex", 0).getJSONObject("data").getString("roomId");
        // watch(call, 0) idles only the 3 s display delay, so the stranger has been seen but not
        // yet watched for 3 s when next is tapped.
        watch(call, 0);
        AppStart.tap(call.nextButton);  // within the 3 s
        long end = System.currentTimeMillis() + 30000;
        // The balance lives on the server, so real time is polled: 60 coins minus the 30 price
        // leaves 30 once the first match is charged.
        while (CoinsGroup.balance(uid) != 30) {  // charged on "next": the app's clock stands, so not by the 3 s
            assertTrue("not charged on next", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        AppStart.await(() -> next.equals(call.matchManager.roomId));
        watch(call, 3);
        // The second match, watched for 3 s, takes the remaining 30 coins and leaves 0.
        AppStart.await(() -> CoinsGroup.balance(uid) == 0);  // with exactly the price, charged it once seen for 3 s
        leave(calls);
    }
}
