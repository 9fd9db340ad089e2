package com.lemon.faceu.fragment;

import static com.lemon.faceu.data.TwoPhones.idle;
import static com.lemon.faceu.data.TwoPhones.next;
import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactStorage;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceuoversea.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the contacts page: a user found by ID is asked, accepts on the other phone, and becomes a contact. */
@RunWith(RobolectricTestRunner.class)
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
}
