/*
 * Walks the overseas e-mail sign-up and login through AppStart helpers. One test signs up, lands
 * on MainActivity with the new account, clears it, then logs back in: first a wrong password,
 * which must show the password-error tip, then the right one. Other tests check that a typed
 * address with a trailing space opens the sign-up page, and that the resend button mails a new
 * code once the countdown is over. Each step chains AppStart.page, type and next to find the shown
 * fragment, fill one of its fields and move on.
 */
package com.lemon.faceu.overseas.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.overseas.login.LoginFragment;
import com.lemon.faceu.overseas.login.OSChooseEntryActivity;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import appserver.AppServer;

/**
 * A new user signs up by e-mail from the start with the code the server stand-in printed; on a
 * later start with nobody signed in, a wrong password is refused and the right one logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {

    @Test
    public void signUpWithThePrintedCodeThenLogInAgain() throws Exception {
        assertTrue(AppStart.signUp("eve@example.com", "secret4").get() instanceof MainActivity);
        // The account id is expected to be the part of the address before the at sign.
        assertEquals("eve", AppContext.getInstance().getAccount().getFaceuid());

        // Clears the signed-in account so the next entry starts with nobody signed in.
        AppContext.getInstance().resetAccount();  // signed out
        OSChooseEntryActivity entry = AppStart.mailEntry();
        // Typing only "eve", not the full address, must still lead to the LoginFragment of the
        // existing account.
        AppStart.next(AppStart.type(AppStart.page(entry, com.lemon.faceu.overseas.login.EmailCheckFragment.class),
                R.id.cet_login_account, "eve"));
        LoginFragment login = (LoginFragment) AppStart.page(entry, LoginFragment.class);
        AppStart.next(AppStart.type(login, R.id.cet_login_password, "secret5"));
        android.widget.TextView tip = login.getView().findViewById(com.lemon.faceu.uimodule.R2.IdResources.tv_checkedittext_tips);
        // await keeps polling until the tip text equals the app's password-error string.
        AppStart.await(() -> login.getString(R.string.str_pwd_error).equals(tip.getText().toString()));

        AppStart.next(AppStart.type(login, R.id.cet_login_password, "secret4"));
        // The right password must start MainActivity; after that both the account id and its ready
        // flag are checked.
        AppStart.started(MainActivity.class);
        assertEquals("eve", AppContext.getInstance().getAccount().getFaceuid());
        assertTrue(AppContext.getInstance().isAccountReady());
    }

    @Test
    public void anAddressTypedWithATrailingSpaceOpensTheSignUpPage() throws Exception {
        OSChooseEntryActivity entry = AppStart.mailEntry();
        // Despite the trailing space, the address must count as new: the page looked up next is
        // RegisterFragment.
        AppStart.next(AppStart.type(AppStart.page(entry, com.lemon.faceu.overseas.login.EmailCheckFragment.class),
                R.id.cet_login_account, "fay@example.com "));
        AppStart.page(entry, RegisterFragment.class);
    }

    @Test
    public void resendAfterTheCountdownMailsANewCode() throws Exception {
        OSChooseEntryActivity entry = AppStart.mailEntry();
        AppStart.next(AppStart.type(AppStart.page(entry, com.lemon.faceu.overseas.login.EmailCheckFragment.class),
                R.id.cet_login_account, "gus@example.com"));
        AppStart.next(AppStart.type(AppStart.page(entry, RegisterFragment.class), R.id.pet_register_password, "secret4"));
        RegisterIdentifyCodeFragment codePage = (RegisterIdentifyCodeFragment) AppStart.page(entry, RegisterIdentifyCodeFragment.class);
        View resend = codePage.getView().findViewById(R2.IdResources.btn_positive);
        AppServer server = AppServer.start();
        // sent records how many lines had been printed before the click, so the search below only
        // looks at lines added after it.
        int sent = server.printed.size();
        codePage.startTime -= 31000;  // the countdown reads the wall clock: 31 s have passed
        // One second of looper time lets the countdown see the moved start time and enable the
        // resend button.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(resend.isEnabled());
        resend.performClick();
        // The check passes once any newly printed line mails a code to this same address.
        AppStart.await(() -> {
            synchronized (server) {
                return server.printed.subList(sent, server.printed.size()).stream().anyMatch(l -> l.startsWith("code for gus@example.com: "));
            }
        });
    }
}
