package com.lemon.faceu.overseas.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A forgotten e-mail password: the new one is sent, the mailed code confirms it and signs in. */
@RunWith(RobolectricTestRunner.class)
public class ResetMailPasswordTest {

    static void awaitMain(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("no answer on the main thread", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theMailedCodeResetsThePasswordAndOpensTheMainPage() throws Exception {
        MockWebServer server = LocalApiServer.get();
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));
        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"data\":{\"uid\":\"u6\",\"token\":\"t6\","
                + "\"nickname\":\"Fay\",\"faceid\":\"fay_6\",\"key\":\"k6\",\"picfile\":\"\",\"vfile\":\"\","
                + "\"ignorefrd\":\"0\",\"sex\":\"2\",\"mengfrdstatus\":0}}"));

        Bundle data = new Bundle();
        data.putString("account", "fay@example.com");
        data.putBoolean("need_anim", false);
        LoginFragmentTest.Host host = Robolectric.buildActivity(LoginFragmentTest.Host.class).setup().get();
        final FlowManagerFragment flow = new FlowManagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("class", LoginFragment.class);
        args.putBundle("extra_data", data);
        flow.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, flow).commitNow();
        ShadowLooper.idleMainLooper();
        final Callable<Object> top = () -> {
            List<android.support.v4.app.Fragment> pages = flow.getChildFragmentManager().getFragments();
            return pages.get(pages.size() - 1);
        };
        ((LoginFragment) top.call()).getView().findViewById(R.id.tv_forget_password).performClick();
        ShadowLooper.idleMainLooper();

        ResetPasswordFragment reset = (ResetPasswordFragment) top.call();
        assertEquals("fay@example.com", reset.accountEditText.getAccount());
        reset.passwordEditText.getEditText().setText("newpass6");
        reset.onPositiveClick();
        RecordedRequest submit = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/v3/resetpwd/mail/submit", submit.getPath());
        String body = submit.getBody().readUtf8();
        assertTrue(body, body.contains("fay@example.com") && !body.contains("newpass6"));
        awaitMain(() -> top.call() instanceof ResetPwdVCodeFragment);

        ResetPwdVCodeFragment code = (ResetPwdVCodeFragment) top.call();
        code.codeInputListener.onCodeChanged("2468");
        RecordedRequest verify = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/v3/resetpwd/mail/verify", verify.getPath());
        body = verify.getBody().readUtf8();
        assertTrue(body, body.contains("fay@example.com") && body.contains("2468"));
        awaitMain(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("fay_6", AppContext.getInstance().getAccount().getFaceuid());
    }
}
