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
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import appserver.CoinsGroup;

import static org.junit.Assert.assertEquals;

/** Stranger calls from the contacts page: a stranger waiting on another phone is matched; with coins paid for, a sex is chosen. */
@RunWith(RobolectricTestRunner.class)
public class StrangerCallTest {

    /** From the main page: the contacts page's stranger calls, entered as a woman. */
    static StrangerVoipActivity openCalls(Activity main) throws Exception {
        main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        main.findViewById(R.id.view_entrance_portal).performClick();
        ChooseSexActivity choose = AppStart.started(ChooseSexActivity.class).get();
        AppStart.tap(choose.findViewById(R.id.btn_choose_sex_female));
        choose.findViewById(R.id.btn_choose_sex_sure).performClick();
        return AppStart.started(StrangerVoipActivity.class).get();
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) throws Exception {
        Object[] found = new Object[1];
        AppStart.await(() -> (found[0] = find(activity.getSupportFragmentManager().getFragments(), type)) != null);
        return type.cast(found[0]);
    }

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
        AppStart.await(() -> screen.getRootView().findViewById(R2.IdResources.btn_positive) != null);
        screen.getRootView().findViewById(R2.IdResources.btn_positive).performClick();
    }

    @Test
    public void aStrangerWaitingIsMatched() throws Exception {
        TwoPhones phones = new TwoPhones();
        phones.post("setuserinfov2.php", "nickname", "bob", "sex", 1);
        phones.post("stranger/match", "sex", 0);
        StrangerVoipActivity calls = openCalls(phones.main);
        calls.findViewById(R.id.btn_stranger_user_operate_start).performClick();
        ok(calls.getWindow().getDecorView());
        StrangerVoipVideoFragment call = shown(calls, StrangerVoipVideoFragment.class);
        ok(call.getView());  // matching on mobile data
        AppStart.await(() -> "bob".contentEquals(call.matcherNameText.getText()));
    }

    @Test
    public void withCoinsPaidForASexIsChosen() throws Exception {
        StrangerVoipActivity calls = openCalls(AppStart.signUp("dora@example.com", "secret1").get());
        calls.findViewById(R.id.tv_stranger_user_operate_choose_sex).performClick();
        ChooseTargetGenderFragment choose = shown(calls, ChooseTargetGenderFragment.class);
        choose.payLayout.performClick();
        PayFragment shop = shown(calls, PayFragment.class);
        AppStart.await(() -> shop.goodsAdapter.getItemCount() == 3);
        shop.aliPayButton.performClick();
        View result = shown(calls, PayResultFragment.class).getView();
        CoinsGroup.markPaid(CoinsGroup.orders(AppContext.getInstance().getAccount().getUid()).get(0));  // paid meanwhile
        result.findViewById(R.id.btn_pay_result_ok).performClick();
        AppStart.await(() -> !"0".contentEquals(shop.mengdouText.getText()));  // the shop shows the coins
        calls.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));  // the shop closed
        AppStart.await(() -> choose.childFragment == null);

        choose.femaleButton.performClick();
        choose.sureButton.performClick();
        assertEquals(2, AppContext.getInstance().getAccount().getSettings().getInt(127, 3));
    }
}
