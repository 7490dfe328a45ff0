/*
 * Tests the dashboard (FriendListActivity) and the older FriendListActivityOld against the live
 * backend. Users are logged in with loggedIn, which stores the profile as the login screen would,
 * and messages from other users are injected with send. Assertions read the activity's static
 * lists (itemiList, itemiListGroup, itemiListTopic) and compare them with DBHelper's queries.
 * Failure cases temporarily rewrite API's static URLs and restore them in finally blocks, because
 * later tests read the same fields. Every test starts through start with services bound and no
 * XMPP session left over.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import appconfig.API;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableGroups;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.DataBase.FriendListActivityOld;
import com.dorvevia.shaktichatapp.fragments.FragmentContact;
import com.dorvevia.shaktichatapp.fragments.FragmentGroup;
import com.dorvevia.shaktichatapp.fragments.FragmentTopic;
import com.dorvevia.shaktichatapp.helper.TLStorage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard's lists, sync, search, drawer and chats, and creating a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void start() {
        // Binding services and ending any XMPP session from a previous test gives each dashboard a
        // fresh start.
        Host.bindServices();
        Host.endXmpp();
    }

    /** A user whose broadcasts and photo these tests change; the others only read. */
    static final String[] OWNER = {"V", "3001", "steel@123"};

    /**
     * The same form encoding as ChatScreenTest.api, but for any URL, returning the raw response
     * text and closing the stream.
     */
    static String post(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Stores what LoginActivity stores after getUser, with the real backend's answer. */
    static void loggedIn(String... user) throws Exception {
        // The sap_id is the prefix joined to the number, for example "E" and "1002" giving
        // "E1002".
        JSONObject data = new JSONObject(post(API.GET_USER, "sap_id", user[0] + user[1], "password", user[2], "name", ""))
                .getJSONObject("data");
        TLStorage sto = new TLStorage(Host.app());
        // This call takes number, prefix, password, an order that differs from the array's order.
        sto.setProfileResponse(data, user[1], user[0], user[2]);
        sto.setValueString("VERSION_CODE", "3");
    }

    /** Another user's phone sends one message, as its SyncManager does. */
    static void send(String from, String to, String deliveryType, String text) throws Exception {
        // delivery_type "I" with group_id "0" sends to one user; for "G" the group id is the
        // target itself.
        JSONObject row = new JSONObject().put("id", String.valueOf(System.nanoTime())).put("msg_to", to)
                .put("group_id", deliveryType.equals("G") ? to : "0").put("delivery_type", deliveryType)
                .put("msg_type", "T").put("msg", text);
        post(API.URL_SYNC_MESSEGE_MULTI, "sap_id", from, "data", new JSONArray().put(row).toString());
    }

    /** Logs the user in and opens the dashboard, which binds ContactUpdateService and syncs. */
    static FriendListActivity dashboard(String... user) throws Exception {
        loggedIn(user);
        FriendListActivity a = (FriendListActivity) Host.open(new Intent(Host.app(), FriendListActivity.class));
        // Waits for a non-empty contact list and for sync_status to go false, meaning the sync has
        // finished.
        assertTrue("contacts synced", Host.await(() -> !FriendListActivity.itemiList.isEmpty() && !a.sync_status, 20000));
        return a;
    }

    static DBTableUsers contact(String name) {
        return FriendListActivity.itemiList.stream().filter(u -> u.name.equals(name)).findFirst().orElse(null);
    }

    static DBTableGroups group(List<DBTableGroups> list, String name) {
        return list.stream().filter(g -> g.groupName.equals(name)).findFirst().orElse(null);
    }

    /**
     * Looks only at children that are laid out, so a row that has scrolled off returns null.
     */
    static View row(RecyclerView list, String name) {
        Host.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row the list shows at this position, bound as the RecyclerView binds it. */
    @SuppressWarnings("unchecked")
    static View shown(RecyclerView list, int position) {
        // Builds a new holder of view type 0 and binds the position into it. This checks a row
        // without scrolling, and the rows it reads are all bound as type 0.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static void tab(Activity a, int position) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(position).select();
        Host.idle();
    }

    static void search(FriendListActivity a, String text) {
        // Sets the query without submitting it; the filter takes effect once the main looper
        // idles.
        a.searchViewAndroidActionBar.setQuery(text, false);
        Host.idle();
    }

    static String alertText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns the message only when the latest dialog is a showing AlertDialog, so a progress
        // dialog or a dismissed alert reads as null.
        return d != null && d.isShowing() && d instanceof AlertDialog
                ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void loginFillsTheTabsAndArrivingMessagesRefreshTheirUnreadCounts() throws Exception {
        String name = "Rate card " + System.nanoTime();     // Ravi's broadcast, Asha among its members
        // The broadcast belongs to E1002, with E1001 added as a member, so E1001 sees it in the
        // topic tab.
        String broadcast = ChatScreenTest.api("user/createTopic", "sap_id", "E1002", "topic", name)
                .getJSONArray("data").getJSONObject(0).getString("group_id");
        String asha = ChatScreenTest.api("user/getUser", "sap_id", "E1001", "password", "asha@123", "name", "")
                .getJSONObject("data").getString("id");
        ChatScreenTest.api("user/addmember", "sap_id", "E1002", "group_id", broadcast, "members", asha + ",");
        try (ChatScreenTest.Peer ravi = new ChatScreenTest.Peer("E1002")) {
            FriendListActivity a = LogoutTest.dashboard();     // through the login screen
            // The seeded contact list for this login has six entries.
            assertEquals(6, FriendListActivity.itemiList.size());
            assertNotNull(group(FriendListActivity.itemiListTopic, "Vendor Updates"));
            assertNull(group(FriendListActivity.itemiListGroup, "Vendor Updates"));
            assertFalse("loader hidden", ShadowDialog.getLatestDialog().isShowing());

            String text = "Rates from today " + System.nanoTime();
            send("E1002", "E1001", "I", text);
            // Group "1" is the group listed as Sales Team, as the intent extras checked in another
            // test show.
            send("E1002", "1", "G", text);
            send("E1002", broadcast, "G", text);
            // One new-message notice makes the app fetch all three messages.
            ravi.push("e1001", ChatScreenTest.MSG);
            DBHelper db = new DBHelper(a);
            // each tab shows the unread count the table holds once the three have arrived
            assertTrue(Host.await(() -> db.getCounts("chat", "msg=" + DatabaseUtils.sqlEscapeString(text)) == 3
                    && contact("Ravi Kumar").msg_count == db.selectUsersWithCount().stream()
                            .filter(u -> u.name.equals("Ravi Kumar")).findFirst().get().msg_count
                    && group(FriendListActivity.itemiListGroup, "Sales Team").msg_count == group(db.getGroups(), "Sales Team").msg_count
                    && group(FriendListActivity.itemiListTopic, name).msg_count == group(db.getTopics(), name).msg_count, 15000));

            // shown binds the row directly, so the check holds wherever the sort has placed the
            // contact.
            View ravisRow = shown(FragmentContact.mRecyclerView, FriendListActivity.itemiList.indexOf(contact("Ravi Kumar")));
            assertEquals(View.VISIBLE, ravisRow.findViewById(R.id.notiCounts).getVisibility());
            assertEquals("9810000002", ((TextView) ravisRow.findViewById(R.id.txtPhone)).getText().toString());
            assertEquals(View.VISIBLE, row(FragmentGroup.mRecyclerView, "Sales Team").findViewById(R.id.notiCounts).getVisibility());
            View rateCard = shown(FragmentTopic.mRecyclerView, FriendListActivity.itemiListTopic.indexOf(group(FriendListActivity.itemiListTopic, name)));
            assertEquals(View.VISIBLE, rateCard.findViewById(R.id.notiCounts).getVisibility());
        }
    }

    @Test
    public void menuResyncBringsTheServersChanges() throws Exception {
        FriendListActivity a = dashboard(OWNER);
        String name = "From my other phone " + System.nanoTime();
        post(API.URL_CREATE_TOPIC, "sap_id", OWNER[0] + OWNER[1], "topic", name);
        // The app goes to the background and returns before the menu is used, so the resync starts
        // from a resumed screen.
        Host.home();                           // the user leaves the app and comes back
        Host.backTo(a);

        // R.id.user_name is the menu item that starts a resync.
        shadowOf(a).clickMenuItem(R.id.user_name);
        assertTrue(Host.await(() -> group(FriendListActivity.itemiListTopic, name) != null, 15000));
    }

    @Test
    public void failedSyncStepsShowTheirAlerts() throws Exception {
        String contacts = API.CONTACTS;
        String update = API.GET_CONTACTS;
        try {
            // Pointing the contacts URL at a missing page makes the first sync step fail with its
            // own alert.
            API.CONTACTS = contacts.replace("contacts_sync_copy", "no_such_page");   // the ERP answers 404
            loggedIn("E", "1002", "ravi@123");
            FriendListActivity a = (FriendListActivity) Host.open(new Intent(Host.app(), FriendListActivity.class));
            assertTrue(Host.await(() -> "Unable to get contacts from server".equals(alertText()), 15000));

            API.CONTACTS = contacts;
            // With contacts restored and the update method broken, the resync fails at the next
            // step, and the contact list stays empty.
            API.GET_CONTACTS = update.replace("updatecontacts", "no_such_method");
            shadowOf(a).clickMenuItem(R.id.user_name);
            assertTrue(Host.await(() -> "Unable to sync contact".equals(alertText()), 15000));
            assertTrue(FriendListActivity.itemiList.isEmpty());
        } finally {
            // Restores both static URLs even when an assertion fails.
            API.CONTACTS = contacts;
            API.GET_CONTACTS = update;
        }
    }

    @Test
    public void searchFiltersTheTabInView() throws Exception {
        FriendListActivity a = dashboard("E", "1001", "asha@123");
        search(a, "vendor, ");                 // designation
        assertEquals(2, FriendListActivity.itemiList.size());
        search(a, "9820000002");               // phone
        assertEquals("Patel Agro", FriendListActivity.itemiList.get(0).name);
        search(a, "e1003");                    // ID
        assertEquals("Sunil Rao", FriendListActivity.itemiList.get(0).name);
        search(a, "KUMAR");                    // name
        assertEquals(1, FriendListActivity.itemiList.size());

        tab(a, 1);                             // leaving a tab clears its search
        assertEquals(6, FriendListActivity.itemiList.size());
        search(a, "sales");
        // A search on the group tab leaves one group.
        assertEquals(1, FriendListActivity.itemiListGroup.size());
        tab(a, 2);
        // Switching to tab 2 leaves an empty query box, while the group list keeps its one
        // filtered entry.
        assertEquals("", a.searchViewAndroidActionBar.getQuery().toString());
        search(a, "no such broadcast");
        assertTrue(FriendListActivity.itemiListTopic.isEmpty());
        assertEquals(1, FriendListActivity.itemiListGroup.size());
        tab(a, 1);
        // Returning to tab 1 restores the full topic list.
        assertFalse(FriendListActivity.itemiListTopic.isEmpty());
    }

    @Test
    public void drawerShowsTheUserAndOpensTheProfile() throws Exception {
        FriendListActivity a = dashboard("E", "1001", "asha@123");
        NavigationView nav = a.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("Asha Verma", ((TextView) header.findViewById(R.id.userName)).getText().toString());
        // The drawer header shows the number with an "ID: " prefix, without the letter prefix.
        assertEquals("ID: 1001", ((TextView) header.findViewById(R.id.userEmail)).getText().toString());

        // Choosing the profile item must start ProfileActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_profile, 0);
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void openingAContactOrAGroupStartsItsChat() throws Exception {
        FriendListActivity a = dashboard("E", "1001", "asha@123");
        search(a, "ravi");
        row(FragmentContact.mRecyclerView, "Ravi Kumar").performClick();
        Intent chat = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The intent carries the XMPP id in lower case; the opened screen then sets the upper-case
        // sap id, delivery type "I" and group "0".
        assertEquals("e1002", chat.getStringExtra("chat_user_xmpp"));
        Activity screen = Host.open(chat);
        assertEquals("E1002", ChatActivity.chat_user_id);
        assertEquals("I", ChatActivity.delivery_type);
        assertEquals("0", ChatActivity.group_id);
        assertEquals("Ravi Kumar", ((ChatActivity) screen).getSupportActionBar().getTitle().toString());
        screen.finish();
        // Finishing the chat screen and clearing finished activities lets the next
        // getNextStartedActivity return the group's intent.
        Host.endFinished();

        tab(a, 1);
        row(FragmentGroup.mRecyclerView, "Sales Team").performClick();
        Intent group = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("G", group.getStringExtra("delivery_type"));
        assertEquals("1", group.getStringExtra("group_id"));
        assertEquals("1", group.getStringExtra("chat_user_id"));
        assertEquals("G", group.getStringExtra("group_type"));
    }

    @Test
    public void oldContactListSyncsAndListsTheSameContacts() throws Exception {
        loggedIn("C", "2002", "patel@123");    // the ERP lists two contacts for C2002
        Activity old = Host.open(new Intent(Host.app(), FriendListActivityOld.class));
        // The old screen runs its own sync, so the test polls until both of this user's contacts
        // appear.
        assertTrue(Host.await(() -> FriendListActivityOld.itemiList.size() == 2, 15000));
        assertNotNull(row(FriendListActivityOld.mRecyclerView, "Asha Verma"));
        // The empty-list notice stays hidden when contacts exist.
        assertEquals(View.GONE, old.findViewById(R.id.report_noreport).getVisibility());
    }

    @Test
    public void oldContactListHidesItsLoaderWhenTheErpIsUnreachable() throws Exception {
        String contacts = API.CONTACTS;
        try {
            API.CONTACTS = "https://erp.chatportal.example:9/contacts.htm";     // nothing listens there
            loggedIn("C", "2002", "patel@123");
            Host.open(new Intent(Host.app(), FriendListActivityOld.class));
            // Passes only if the old screen dismisses its progress dialog after the connection
            // fails.
            assertTrue(Host.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000));
        } finally {
            API.CONTACTS = contacts;
        }
    }

    @Test
    public void openingAFoundContactLeavesTheOtherContactsUnreadBadge() throws Exception {
        // The unread message is posted before login, so the dashboard's first sync picks it up.
        send("E1002", "E1001", "I", "Unread " + System.nanoTime());
        FriendListActivity a = LogoutTest.dashboard();
        assertTrue(Host.await(() -> contact("Ravi Kumar").msg_count > 0, 15000));
        DBTableUsers top = FriendListActivity.itemiList.get(0);     // the most unread
        // Opens whichever of the two contacts is not at the top, so the top contact's badge must
        // survive someone else's chat being opened.
        String other = top.name.equals("Ravi Kumar") ? "Sunil Rao" : "Ravi Kumar";
        search(a, other);
        row(FragmentContact.mRecyclerView, other).performClick();
        Host.open(shadowOf(Host.app()).getNextStartedActivity()).finish();
        Host.endFinished();
        // Clearing the search brings the full list back before the top row is checked.
        search(a, "");
        View topRow = shown(FragmentContact.mRecyclerView, FriendListActivity.itemiList.indexOf(top));
        assertEquals(View.VISIBLE, topRow.findViewById(R.id.notiCounts).getVisibility());
    }

    @Test
    public void broadcastTabFabCreatesABroadcast() throws Exception {
        FriendListActivity a = dashboard(OWNER);
        tab(a, 2);
        View fab = a.findViewById(R.id.fab);
        // The floating button shows on the broadcast tab.
        assertEquals(View.VISIBLE, fab.getVisibility());
        String name = "Price list " + System.nanoTime();
        submitBroadcast(fab, name);
        assertTrue(Host.await(() -> group(FriendListActivity.itemiListTopic, name) != null, 15000));
    }

    @Test
    public void blankBroadcastSendsNothingAndARefusalShowsTheServersMessage() throws Exception {
        FriendListActivity a = dashboard(OWNER);
        String name = "Dispatch " + System.nanoTime();
        // Creating this name first makes the later attempt through the dialog a duplicate.
        post(API.URL_CREATE_TOPIC, "sap_id", OWNER[0] + OWNER[1], "topic", name);
        tab(a, 2);
        View fab = a.findViewById(R.id.fab);

        submitBroadcast(fab, "   ");
        // A fixed wait: the condition is never true, so it simply lets any answer arrive before
        // checking that no alert appeared.
        Host.await(() -> false, 1500);
        assertNull(alertText());    // the server would refuse a blank name with an alert

        submitBroadcast(fab, name);
        // A duplicate name brings back the server's refusal text in an alert.
        assertTrue(Host.await(() -> ("You already have a broadcast named " + name).equals(alertText()), 15000));
    }

    static void submitBroadcast(View fab, String text) {
        fab.performClick();
        // The button opens an AlertDialog holding a text box. Typing into it and pressing the
        // positive button submits the broadcast name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textbox)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
