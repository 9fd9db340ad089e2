/*
 * Drives the phone login flow inside a FlowManagerFragment hosted by a bare activity, with
 * LocalApiServer answering the requests. Each test follows the same pattern. It queues a canned
 * reply for an endpoint, triggers the page's positive action and reads back the recorded request.
 * Then it polls the main looper until the UI or AppContext reflects the reply. showLogin must run
 * first, since currentPage reads the flow field it sets.
 */
package com.lemon.faceu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.uimodule.forceupdate.ForceUpdateActivity;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Login by phone number and resetting a forgotten password by a verification code. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
    /**
     * A canned successful account reply, reused by the login test and by the reset test's
     * verification step. Its faceid and uid are the values those tests later read back from
     * AppContext.
     */
    static final String ACCOUNT = "{\"ret\":0,\"data\":{\"uid\":\"u8\",\"token\":\"t8\",\"nickname\":\"Dan\","
            + "\"faceid\":\"dan_8\",\"phone\":\"13800000008\",\"picfile\":\"\",\"vfile\":\"\",\"sex\":\"1\","
            + "\"ignorefrd\":\"0\",\"mengfrdstatus\":0,\"key\":\"k8\"}}";
    /**
     * Set by showLogin and read by currentPage; it is null until showLogin has run.
     */
    FlowManagerFragment flow;

    /** Hosts the flow of form pages, as the entry screen does. */
    public static class Host extends FragmentActivity implements FlowManagerFragment.OnConfirmListener {
        /**
         * Left empty because these tests never check the confirm result.
         */
        @Override
        public void onConfirmResult(boolean result) {
        }
    }

    /**
     * Obtains the shared LocalApiServer before each test, ahead of any answer being queued.
     */
    @Before
    public void setUp() throws Exception {
        LocalApiServer.get();
    }

    /**
     * Builds a host activity and adds a FlowManagerFragment whose arguments name LoginFragment as
     * the page class and pass the phone and password under extra_data. It returns the first child
     * fragment of that flow.
     */
    LoginFragment showLogin() {
        Bundle data = new Bundle();
        data.putString("phone", "13800000008");
        data.putString("password", "secret8");
        data.putBoolean("need_anim", false);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        flow = new FlowManagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("class", LoginFragment.class);
        args.putBundle("extra_data", data);
        flow.setArguments(args);
        // commitNow attaches the flow synchronously. Idling the main looper then runs posted work
        // before the child page is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, flow).commitNow();
        ShadowLooper.idleMainLooper();
        return (LoginFragment) flow.getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Returns the last entry in the flow's child fragment list. It needs showLogin to have set
     * flow.
     */
    Object currentPage() {
        return flow.getChildFragmentManager().getFragments().get(flow.getChildFragmentManager().getFragments().size() - 1);
    }

    /**
     * Checks the condition first, so one that is already true returns at once. Otherwise it sleeps
     * 20 ms and idles the main looper so posted callbacks run, and fails once 30 seconds pass
     * without the condition turning true.
     */
    static void awaitMain(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("no answer on the main thread", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void anAcceptedPhoneLoginSavesTheAccountAndOpensTheMainPage() throws Exception {
        LoginFragment page = showLogin();
        LocalApiServer.answer("login.php", new MockResponse().setBody(ACCOUNT));
        page.onPositiveClick();

        RecordedRequest request = LocalApiServer.request("login.php");
        String body = request.getBody().readUtf8();
        // The body must carry the phone number but not the plain password text. The assertion
        // message prints the body on failure.
        assertTrue(body, body.contains("13800000008") && !body.contains("secret8"));
        // Waits until AppContext reports the account ready, then checks that it holds the faceid
        // from ACCOUNT.
        awaitMain(() -> AppContext.getInstance().isAccountReady());
        assertEquals("dan_8", AppContext.getInstance().getAccount().getFaceuid());
        page.exitAnimationListener.onAnimationEnd(null);  // Robolectric draws no frame to end the animation
        Intent started = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheTipUnderThePassword() throws Exception {
        final LoginFragment page = showLogin();
        LocalApiServer.answer("login.php", new MockResponse().setBody("{\"ret\":3001}"));
        page.onPositiveClick();
        LocalApiServer.request("login.php");
        // Polls the tip TextView inside the password input until it shows the wrong-password text
        // for ret 3001.
        awaitMain(() -> "密码错误".equals(((android.widget.TextView) page.passwordInput.findViewById(
                com.lemon.faceu.uimodule.R2.IdResources.tv_checkedittext_tips)).getText().toString()));
    }

    @Test
    public void anOutdatedVersionWithAForcedUpdateOpensTheUpdateScreen() throws Exception {
        LoginFragment page = showLogin();
        // ret 1008 with update power 1 is the forced-update reply. Its download URL is expected to
        // reach the started activity as the downloadurl extra.
        LocalApiServer.answer("login.php", new MockResponse().setBody("{\"ret\":1008,\"data\":{\"config\":{\"server\":{\"isnew\":\"1\"},"
                + "\"update\":{\"power\":\"1\",\"picurl\":\"p\",\"downloadurl\":\"https://example.com/app.apk\"}}}}"));
        page.onPositiveClick();
        LocalApiServer.request("login.php");
        final FragmentActivity host = page.getActivity();
        // peek leaves the intent queued, so getNextStartedActivity can consume it on the next
        // line.
        awaitMain(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://example.com/app.apk", started.getStringExtra("downloadurl"));
    }

    @Test
    public void aForgottenPasswordIsResetByTheCodeAndOpensTheMainPage() throws Exception {
        LoginFragment login = showLogin();
        // The forget-password link is expected to put ResetPwdEditFragment last in the flow,
        // prefilled with the login phone.
        login.getView().findViewById(R.id.tv_forget_password).performClick();
        ShadowLooper.idleMainLooper();
        final ResetPwdEditFragment edit = (ResetPwdEditFragment) currentPage();
        // Spaces are removed before comparing, so any grouping the account field shows does not
        // matter.
        assertEquals("13800000008", edit.accountEditText.getAccount().replace(" ", ""));
        edit.passwordEditText.getEditText().setText("newpass8");
        // Replies for all three endpoints the reset flow uses are queued before the click.
        // verifypwdcode.php returns ACCOUNT, so a successful reset also signs in.
        LocalApiServer.answer("isreg.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"isuser\":1}}"));
        LocalApiServer.answer("getpwdcode.php", new MockResponse().setBody("{\"ret\":0}"));
        LocalApiServer.answer("verifypwdcode.php", new MockResponse().setBody(ACCOUNT));
        edit.onPositiveClick();
        // Waits for the verification-code page to be last in the flow, then feeds a four-digit
        // code through its code callback as if it were typed.
        awaitMain(() -> currentPage() instanceof ResetPwdVCodeFragment);
        ((ResetPwdVCodeFragment) currentPage()).codeCallback.onCodeChanged("4321");

        // Each endpoint must have been requested, and the verify request must carry the entered
        // code.
        assertNotNull(LocalApiServer.request("isreg.php"));
        assertNotNull(LocalApiServer.request("getpwdcode.php"));
        RecordedRequest verify = LocalApiServer.request("verifypwdcode.php");
        assertTrue(verify.getBody().readUtf8().contains("4321"));
        final FragmentActivity host = edit.getActivity();
        // After verification the main page is started and the uid from ACCOUNT is in AppContext.
        awaitMain(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("u8", AppContext.getInstance().getAccount().getUid());
    }
}
