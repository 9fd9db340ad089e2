package com.lemon.faceu.fragment;

import static com.lemon.faceu.data.TwoPhones.idle;
import static com.lemon.faceu.data.TwoPhones.next;
import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactStorage;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.widget.VerifyChangePhoneFragment;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * From the contacts page: a user found by ID is asked, accepts on the other phone, and becomes a
 * contact; an e-mail account's phone contacts ask for a phone number first, whose wrong code is told.
 */
@RunWith(RobolectricTestRunner.class)
// the request's page reads the own contact, which the app fetches at the JVM's first sign-up only
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendRequestTest {

    @Test
    public void aUserFoundByIdAndAskedAcceptsAndBecomesAContact() throws Exception {
        TwoPhones phones = new TwoPhones();
        phones.main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        phones.main.findViewById(R.id.view_entrance_add_friend).performClick();
        Activity add = next(phones.main, AddFriendActivity.class);
        add.findViewById(R.id.rl_search_bar).performClick();
        EditText search = (EditText) add.findViewById(R.id.edittext_layout_searchuser);
        search.setText("bob");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View action = add.findViewById(R.id.btn_searchuser_result_item_action);
        until(() -> action.getVisibility() == View.VISIBLE);
        action.performClick();
        idle(500);
        add.findViewById(R.id.btn_positive).performClick();  // with the words it starts with: "I am" and the own name

        JSONObject asked = until(() -> phones.messages().optJSONObject(0));
        assertEquals(20, asked.getInt("t"));
        assertEquals("我是amy", asked.getString("m"));
        assertEquals(0, phones.post("repapplyfrd.php", "fuid", asked.getString("u"), "agree", "1").getInt("ret"));

        ContactStorage contacts = AppContext.getInstance().getAccount().getContactStorage();
        assertNull(contacts.getContact(phones.otherUid));
        phones.pullToRefresh();
        assertEquals("bob", until(() -> contacts.getContact(phones.otherUid)).getNickname());
    }

    @Test
    public void aWrongCodeOnTheBindPhonePageShowsTheTip() throws Exception {
        TwoPhones phones = new TwoPhones("pia", "pib");
        phones.main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        phones.main.findViewById(R.id.view_entrance_add_friend).performClick();
        AddFriendActivity add = next(phones.main, AddFriendActivity.class);
        ((ExpandableListView) add.findViewById(R.id.explistview)).performItemClick(null, 1, 0);  // phone contacts
        Fragment flow = until(() -> top(add.getSupportFragmentManager().findFragmentById(R.id.fl_content_container)));
        AppStart.type(until(() -> top(flow)), R2.IdResources.cet_change_phone_account, "13912345678");
        Fragment verify = until(() -> top(flow) instanceof VerifyChangePhoneFragment ? top(flow) : null);
        String code = AppStart.code("13912345678");
        AppStart.typeCode(verify, R2.IdResources.icv_reset_pwd_vcode, code.equals("0000") ? "1111" : "0000");
        View tip = verify.getView().findViewById(R2.IdResources.tv_reset_pwd_vcode_tips);
        until(() -> tip.getVisibility() == View.VISIBLE);
    }

    /** The page that this one shows on top of it, once there is one with its view. */
    static Fragment top(Fragment page) {
        List<Fragment> pages = page.getChildFragmentManager().getFragments();
        return pages.isEmpty() || pages.get(pages.size() - 1).getView() == null ? null : pages.get(pages.size() - 1);
    }
}
