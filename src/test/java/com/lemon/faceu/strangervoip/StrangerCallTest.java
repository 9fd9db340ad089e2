package com.lemon.faceu.strangervoip;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lemon.faceu.activity.ChooseSexActivity;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Stranger calls from the contacts page: a stranger waiting on another phone is matched. */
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
}
