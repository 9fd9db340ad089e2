/*
 * Drives OSChooseEntryActivity with LocalApiServer answering its requests. One test saves an
 * account and sets both login flags before the screen starts. It checks that the upload-figure
 * request carries the account token and that QiniuTokenTask's static fields take the reply's
 * values. checkAccount opens the e-mail page, types an account, queues the isreg.php reply and
 * submits; its callers then poll for the tip or prompt text.
 */
package com.lemon.faceu.overseas.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.externalshare.facebook.FacebookLoginActivity;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The entry screen: after a third-party sign-in that may rename the id it fetches a Qiniu upload
 * token; the e-mail page tells an unknown faceu id, and shows the network prompt when the server
 * fails (sign-up and login: overseas/register/EmailSignUpTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {
    /**
     * Obtains the shared server before each test, ahead of any queued answer.
     */
    @Before
    public void setUp() throws Exception {
        LocalApiServer.get();
    }

    /**
     * Sleeps 20 ms between checks with the main looper idled, failing after 30 seconds.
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
    public void aSignInThatNeedsRefreshFetchesTheUploadToken() throws Exception {
        // The account is saved before the activity is built, because the token request is expected
        // during setup.
        AppContext.getInstance().saveAccountInfo("u5", "hal", "hal", "", 1, "tok5", "Hal", "", "key", "", "",
                false, 0, 0);
        // With both flags true the entry screen is expected to request the upload token.
        AppContext.getInstance().setLoginFlags(true, true);
        // The data field is itself a JSON string, escaped inside the outer JSON, holding the file
        // name and the upload token.
        LocalApiServer.answer("uploadfigure.php", new MockResponse().setBody(
                "{\"ret\":0,\"errmsg\":\"\",\"data\":\"{\\\"filename\\\":\\\"f5.jpg\\\",\\\"qiniutoken\\\":\\\"q5\\\"}\"}"));
        Robolectric.buildActivity(OSChooseEntryActivity.class).setup();

        // The request must carry the saved account token tok5.
        RecordedRequest request = LocalApiServer.request("uploadfigure.php");
        assertTrue(request.getBody().readUtf8().contains("tok5"));
        // The task keeps its results in static fields, so the test polls token until the reply has
        // been parsed.
        awaitMain(() -> "q5".equals(QiniuTokenTask.token));
        assertEquals("f5.jpg", QiniuTokenTask.fileName);
    }

    /**
     * A successful isreg.php reply whose isuser field is the given string, for example 0 for an
     * unknown account.
     */
    EmailCheckFragment checkAccount(String account, String isUser) throws Exception {
        return checkAccount(account, new MockResponse().setBody("{\"ret\":0,\"data\":{\"isuser\":\"" + isUser + "\"}}"));
    }

    EmailCheckFragment checkAccount(String account, MockResponse answer) throws Exception {
        // Each call builds a new entry screen. Tapping the e-mail button shows the flow in the
        // popup container, and the flow's first child is the check page.
        OSChooseEntryActivity entry = Robolectric.buildActivity(OSChooseEntryActivity.class).setup().get();
        entry.findViewById(R.id.rl_email_login).performClick();
        ShadowLooper.idleMainLooper();
        FlowManagerFragment flow = (FlowManagerFragment) entry.getSupportFragmentManager()
                .findFragmentById(R.id.fl_popup_windows_container);
        EmailCheckFragment page = (EmailCheckFragment) flow.getChildFragmentManager().getFragments().get(0);
        ((EditText) page.getView().findViewById(R2.IdResources.et_checkedittext_text)).setText(account);
        LocalApiServer.answer("isreg.php", answer);
        // Submitting sends isreg.php. The assertion only confirms the request arrived before the
        // caller inspects the page.
        page.getView().findViewById(R2.IdResources.btn_positive).performClick();
        assertNotNull(LocalApiServer.request("isreg.php"));
        return page;
    }

    @Test
    public void theFacebookButtonStartsItsSignInThroughTheSharePlugin() {
        OSChooseEntryActivity entry = Robolectric.buildActivity(OSChooseEntryActivity.class).setup().get();
        entry.findViewById(R.id.ll_login_fb).performClick();
        // The share plugin's sign-in is started for a result with request code 10.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(FacebookLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(10, started.requestCode);
    }

    @Test
    public void anUnknownFaceuIdIsToldAndStaysOnThePage() throws Exception {
        final EmailCheckFragment page = checkAccount("ivy_7", "0");
        final TextView tips = (TextView) page.getView().findViewById(R2.IdResources.tv_checkedittext_tips);
        // Waits for the tip under the input to show the not-registered text for isuser 0.
        awaitMain(() -> page.getString(R.string.str_faceu_id_not_register).equals(tips.getText().toString()));
    }

    @Test
    public void aServerErrorShowsTheNetworkPromptAndLetsTheUserTryAgain() throws Exception {
        // An HTTP 500 reply. The network-failed prompt shows in the parent flow fragment's view,
        // not in the page.
        final EmailCheckFragment page = checkAccount("ivy@example.com", new MockResponse().setResponseCode(500));
        View flow = page.getParentFragment().getView();
        final TextView prompt = (TextView) flow.findViewById(R2.IdResources.tv_flow_manager_content);
        awaitMain(() -> page.getString(R.string.str_network_failed).equals(prompt.getText().toString()));
        // The positive button is enabled again after the failure, so the user can resubmit.
        assertTrue(page.getView().findViewById(R2.IdResources.btn_positive).isEnabled());
    }
}
