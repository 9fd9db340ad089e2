/*
 * Walks the coin shop from the stranger-call screen. A newly signed-up account opens the calls,
 * goes from the sex choice to the shop, starts an Alipay order and closes the result page without
 * paying. The history must then list exactly that order, unpaid and just made, while the
 * CoinsGroup balance for the user stays at zero.
 */
package com.lemon.faceu.strangervoip;

import static com.lemon.faceu.strangervoip.StrangerCallTest.openCalls;
import static com.lemon.faceu.strangervoip.StrangerCallTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import appserver.CoinsGroup;

/** The coin shop of the stranger calls: an order that nobody pays. */
@RunWith(RobolectricTestRunner.class)
public class CoinShopTest {

    @Test
    public void aCoinOrderStaysUnpaidAndShowsInTheHistory() throws Exception {
        StrangerVoipActivity calls = openCalls(AppStart.signUp("cleo@example.com", "secret1").get());
        calls.findViewById(R.id.tv_stranger_user_operate_choose_sex).performClick();
        // The pay entry sits on the sex choice fragment.
        shown(calls, ChooseTargetGenderFragment.class).payLayout.performClick();
        PayFragment shop = shown(calls, PayFragment.class);
        // The shop loads its three goods asynchronously, so the wait must end before buying.
        AppStart.await(() -> shop.goodsAdapter.getItemCount() == 3);
        shop.aliPayButton.performClick();
        shown(calls, PayResultFragment.class).getView().findViewById(R.id.btn_pay_result_ok).performClick();
        // The shop's result child must be gone before the history is opened.
        AppStart.await(() -> shop.childFragment == null);
        shop.payHistoryText.performClick();
        PayHistoryFragment history = shown(calls, PayHistoryFragment.class);
        AppStart.await(() -> history.payHistoryAdapter.getItemCount() == 1);

        String uid = AppContext.getInstance().getAccount().getUid();
        // The orders CoinsGroup keeps for this user must be exactly the one serial listed in the
        // history.
        assertEquals(CoinsGroup.orders(uid), Collections.singletonList(history.payHistoryAdapter.getItemAt(0).getSerial()));
        assertEquals("not delivered", 1, history.payHistoryAdapter.getItemAt(0).getResult());
        // 600000 ms is ten minutes.
        assertTrue("made now, not in 1970", System.currentTimeMillis() - history.payHistoryAdapter.getItemAt(0).getTimeStamp() < 600000);
        assertEquals(0, CoinsGroup.balance(uid));
    }
}
