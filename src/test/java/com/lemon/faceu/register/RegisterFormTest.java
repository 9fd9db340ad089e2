/*
 * Tests the phone sign-up pages. Each page is hosted in a FlowManagerFragment inside a bare
 * activity and is answered by LocalApiServer, a MockWebServer that records what is posted. A test
 * queues an answer for a php endpoint, acts on the page, reads the recorded request, and then
 * polls the main looper until the page reacts. The cases cover a wrong code, resend after the
 * countdown, an accepted faceu id that opens the add-friends screen, and both outcomes of the
 * registered-phone check.
 */
package com.lemon.faceu.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.uimodule.addfriends.RegisterAddFriendsActivity;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Sign-up by phone: the verification code and the faceu id pages post to the app's server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFormTest {
    /**
     * The shared server from LocalApiServer; one test takes requests from it directly rather than
     * through LocalApiServer.request.
     */
    MockWebServer server;

    /** Hosts the flow of form pages, as the screens that start a sign-up do. */
    public static class Host extends FragmentActivity implements FlowManagerFragment.OnConfirmListener {
        /**
         * Nothing is done with the confirm result; the tests read page state instead.
         */
        @Override
        public void onConfirmResult(boolean result) {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
    }

    <T> T showPage(Class<T> page, Bundle data) {
        // Builds a fresh host on each call and passes the page class and its data to
        // FlowManagerFragment through the "class" and "extra_data" arguments, from which it
        // creates its first child page.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FlowManagerFragment flow = new FlowManagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("class", page);
        args.putBundle("extra_data", data);
        flow.setArguments(args);
        // commitNow adds the flow at once, and the idle below runs the queued work, so the child
        // page exists before it is looked up.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, flow)
                .commitNow();
        ShadowLooper.idleMainLooper();
        // The first child fragment is taken as the requested page; the cast throws if the flow
        // shows something else.
        return page.cast(flow.getChildFragmentManager().getFragments().get(0));
    }

    /**
     * Checks done every 20 ms, runs main-thread work between checks, and fails with the message
     * once 30 s of wall-clock time have passed.
     */
    void awaitMain(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("no answer on the main thread", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aFourDigitCodeIsPostedAndAWrongOneShowsTheTip() throws Exception {
        Bundle data = new Bundle();
        data.putString("phone", "13800000001");
        final RegisterVCodeFragment page = showPage(RegisterVCodeFragment.class, data);
        // The answer is queued before the code is entered, so it is ready for the single
        // regcode.php post; ret 3004 is the answer this test expects to bring up the code-error
        // tip.
        LocalApiServer.answer("regcode.php", new MockResponse().setBody("{\"ret\":3004}"));

        // Calling the code callback directly with four digits is enough to trigger the post,
        // without typing into the view.
        page.codeCallback.onCodeChanged("1234");

        RecordedRequest request = LocalApiServer.request("regcode.php");
        assertTrue(request.getBody().readUtf8().contains("1234"));
        awaitMain(() -> page.tipsText.getVisibility() == View.VISIBLE);
        // The tip must show the app's code-error text exactly.
        assertEquals("验证码错误", page.tipsText.getText().toString());
    }

    @Test
    public void resendAfterTheCountdownAsksForANewCode() throws Exception {
        Bundle data = new Bundle();
        data.putString("phone", "13800000005");
        data.putString("password", "secret5");
        RegisterVCodeFragment page = showPage(RegisterVCodeFragment.class, data);
        View resend = page.getView().findViewById(com.lemon.faceu.uimodule.R2.IdResources.btn_positive);

        page.lastSendTime -= 31000;  // the countdown reads the wall clock: 31 s have passed
        // One second of looper time lets the countdown see the moved send time and enable the
        // resend button.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(resend.isEnabled());
        resend.performClick();

        // The resend posts to reg.php with the phone number taken from the page's data.
        assertTrue(LocalApiServer.request("reg.php").getBody().readUtf8().contains("13800000005"));
    }

    @Test
    public void anAcceptedIdStartsTheAddFriendsScreenWithTheNewAccount() throws Exception {
        Bundle data = new Bundle();
        data.putString("phone", "13800000002");
        data.putString("regtoken", "rt-9");
        final SetFaceuIdFragment page = showPage(SetFaceuIdFragment.class, data);
        // A successful setid.php answer carrying the new account's uid, token, nickname, faceid
        // and key.
        LocalApiServer.answer("setid.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"uid\":\"u9\",\"token\":\"t9\","
                + "\"nickname\":\"n9\",\"faceid\":\"amy_9\",\"key\":\"k9\"}}"));

        page.faceIdInput.getEditText().setText("amy_9");
        page.onPositiveClick();

        RecordedRequest request = LocalApiServer.request("setid.php");
        String body = request.getBody().readUtf8();
        // Both the typed id and the regtoken from the page data must be in the posted body.
        assertTrue(body, body.contains("amy_9") && body.contains("rt-9"));
        final Host host = (Host) page.getActivity();
        // The started activity is seen on the host's shadow only after main-thread work has run;
        // it must carry the uid and token from the answer, and the host must be finishing.
        awaitMain(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(RegisterAddFriendsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("u9", started.getStringExtra("uid"));
        assertEquals("t9", started.getStringExtra("token"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void aNewPhoneIsCheckedThenRegisteredAndTheCodePageOpens() throws Exception {
        final RegisterInputFragment page = showPage(RegisterInputFragment.class, new Bundle());
        // isuser 0 marks the phone as new, so the page goes on to reg.php; both answers are queued
        // before the click.
        LocalApiServer.answer("isreg.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"isuser\":0}}"));
        LocalApiServer.answer("reg.php", new MockResponse().setBody("{\"ret\":0}"));
        page.accountInput.setAccount("13800000003");
        page.passwordInput.getEditText().setText("secret3");
        page.onPositiveClick();

        // isreg.php is asked first; the reg.php request is then taken straight from the server, 20
        // ms at a time, and any other request taken along the way is dropped from its queue.
        assertNotNull(LocalApiServer.request("isreg.php"));
        final RecordedRequest[] reg = new RecordedRequest[1];
        awaitMain(() -> (reg[0] = server.takeRequest(20, TimeUnit.MILLISECONDS)) != null
                && reg[0].getPath().equals("/api/v3/reg.php"));
        String body = reg[0].getBody().readUtf8();
        // Only the phone number may be in the reg.php body; the password must not appear there.
        assertTrue(body, body.contains("13800000003") && !body.contains("secret3"));
        final FlowManagerFragment flow = (FlowManagerFragment) page.getParentFragment();
        // Each check advances the main looper by one second so delayed page changes can run; the
        // newest child page must become RegisterVCodeFragment.
        awaitMain(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return flow.getChildFragmentManager().getFragments().get(flow.getChildFragmentManager().getFragments().size() - 1)
                    instanceof RegisterVCodeFragment;
        });
    }

    @Test
    public void aRegisteredPhoneOffersTheLoginPageWithWhatWasTyped() throws Exception {
        final RegisterInputFragment page = showPage(RegisterInputFragment.class, new Bundle());
        final FlowManagerFragment flow = (FlowManagerFragment) page.getParentFragment();
        // isuser 1 marks the phone as already registered.
        LocalApiServer.answer("isreg.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"isuser\":1}}"));
        page.accountInput.setAccount("13800000004");
        page.passwordInput.getEditText().setText("secret4");
        page.onPositiveClick();
        assertNotNull(LocalApiServer.request("isreg.php"));
        final android.widget.Button ok = (android.widget.Button) flow.getView().findViewById(
                com.lemon.faceu.uimodule.R2.IdResources.btn_flow_manager_ok);
        // Instead of moving on, the flow's ok button is relabelled with the switch-to-login text.
        awaitMain(() -> page.getString(com.lemon.faceuoversea.R.string.str_switch_to_login).equals(ok.getText().toString()));

        // Clicking it must push the LoginFragment of com.lemon.faceu.login onto the flow.
        ok.performClick();
        awaitMain(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            java.util.List<?> pages = flow.getChildFragmentManager().getFragments();
            return pages.get(pages.size() - 1) instanceof com.lemon.faceu.login.LoginFragment;
        });
        java.util.List<?> pages = flow.getChildFragmentManager().getFragments();
        android.view.View login = ((com.lemon.faceu.login.LoginFragment) pages.get(pages.size() - 1)).getView();
        // Spaces are stripped before comparing, so only the digits of the typed number must match.
        assertEquals("13800000004", ((com.lemon.faceu.uimodule.view.AccountEditText) login.findViewById(
                com.lemon.faceuoversea.R.id.cet_login_account)).getAccount().replace(" ", ""));
    }
}
