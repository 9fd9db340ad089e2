package com.lemon.faceu.overseas.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.overseas.login.EmailCheckFragment;
import com.lemon.faceu.overseas.login.OSChooseEntryActivity;
import com.lemon.faceu.statistics.FaceuStatistics;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Sign-up by e-mail from the entry screen: address, password, mailed code, faceu id, then the main page. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {
    MockWebServer server;
    FlowManagerFragment flow;

    Object await(Class<?> page) throws Exception {
        Callable<Boolean> shown = () -> {
            List<?> pages = flow.getChildFragmentManager().getFragments();
            return page.isInstance(pages.get(pages.size() - 1));
        };
        long end = System.currentTimeMillis() + 10000;
        while (!shown.call()) {
            assertTrue(page + " not shown", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        List<?> pages = flow.getChildFragmentManager().getFragments();
        return pages.get(pages.size() - 1);
    }

    String body(String path) throws Exception {
        okhttp3.mockwebserver.RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        return request.getBody().readUtf8();
    }

    @Test
    public void aNewAddressSignsUpWithTheMailedCodeAndOpensTheMainPage() throws Exception {
        server = LocalApiServer.get();
        StatisticsManager.getInstance();
        FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
        for (String answer : new String[]{"{\"ret\":0,\"data\":{\"isuser\":\"0\"}}", "{\"ret\":0}",
                "{\"ret\":0,\"data\":{\"regtoken\":\"rt4\"}}",
                "{\"ret\":0,\"data\":{\"uid\":\"u4\",\"token\":\"t4\",\"nickname\":\"Eve\",\"faceid\":\"eve_4\"}}"}) {
            server.enqueue(new MockResponse().setBody(answer));
        }

        OSChooseEntryActivity entry = Robolectric.buildActivity(OSChooseEntryActivity.class).setup().get();
        entry.findViewById(R.id.rl_email_login).performClick();
        ShadowLooper.idleMainLooper();
        flow = (FlowManagerFragment) entry.getSupportFragmentManager().findFragmentById(R.id.fl_popup_windows_container);
        EmailCheckFragment check = (EmailCheckFragment) await(EmailCheckFragment.class);
        ((android.widget.EditText) check.getView().findViewById(R.id.cet_login_account)
                .findViewById(com.lemon.faceu.uimodule.R2.IdResources.et_checkedittext_text)).setText("eve@example.com");
        check.getView().findViewById(com.lemon.faceu.uimodule.R2.IdResources.btn_positive).performClick();
        assertTrue(body("/api/v3/isreg.php").contains("eve@example.com"));

        RegisterFragment register = (RegisterFragment) await(RegisterFragment.class);
        register.passwordView.getEditText().setText("secret4");
        register.onPositiveClick();
        String sent = body("/api/v3/reg/mail/submit");
        assertTrue(sent, sent.contains("eve@example.com") && !sent.contains("secret4"));

        RegisterIdentifyCodeFragment code = (RegisterIdentifyCodeFragment) await(RegisterIdentifyCodeFragment.class);
        code.codeCallback.onCodeChanged("5678");
        sent = body("/api/v3/reg/mail/verify");
        assertTrue(sent, sent.contains("eve@example.com") && sent.contains("5678"));

        RegisterSetIdFragment setId = (RegisterSetIdFragment) await(RegisterSetIdFragment.class);
        setId.setIdView.getEditText().setText("eve_4");
        setId.onPositiveClick();
        sent = body("/api/v3/reg/mail/set_faceid");
        assertTrue(sent, sent.contains("eve@example.com") && sent.contains("eve_4") && sent.contains("rt4"));
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(entry).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("eve_4", AppContext.getInstance().getAccount().getFaceuid());
    }
}
