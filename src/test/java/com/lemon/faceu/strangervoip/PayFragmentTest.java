/*
 * Tests PayFragment, the coin shop, and the pay history loader against LocalApiServer, whose
 * dispatcher is replaced in setUp to answer by request path. The price list can be switched to a
 * 500 through goodsAnswer, and the balance is always 70. Each history request records the page it
 * asked for and answers with an offset four past it, with more pages only after page 1. Shop tests
 * open PayFragment in a bare FuActivity host and wait by polling while running main-thread work.
 */
package com.lemon.faceu.strangervoip;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.pay.PayHistoryResponse;
import com.lemon.faceu.strangervoip.loader.PagedLoader;
import com.lemon.faceu.uimodule.base.FuActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coin shop of the stranger calls: goods and balance from the server, and the purchase history
 * loaded page by page at the server's offsets.
 */
@RunWith(RobolectricTestRunner.class)
public class PayFragmentTest {
    /**
     * Two goods; the second sets wxpay_disabled, which the first test expects to turn off
     * wxPayButton once that goods is picked.
     */
    static final String GOODS = "{\"ret\":0,\"data\":{\"goods\":["
            + "{\"goods_id\":\"11\",\"value_text\":\"60\",\"money_text\":\"6\"},"
            + "{\"goods_id\":\"12\",\"value_text\":\"300\",\"money_text\":\"30\",\"wxpay_disabled\":true}]}}";

    public static class HostActivity extends FuActivity {
        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }
    }

    MockWebServer server;
    /**
     * Setting this to null before opening the shop makes the price list request fail with a 500.
     */
    String goodsAnswer = GOODS;
    /**
     * The pages the history requests asked for, in order, as strings.
     */
    List<String> historyPagesAsked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // Every body is parsed as JSON before the path is looked at, so a body that is
                    // not JSON gets a 400 through the catch.
                    JSONObject body = new JSONObject(request.getBody().readUtf8());
                    switch (request.getPath()) {
                        case "/api/v3/pay/pricelist":
                            return goodsAnswer == null ? new MockResponse().setResponseCode(500)
                                    : new MockResponse().setBody(goodsAnswer);
                        case "/api/v3/pay/user/balance":
                            return new MockResponse().setBody("{\"ret\":0,\"data\":{\"money\":70}}");
                        case "/api/v3/pay/charge/list":
                            int page = body.getInt("page");
                            historyPagesAsked.add(String.valueOf(page));
                            // Worked example: page 1 answers offset 5, has_more true and serial
                            // s1; page 6 answers offset 10, has_more false and serial s6.
                            return new MockResponse().setBody("{\"ret\":0,\"data\":{\"offset\":" + (page + 4)
                                    + ",\"has_more\":" + (page == 1) + ",\"list\":[{\"serial\":\"s" + page + "\"}]}}");
                        default:
                            // Any other path gets a 404.
                            return new MockResponse().setResponseCode(404);
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        AppContext core = AppContext.getInstance();
        // Saves u1 as the signed-in user before any shop is opened.
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
    }

    /**
     * Polls up to 250 times every 20 ms (about 5 s) and returns without failing; the assertions
     * after it catch a timeout.
     */
    void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts PayFragment in a fresh host and finds it among the host's fragments; throws if it is
     * not there.
     */
    PayFragment openShop() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.startFragment(0, PayFragment.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PayFragment) {
                return (PayFragment) fragment;
            }
        }
        throw new AssertionError("the shop is not shown");
    }

    @Test
    public void goodsAndBalanceFromTheServerAreShown() throws Exception {
        final PayFragment shop = openShop();
        // Waits for both conditions, since the goods and the balance come from separate requests.
        waitFor(() -> shop.goodsAdapter.getItemCount() == 2 && "70".contentEquals(shop.mengdouText.getText()));

        assertEquals(2, shop.priceList.getAdapter().getItemCount());
        assertEquals("70", shop.mengdouText.getText().toString());
        assertEquals(View.VISIBLE, shop.wxPayButton.getVisibility());
        assertEquals(View.GONE, shop.loadingView.getVisibility());
        // The first goods is selected by default.
        assertEquals("11", shop.getSelectedGoods().getGoodsId());
        // the list is kept to be shown at once next time
        assertTrue(AppContext.getInstance().getAccount().getSettings().getString(125, "").contains("\"goods_id\":\"11\""));

        // Picking the second goods, which has wxpay disabled, must turn off wxPayButton while
        // aliPayButton stays on.
        shop.goodsSelectListener.onItemClick(1);
        assertEquals(1, shop.goodsWrapperAdapter.getSelectedPosition());
        assertFalse(shop.wxPayButton.isEnabled());
        assertTrue(shop.aliPayButton.isEnabled());
    }

    @Test
    public void goodsInsertedIntoTheListReachTheShownList() {
        final List<String> notices = new ArrayList<>();
        MengdouAdapter goods = new MengdouAdapter(null);
        // SelectionAdapter wraps the goods adapter, and range inserts on the inner adapter must
        // reach its own observers with the same start and count.
        new SelectionAdapter(goods).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notices.add(positionStart + "+" + itemCount);
            }
        });
        goods.notifyItemRangeInserted(0, 2);
        assertEquals("[0+2]", notices.toString());
    }

    @Test
    public void failedGoodsRequestWithNothingCachedOffersAReload() throws Exception {
        goodsAnswer = null;
        final PayFragment shop = openShop();
        // After the failed request the reload layout shows; the second wait, after 2.1 s of looper
        // time, checks it is still shown once any delayed work has run.
        waitFor(() -> shop.reloadLayout.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> shop.reloadLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, shop.reloadLayout.getVisibility());
        assertEquals(View.GONE, shop.loadingView.getVisibility());
    }

    @Test
    public void historyPagesFollowTheServersOffsetUntilNoMore() throws Exception {
        final List<String> results = new ArrayList<>();
        PriceListAdapter loader = new PriceListAdapter();
        loader.addListener(new PagedLoader.ResponseCallback<PayHistoryResponse>() {
            @Override
            public void onError(int result, int page, Throwable exception, PayHistoryResponse data) {
                results.add("error " + result);
            }

            @Override
            public void onSuccess(int page, boolean hasMore, PayHistoryResponse data) {
                results.add(data.getData().getItems().get(0).getSerial() + " next " + page + " more " + hasMore);
            }
        });
        // Each load is awaited before the next, so the page asked follows the previous answer's
        // offset: 1, then 6.
        loader.load();
        waitFor(() -> results.size() == 1);
        loader.load();
        waitFor(() -> results.size() == 2);
        // After has_more false, this load sends no request and reports error -6; no wait follows
        // it, so the error is reported before load returns.
        loader.load();

        assertEquals("[1, 6]", historyPagesAsked.toString());
        assertEquals("[s1 next 5 more true, s6 next 10 more false, error -6]", results.toString());
    }
}
