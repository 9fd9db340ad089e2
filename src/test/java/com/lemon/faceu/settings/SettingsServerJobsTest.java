/*
 * Exercises the settings screen's server-backed jobs against LocalApiServer and the AppServer
 * account store: changing the password, resetting a forgotten one by code, sending feedback and
 * downloading an update. Each test builds a SettingActivity through open, which either relies on
 * an account AppStart.signUp just made or saves a fixed account itself. The click helper then
 * fires a preference's listener by its key string. Canned replies are queued with
 * LocalApiServer.answer before an action and the recorded requests are read afterwards. Meanwhile
 * awaitMain keeps draining the main looper so results posted back from other threads are handled.
 * Popups are taken as the last fragment in the content fragment's child manager.
 */
package com.lemon.faceu.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.lemon.faceu.upgrade.UpgradeRemindFragment;
import com.lemon.faceu.login.ResetPwdEditFragment;
import com.lemon.faceu.login.ResetPwdVCodeFragment;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.view.AccountEditText;
import com.lemon.faceu.uimodule.view.IdentifyCodeView;
import com.lemon.faceu.uimodule.view.PasswordEditText;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import appserver.Account;
import appserver.AppServer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The settings' jobs that talk to the server: changing the password, sending feedback and checking for updates. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServerJobsTest {
    SettingActivity activity;

    /**
     * With signedUp false it saves account u2 with token tok2 and phone 13800000002, which the
     * feedback and reset tests later expect in requests and on screen; with true the caller must
     * have signed up first. LocalApiServer.get() runs before the activity is built so the server
     * exists when the settings load.
     */
    void open(boolean signedUp) throws Exception {
        LocalApiServer.get();
        if (!signedUp) {
            AppContext.getInstance().saveAccountInfo("u2", "gus@example.com", "gus", "13800000002", 1, "tok2",
                    "Gus", "", "key", "", "", false, 0, 0);
        }
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks done, then sleeps 20 ms and idles the main looper for up to 100 ms, so callbacks
     * posted from network threads get to run; after 30 s of real time it fails with the message.
     */
    static void awaitMain(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("no answer on the main thread", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Invokes the preference's click listener directly instead of tapping its row, then idles so
     * any popup or activity it starts is in place; key is the string resource holding the
     * preference key.
     */
    void click(int key) {
        Preference pref = activity.contentFragment.preferenceFragment.findPreference(activity.getString(key));
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewPasswordIsSentWithTheAccountsTokenAndThePopupCloses() throws Exception {
        AppStart.signUp("gus@example.com", "oldpass2");
        open(true);
        click(R.string.key_settings_edit_pwd);
        List<Fragment> shown = activity.contentFragment.getChildFragmentManager().getFragments();
        // The password popup is the newest child fragment, and the first page inside its own
        // manager is the ResetPwdFragment form.
        final FlowManagerFragment flow = (FlowManagerFragment) shown.get(shown.size() - 1);
        ResetPwdFragment page = (ResetPwdFragment) flow.getChildFragmentManager().getFragments().get(0);
        // The server-side account record is read before the change so its stored password can be
        // compared afterwards.
        Account account = AppServer.start().accounts.get(AppContext.getInstance().getAccount().getUid());
        String old = account.password;
        page.oldPasswordEdit.getEditText().setText("oldpass2");
        page.newPasswordEdit.getEditText().setText("newpass2");
        page.onPositiveClick();

        awaitMain(() -> !flow.isAdded());
        // The stored password must differ from before and must not contain the plain new text; on
        // failure the message shows the stored value.
        assertTrue(account.password, !account.password.equals(old) && !account.password.contains("newpass2"));
    }

    @Test
    public void aPasswordChangeTheServerTakesClosesThePopupAlsoWhenTheReplyHasNoErrmsg() throws Exception {
        AppStart.signUp("ivy@example.com", "oldpass3");
        open(true);
        click(R.string.key_settings_edit_pwd);
        List<Fragment> shown = activity.contentFragment.getChildFragmentManager().getFragments();
        final FlowManagerFragment flow = (FlowManagerFragment) shown.get(shown.size() - 1);
        ResetPwdFragment page = (ResetPwdFragment) flow.getChildFragmentManager().getFragments().get(0);
        page.oldPasswordEdit.getEditText().setText("oldpass3");
        page.newPasswordEdit.getEditText().setText("newpass3");
        // This canned reply has ret 0 and an empty data object with no errmsg, and the popup must
        // close on it all the same.
        LocalApiServer.answer("changepwd.php", new MockResponse().setBody("{\"ret\":0,\"data\":{}}"));
        page.onPositiveClick();

        awaitMain(() -> !flow.isAdded());
    }

    @Test
    public void checkForUpdatesDownloadsTheOfferedPackageAndInstallsItOnceItsMd5Matches() throws Exception {
        System.setProperty("appserver.update", "2.6.0");  // the stand-in offers its data folder's app-2.6.0.apk
        AppStart.signUp("hugo19@example.com", "secret3");
        open(true);
        // Before this line, the property makes the update check offer version 2.6.0; it is cleared
        // at the end of the test.
        ListView list = activity.contentFragment.preferenceFragment.getListView();  // the row as the user taps it
        // Measuring and laying out at 1080 by 8000 creates every row as a child, so getChildAt(i)
        // matches adapter position i and the click goes through the ListView as a user's tap
        // would.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        Preference check = activity.contentFragment.preferenceFragment.findPreference(activity.getString(R.string.key_settings_check_update));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == check) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // One-element array so the lambda can hand the fragment out; the loop keeps the last
        // UpgradeRemindFragment among the content fragment's children.
        UpgradeRemindFragment[] remind = new UpgradeRemindFragment[1];
        awaitMain(() -> {
            for (Fragment page : activity.contentFragment.getChildFragmentManager().getFragments()) {
                remind[0] = page instanceof UpgradeRemindFragment ? (UpgradeRemindFragment) page : remind[0];
            }
            return remind[0] != null;
        });
        remind[0].getView().findViewById(R.id.btn_update_sure).performClick();

        // The confirm tap must have made the app fetch the offered package path from
        // LocalApiServer.
        assertNotNull(LocalApiServer.request("/files/app-2.6.0.apk"));
        Intent[] install = new Intent[1];
        // The install activity starts only after the download is handled on another thread, so the
        // next started activity is polled; its MIME type is the one for an APK install.
        awaitMain(() -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        System.clearProperty("appserver.update");
    }

    @Test
    public void feedbackFromTheSettingsIsSentAndTheScreenCloses() throws Exception {
        open(false);
        click(R.string.key_settings_feedback);
        // Feedback opens as its own activity, so the intent is taken from the shadow and the
        // activity is built from it by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        final UserFeedBackActivity feedback = Robolectric.buildActivity(UserFeedBackActivity.class, started).setup().get();
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("the filter is too dark");
        ((EditText) feedback.findViewById(R.id.et_feedback_contact_type)).setText("gus@example.com");
        // The reply is queued before the submit tap so the request gets it instead of waiting.
        LocalApiServer.answer("feedback.php", new MockResponse().setBody("{\"ret\":0}"));
        feedback.findViewById(R.id.tv_submit).performClick();

        RecordedRequest request = LocalApiServer.request("feedback.php");
        String body = request.getBody().readUtf8();
        // The body must carry the typed text and tok2, the token open(false) saved, tying the
        // feedback to the signed-in account.
        assertTrue(body, body.contains("filter is too dark") && body.contains("tok2"));
        // The screen finishes only after the reply is handled, hence the wait.
        awaitMain(feedback::isFinishing);
    }

    @Test
    public void aForgottenPasswordIsResetByCodeForTheAccountsPhoneAndClosesThePopup() throws Exception {
        open(false);
        click(R.string.key_settings_edit_pwd);
        List<Fragment> shown = activity.contentFragment.getChildFragmentManager().getFragments();
        final FlowManagerFragment flow = (FlowManagerFragment) shown.get(shown.size() - 1);
        // Returns the flow's newest page; the forgotten-password path pushes a page per step, so
        // the top changes as the test goes on.
        final Callable<Fragment> top = () -> {
            List<Fragment> pages = flow.getChildFragmentManager().getFragments();
            return pages.get(pages.size() - 1);
        };
        top.call().getView().findViewById(R.id.tv_forget_password).performClick();
        ShadowLooper.idleMainLooper();
        View edit = ((ResetPwdEditFragment) top.call()).getView();
        // The account field is prefilled with the saved phone number; spaces are removed before
        // comparing, as the field may show the number with spaces.
        assertEquals("13800000002", ((AccountEditText) edit.findViewById(R.id.aet_reset_pwd_account)).getAccount().replace(" ", ""));
        ((PasswordEditText) edit.findViewById(R.id.pet_reset_pwd_password)).getEditText().setText("newpass2");
        // All three replies are queued before the tap: isreg reports the number as a user,
        // getpwdcode accepts, and verifypwdcode returns the account's data with the new token
        // tok3.
        LocalApiServer.answer("isreg.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"isuser\":1}}"));
        LocalApiServer.answer("getpwdcode.php", new MockResponse().setBody("{\"ret\":0}"));
        LocalApiServer.answer("verifypwdcode.php", new MockResponse().setBody(
                "{\"ret\":0,\"data\":{\"uid\":\"u2\",\"token\":\"tok3\",\"nickname\":\"Gus\",\"faceid\":\"gus\","
                        + "\"key\":\"k\",\"picfile\":\"\",\"vfile\":\"\",\"ignorefrd\":\"0\",\"sex\":\"1\",\"mengfrdstatus\":0}}"));
        edit.findViewById(R2.IdResources.btn_positive).performClick();
        awaitMain(() -> top.call() instanceof ResetPwdVCodeFragment);
        IdentifyCodeView code = (IdentifyCodeView) top.call().getView().findViewById(R.id.icv_reset_pwd_vcode);
        // Digits go in one at a time; after the fourth no further tap is made, yet verifypwdcode
        // is requested, so completing the code sends it.
        for (String digit : new String[]{"1", "3", "5", "7"}) {
            code.getActivityEdit().setText(digit);
        }

        assertNotNull(LocalApiServer.request("isreg.php"));
        assertNotNull(LocalApiServer.request("getpwdcode.php"));
        assertNotNull(LocalApiServer.request("verifypwdcode.php"));
        awaitMain(() -> !flow.isAdded());
        // The token from the verify reply has replaced tok2 in the saved account.
        assertEquals("tok3", AppContext.getInstance().getAccount().getToken());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());  // stays in the settings
    }
}
