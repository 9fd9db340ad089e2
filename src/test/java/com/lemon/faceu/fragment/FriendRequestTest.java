/*
 * Drives the add-friend screens with two accounts: TwoPhones signs one into the app and posts
 * server calls as the other, while until and idle wait on background work. The tests search for a
 * user and send or accept a request, bind a phone number through a code page before phone contacts
 * show, check that a digit typed after a full number does not ask for a second code, and find
 * nearby people from a location. Helpers read a contact row's action, stand in for the system
 * address book and return a fragment's topmost child page. The tests run in name order.
 */
package com.lemon.faceu.fragment;

import static com.lemon.faceu.data.TwoPhones.idle;
import static com.lemon.faceu.data.TwoPhones.next;
import static com.lemon.faceu.data.TwoPhones.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import appserver.AppServer;

/**
 * From the contacts page: a user found by ID is asked, accepts on the other phone, and becomes a
 * contact; an e-mail account's phone contacts ask for a phone number first, whose wrong code is told,
 * and then show a user in the address book with "add", and once a friend with "added"; people
 * nearby show at a place west of Greenwich too.
 */
@RunWith(RobolectricTestRunner.class)
// the request's page reads the own contact, which the app fetches at the JVM's first sign-up only
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendRequestTest {

    @Test
    public void aUserFoundByIdAndAskedAcceptsAndBecomesAContact() throws Exception {
        TwoPhones phones = new TwoPhones();
        // Opens the contacts tab and then the add-friend entrance; Robolectric does not start the
        // new activity, so its recorded intent is built into one by hand.
        phones.main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        phones.main.findViewById(R.id.view_entrance_add_friend).performClick();
        ActivityController<AddFriendActivity> screen = Robolectric.buildActivity(AddFriendActivity.class, shadowOf(phones.main).getNextStartedActivity()).setup();
        Activity add = screen.get();
        add.findViewById(R.id.rl_search_bar).performClick();
        EditText search = (EditText) add.findViewById(R.id.edittext_layout_searchuser);
        search.setText("bob");
        // Sending the search editor action starts the search the way the keyboard's search key
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View action = add.findViewById(R.id.btn_searchuser_result_item_action);
        until(() -> action.getVisibility() == View.VISIBLE);
        action.performClick();
        // Gives the request dialog time to open before its positive button is clicked.
        idle(500);
        add.findViewById(R.id.btn_positive).performClick();  // with the words it starts with: "I am" and the own name

        JSONObject asked = until(() -> phones.messages().optJSONObject(0));
        // The first message the other account receives has type 20 and carries the default
        // greeting built from the asker's own name.
        assertEquals(20, asked.getInt("t"));
        assertEquals("我是amy", asked.getString("m"));
        // The other account accepts through the server directly, using the asker's uid taken from
        // the message's "u" field.
        assertEquals(0, phones.post("repapplyfrd.php", "fuid", asked.getString("u"), "agree", "1").getInt("ret"));

        ContactStorage contacts = AppContext.getInstance().getAccount().getContactStorage();
        // Before a refresh the new friend is not stored yet; it only arrives after pull-to-refresh
        // syncs the contacts.
        assertNull(contacts.getContact(phones.otherUid));
        phones.pullToRefresh();
        assertEquals("bob", until(() -> contacts.getContact(phones.otherUid)).getNickname());
        screen.pause();  // left: its contacts list no longer hears of the next test's bound phone
    }

    @Test
    public void aUserWhoAskedIsAcceptedFromTheSearchAndBecomesAContactThoughTheSearchIsEmptiedMeanwhile() throws Exception {
        TwoPhones phones = new TwoPhones("cla", "clb");
        // The other account sends the request first, so the search result offers to accept instead
        // of to add.
        phones.post("applyfrd.php", "fuid", AppContext.getInstance().getAccount().getUid(), "srctype", "0", "msg", "hi");
        phones.pullToRefresh();
        phones.main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        phones.main.findViewById(R.id.view_entrance_add_friend).performClick();
        ActivityController<AddFriendActivity> screen = Robolectric.buildActivity(AddFriendActivity.class, shadowOf(phones.main).getNextStartedActivity()).setup();
        Activity add = screen.get();
        add.findViewById(R.id.rl_search_bar).performClick();
        EditText search = (EditText) add.findViewById(R.id.edittext_layout_searchuser);
        search.setText("clb");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView accept = (TextView) add.findViewById(R.id.btn_searchuser_result_item_action);
        until(() -> accept.getVisibility() == View.VISIBLE && "接受".equals(accept.getText().toString()));
        accept.performClick();
        // The search is cleared and run empty before the accept answer returns; the contact must
        // still be stored and the empty-result view must show.
        add.findViewById(R.id.imageview_layout_searchuser_clear).performClick();  // and an empty search before the answer
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        until(() -> AppContext.getInstance().getAccount().getContactStorage().getContact(phones.otherUid));
        assertEquals(View.VISIBLE, add.findViewById(R.id.rl_searchuser_result_none).getVisibility());
        screen.pause();
    }

    @Test
    public void aWrongCodeOnTheBindPhonePageShowsTheTipThenThePhoneContactsShowWhoIsAFriend() throws Exception {
        TwoPhones phones = new TwoPhones("pia", "pib");
        // Binds the other account to the number that the AddressBook provider returns with a
        // country prefix and spaces; the row can only show that account if the two forms are
        // matched.
        phones.post("getnewphonecode.php", "phone", "13912345679");  // the other phone's number
        phones.post("verifynewphone.php", "vcode", AppStart.code("13912345679"));
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        phones.main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        phones.main.findViewById(R.id.view_entrance_add_friend).performClick();
        AddFriendActivity add = next(phones.main, AddFriendActivity.class);
        ExpandableListView list = (ExpandableListView) add.findViewById(R.id.explistview);
        // Group 1 is phone contacts; the signed-in account has no phone bound yet, so a bind-phone
        // flow opens first.
        list.performItemClick(null, 1, 0);  // phone contacts
        Fragment flow = until(() -> top(add.getSupportFragmentManager().findFragmentById(R.id.fl_content_container)));
        AppStart.type(until(() -> top(flow)), R2.IdResources.cet_change_phone_account, "13912345678");
        Fragment verify = until(() -> top(flow) instanceof VerifyChangePhoneFragment ? top(flow) : null);
        String code = AppStart.code("13912345678");
        // The typed code is whichever of "0000" and "1111" differs from the real one, so it is
        // always wrong.
        AppStart.typeCode(verify, R2.IdResources.icv_reset_pwd_vcode, code.equals("0000") ? "1111" : "0000");
        View tip = verify.getView().findViewById(R2.IdResources.tv_reset_pwd_vcode_tips);
        until(() -> tip.getVisibility() == View.VISIBLE);

        verify.getView().findViewById(R2.IdResources.btn_reset_pwd_clear).performClick();
        // The field is cleared first so the correct code is typed from the start and not appended
        // to the wrong one.
        AppStart.typeCode(verify, R2.IdResources.icv_reset_pwd_vcode, code);  // the page closes and the contacts open
        until(() -> list.isGroupExpanded(1));
        assertEquals("add", action(list));
        // After befriending, the group is collapsed and expanded again so that its rows are
        // rebuilt with the new status.
        phones.befriend();
        list.performItemClick(null, 1, 0);  // closed
        list.performItemClick(null, 1, 0);  // and opened again
        until(() -> list.isGroupExpanded(1));
        assertEquals("已添加", action(list));
    }

    @Test
    public void bindPhonePageTextsNoSecondCodeForADigitTypedAfterTheWholeNumber() throws Exception {
        TwoPhones phones = new TwoPhones("pda", "pdb");
        phones.main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        phones.main.findViewById(R.id.view_entrance_add_friend).performClick();
        AddFriendActivity add = next(phones.main, AddFriendActivity.class);
        ((ExpandableListView) add.findViewById(R.id.explistview)).performItemClick(null, 1, 0);  // phone contacts
        Fragment flow = until(() -> top(add.getSupportFragmentManager().findFragmentById(R.id.fl_content_container)));
        // Types the full 11-digit number, which moves the flow on to the code page, then types it
        // again with one extra digit.
        Fragment page = AppStart.type(until(() -> top(flow)), R2.IdResources.cet_change_phone_account, "13800001111");
        AppStart.type(page, R2.IdResources.cet_change_phone_account, "138000011112");
        until(() -> top(flow) instanceof VerifyChangePhoneFragment);
        // Gives a second code request time to show up in the server's log before the lines are
        // counted.
        idle(1000);
        // Exactly one log line may announce a code for the 11-digit number.
        assertEquals(1, AppServer.start().printed.stream().filter(line -> line.startsWith("code for 13800001111")).count());
    }

    @Test
    public void nearbyPeopleShowAtAPlaceWestOfGreenwich() throws Exception {
        TwoPhones phones = new TwoPhones("nia", "nib");
        // The other account reports its position to the server; the negative longitude puts it
        // west of Greenwich.
        phones.post("neighbor.php", "lat", 40.7128, "lng", -74.006);  // the other phone in New York
        // The permissions are granted up front, so the app can read the last known location
        // without a system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // About a thousandth of a degree away in both latitude and longitude, and stamped with the
        // current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);  // this phone a street away
        here.setLatitude(40.7138);
        here.setLongitude(-74.007);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        phones.main.findViewById(R.id.rl_layout_three_tab_right).performClick();
        phones.main.findViewById(R.id.view_entrance_add_friend).performClick();
        AddFriendActivity add = next(phones.main, AddFriendActivity.class);
        ExpandableListView list = (ExpandableListView) add.findViewById(R.id.explistview);
        list.performItemClick(null, 0, 0);  // people nearby
        // Taps the allow button on the permission page, then confirms the location tip dialog once
        // it opens.
        until(() -> (View) add.findViewById(R.id.rl_fragment_empower_complete)).performClick();  // allow
        until(() -> ShadowDialog.getLatestDialog() == null ? null
                : (View) ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_location_tip_sure)).performClick();

        assertEquals("nib", until(() -> {
            // The row is built straight from the adapter because the list is never laid out; until
            // retries while the row has no name view yet.
            View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
            TextView name = row.findViewById(R.id.tv_people_nearby_showname);
            return name == null ? null : name.getText().toString();
        }));
    }

    /** The first phone contact's row as the list draws it: "add" for its add button, else its status. */
    static String action(ExpandableListView list) {
        // Builds child 0 of group 1, which is the first phone contact, and reports "add" while the
        // add button shows, otherwise the status text.
        View row = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        TextView status = row.findViewById(R.id.tv_pinnedlist_phone_action_add);
        return row.findViewById(R.id.btn_pinnedlist_phone_action_add).getVisibility() == View.VISIBLE ? "add" : status.getText().toString();
    }

    /** The phone's address book, holding the other phone's number. */
    public static class AddressBook extends ContentProvider {
        /**
         * Every query answers the same single row, whatever the uri, selection or order, and
         * values are filled by column name into a cursor shaped by the requested projection.
         * Writes change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.newRow().add(Phone.CONTACT_ID, 1).add(Phone.DISPLAY_NAME, "Pib").add(Phone.NUMBER, "+86 139 1234 5679");
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The page that this one shows on top of it, once there is one with its view. */
    static Fragment top(Fragment page) {
        List<Fragment> pages = page.getChildFragmentManager().getFragments();
        // Returns null while there is no child page or the last one has no view yet, so until
        // keeps waiting until the page is drawn.
        return pages.isEmpty() || pages.get(pages.size() - 1).getView() == null ? null : pages.get(pages.size() - 1);
    }
}
