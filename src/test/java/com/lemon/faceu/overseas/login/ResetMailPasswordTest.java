/*
 * Drives the forgotten-password path for an e-mail account through the real entry screens and
 * checks the result on both ends. A signed-up, then signed-out user types the address, follows the
 * forget link, enters a new password and then the mailed code. The test passes only if the main
 * screen starts, the signed-in account is the same user, and the server now holds the salted hash
 * of the new password.
 */
package com.lemon.faceu.overseas.login;

import static org.junit.Assert.assertEquals;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

/** A forgotten e-mail password: the new one is sent, the mailed code confirms it and signs in. */
@RunWith(RobolectricTestRunner.class)
public class ResetMailPasswordTest {

    @Test
    public void theMailedCodeResetsThePasswordAndOpensTheMainPage() throws Exception {
        AppStart.signUp("fay@example.com", "oldpass6");
        // Signing out after sign-up lets the flow below start from the entry screens while the
        // server still knows the account.
        AppContext.getInstance().resetAccount();  // signed out
        OSChooseEntryActivity entry = AppStart.mailEntry();
        AppStart.next(AppStart.type(AppStart.page(entry, EmailCheckFragment.class), R.id.cet_login_account, "fay@example.com"));
        AppStart.page(entry, LoginFragment.class).getView().findViewById(R.id.tv_forget_password).performClick();
        // The new password is chosen before any code is typed, so the code page only confirms a
        // change that has already been entered.
        AppStart.next(AppStart.type(AppStart.page(entry, ResetPasswordFragment.class), R.id.pet_reset_pwd_password, "newpass6"));
        // The code comes from the server side for this address, so the test needs no mailbox.
        AppStart.typeCode(AppStart.page(entry, ResetPwdVCodeFragment.class), R.id.icv_reset_pwd_vcode, AppStart.code("fay@example.com"));

        AppStart.started(MainActivity.class);
        String uid = AppContext.getInstance().getAccount().getUid();
        assertEquals("fay", AppContext.getInstance().getAccount().getFaceuid());
        // The server keeps the salted MD5 of the password, so this compares hashes; the old
        // password's hash would fail it.
        assertEquals(CommonUtils.saltedMd5("newpass6"), AppServer.start().accounts.get(uid).password);
    }
}
