/*
 * Pays through the Alipay and WeChat managers against a local API server that answers each pay
 * endpoint with a canned body. Each test sets the answers, starts a 600 payment and blocks on a
 * listener until a result or status update arrives. The asserts read what the listener recorded
 * and, for Alipay, the bodies the app sent to the order and status endpoints.
 */
package com.lemon.faceu.plugin.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.download.SceneDispatcher;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.pay.alipay.AlipayManager;
import com.lemon.faceu.plugin.pay.weixin.WxinPayManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Paying: the app server's order, then Alipay's or WeChat's answer (their stand-ins never pay). */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * The latch opens on the first onPayResult or onStatusUpdate; onPayCancelled only sets started
     * and leaves the latch closed.
     */
    static class Listener implements PayCallbacks.PayStatusListener {
        final CountDownLatch done = new CountDownLatch(1);
        boolean started;
        int statusCode;
        /**
         * seq is filled from onPayResult's payChannel argument and message from its
         * payDestinations argument, so the asserts compare those values.
         */
        String seq;
        String message;

        @Override
        public void onPayCancelled() {
            started = true;
        }

        @Override
        public void onPayResult(int statusCode, String payChannel, int errCode, String result, String payDestinations) {
            this.statusCode = statusCode;
            this.seq = payChannel;
            this.message = payDestinations;
            done.countDown();
        }

        @Override
        public void onStatusUpdate(String orderSeq, int orderStatus) {
            done.countDown();
        }

        Listener await() throws InterruptedException {
            // Waits at most 30 seconds, and fails with a message rather than reading fields that
            // were never set.
            assertTrue("no pay result", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // This runs before any test calls answer, so the local server is in place first.
        LocalApiServer.get();
        SceneDispatcher dispatcher = AppContext.getInstance().getHttpManager();
    }

    /**
     * Builds a new listener and activity on each call, so repeated calls such as those in
     * refusedWith do not share a latch.
     */
    Listener pay() throws Exception {
        Listener listener = new Listener();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        new AlipayManager(activity, listener).requestPay(600);
        return listener.await();
    }

    @Test
    public void wechatOrderThatCannotReachWeChatIsReportedUnsent() throws Exception {
        // A ret of 0 with the full order data lets the order succeed, so the reported status 4
        // comes from the step after the order.
        LocalApiServer.answer("pay/wxcharge", new MockResponse().setBody("{\"ret\":0,\"data\":{\"appid\":\"wx1\",\"package\":\"Sign=WXPay\","
                + "\"timestamp\":\"1500000000\",\"sign\":\"ab\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
                + "\"noncestr\":\"n1\",\"seq\":\"s2\"}}"));
        Listener listener = new Listener();
        new WxinPayManager(Robolectric.buildActivity(Activity.class).get(), listener).requestPay(600);
        listener.await();

        assertTrue(listener.started);
        assertEquals(4, listener.statusCode);
        assertEquals("s2", listener.seq);
        assertNotNull(LocalApiServer.request("pay/wxcharge"));
    }

    @Test
    public void alipayOrderThatAlipayDoesNotPayEndsAsFailed() throws Exception {
        // The status endpoint answers too, because the Alipay path reports the failed payment back
        // to the server.
        LocalApiServer.answer("pay/alicharge", new MockResponse().setBody("{\"ret\":0,\"data\":{\"seq\":\"s1\",\"prestr\":\"app_id=1\"}}"));
        LocalApiServer.answer("pay/rcd/status", new MockResponse().setBody("{\"ret\":0}"));
        Listener listener = pay();

        assertTrue(listener.started);
        assertEquals(1, listener.statusCode);
        assertEquals("s1", listener.seq);
        // The message string holds Alipay's result status, 4000.
        assertEquals("failed to pay with status:4000", listener.message);
        RecordedRequest order = LocalApiServer.request("pay/alicharge");
        // The amount passed to requestPay, 600, reaches the order request unchanged as "money".
        assertEquals(600, new JSONObject(order.getBody().readUtf8()).getInt("money"));
        RecordedRequest status = LocalApiServer.request("pay/rcd/status");
        JSONObject statusBody = new JSONObject(status.getBody().readUtf8());
        assertEquals("s1", statusBody.getString("seq"));
        // The report names the order's seq from the order answer together with "fail".
        assertEquals("fail", statusBody.getString("status"));
    }

    @Test
    public void refusedAlipayOrdersMapTheServerCode() throws Exception {
        // Each server code gives its own status: 1002 gives 3, 1012 gives 6, and 1001 gives 1.
        assertEquals(3, refusedWith(1002));
        assertEquals(6, refusedWith(1012));
        assertEquals(1, refusedWith(1001));
    }

    int refusedWith(int ret) throws Exception {
        // The body carries only ret and no data, so each code is handled as a refused order.
        LocalApiServer.answer("pay/alicharge", new MockResponse().setBody("{\"ret\":" + ret + "}"));
        return pay().statusCode;
    }
}
