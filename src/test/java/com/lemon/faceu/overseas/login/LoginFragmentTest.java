package com.lemon.faceu.overseas.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Login by e-mail and password: the form posts to the server and an accepted login opens the account. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /** Hosts the flow of form pages, as the entry screen does. */
    public static class Host extends FragmentActivity implements FlowManagerFragment.OnConfirmListener {
        @Override
        public void onConfirmResult(boolean result) {
        }
    }

    @Test
    public void anAcceptedPasswordOpensTheAccount() throws Exception {
        MockWebServer server = LocalApiServer.get();

        Bundle data = new Bundle();
        data.putString("account", "alice@example.com");
        data.putString("password", "secret1");
        data.putBoolean("need_anim", false);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        FlowManagerFragment flow = new FlowManagerFragment();
        Bundle args = new Bundle();
        args.putSerializable("class", LoginFragment.class);
        args.putBundle("extra_data", data);
        flow.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, flow).commitNow();
        ShadowLooper.idleMainLooper();
        LoginFragment page = (LoginFragment) flow.getChildFragmentManager().getFragments().get(0);
        assertFalse(AppContext.getInstance().isAccountReady());

        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"data\":{\"uid\":\"u5\",\"token\":\"t5\","
                + "\"nickname\":\"Alice\",\"faceid\":\"alice_5\",\"phone\":\"\",\"picfile\":\"\",\"vfile\":\"\","
                + "\"sex\":\"2\",\"ignorefrd\":\"0\",\"mengfrdstatus\":0,\"key\":\"k5\"}}"));
        page.onPositiveClick();

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/v3/login.php", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("alice@example.com") && !body.contains("secret1"));
        long end = System.currentTimeMillis() + 10000;
        while (!AppContext.getInstance().isAccountReady() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("u5", AppContext.getInstance().getAccount().getUid());
        assertEquals("alice_5", AppContext.getInstance().getAccount().getFaceuid());
    }
}
