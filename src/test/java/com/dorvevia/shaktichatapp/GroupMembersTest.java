/*
 * Exercises a broadcast's members against the live server, signed in as C2001 through
 * ChatScreenTest's dashboard. newBroadcast creates a topic through the API and returns its
 * group_id. openBroadcast picks the third dashboard tab and waits until the static topic list
 * holds that name before tapping its row. Each test names its broadcast with System.nanoTime, so
 * broadcasts from earlier runs on the same server never match. The tests cover listing and adding
 * members and returning the add screen's result to the chat. They also cover a server refusal that
 * hides the loader, and the topiccontacts push, which adds new members locally and drops a group
 * the user has left.
 */
package com.dorvevia.shaktichatapp;

import static com.dorvevia.shaktichatapp.ChatScreenTest.api;
import static com.dorvevia.shaktichatapp.ChatScreenTest.dashboard;
import static com.dorvevia.shaktichatapp.ChatScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.fragments.FragmentTopic;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The members of a broadcast that C2001 (Meena Traders) owns. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    @After
    public void tearDown() {
        // Runs after each test, whether it passed or failed.
        ChatScreenTest.endChat();
    }

    /**
     * Returns each row's name followed by ';', so one member gives "Name;" and an empty list gives
     * an empty string.
     */
    static String names(RecyclerView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A RecyclerView only creates view holders for rows that are laid out, so each row is
            // scrolled to and the looper idled before findViewHolderForAdapterPosition can return
            // it.
            list.scrollToPosition(i);
            Host.idle();
            s.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtName)).getText()).append(';');
        }
        return s.toString();
    }

    static String newBroadcast(String name) throws Exception {
        // The server answers with a data array whose first element carries the new topic's
        // group_id.
        return api("user/createTopic", "sap_id", "C2001", "topic", name).getJSONArray("data").getJSONObject(0).getString("group_id");
    }

    /** C2001 opens the broadcast from the dashboard's Broadcast tab. */
    static ChatActivity openBroadcast(String name) throws Exception {
        FriendListActivity home = dashboard("C2001");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        // The topic list fills from the server asynchronously, so this polls the static list for
        // up to 10 s before tapping the row.
        assertTrue(Host.await(() -> FriendListActivity.itemiListTopic.stream().anyMatch(g -> g.groupName.equals(name)), 10000));
        return ChatScreenTest.tapRow(FragmentTopic.mRecyclerView, name);
    }

    @Test
    public void membersListedThenPickedOnesAddedAndTheListRefreshed() throws Exception {
        // The nanosecond suffix makes the name unique per run, so rows from earlier runs cannot be
        // tapped by mistake.
        String name = "Members " + System.nanoTime();
        newBroadcast(name);
        ChatActivity chat = openBroadcast(name);

        shadowOf(chat).clickMenuItem(R.id.action_group_members);
        GroupUserListActivity members = (GroupUserListActivity) Host.follow();
        assertEquals(name, members.getSupportActionBar().getTitle());
        // A new broadcast lists only its creator.
        assertEquals("Meena Traders;", names(members.mRecyclerView));

        shadowOf(chat).clickMenuItem(R.id.action_add_member);
        AddMemberActivity add = (AddMemberActivity) Host.follow();
        View me = row(add.mRecyclerView, "Meena Traders");
        // The owner's row starts checked and the other contact's row unchecked, and one click
        // toggles it; the checks compare drawable resource IDs through the checkbox helper.
        assertEquals(R.drawable.ic_checkbox_checked_24, checkbox(me));
        View ravi = row(add.mRecyclerView, "Ravi Kumar");
        assertEquals(R.drawable.ic_checkbox_blank_24, checkbox(ravi));
        ravi.performClick();
        assertEquals(R.drawable.ic_checkbox_checked_24, checkbox(ravi));
        shadowOf(add).clickMenuItem(R.id.add);
        // The add screen finishes only after the server's reply, hence the wait.
        assertTrue(Host.await(add::isFinishing, 10000));
        // Robolectric does not deliver activity results by itself; once the result arrives, the
        // chat's subtitle lists both members.
        Host.returnResult(chat, add);
        assertEquals("Meena Traders, Ravi Kumar", chat.getSupportActionBar().getSubtitle());

        shadowOf(chat).clickMenuItem(R.id.action_group_members);
        members = (GroupUserListActivity) Host.follow();
        assertEquals("Meena Traders;Ravi Kumar;", names(members.mRecyclerView));
    }

    @Test
    public void addingThatTheServerRefusesEndsTheWaitWithAMessage() throws Exception {
        String name = "Not mine " + System.nanoTime();     // Ravi's broadcast, Meena among its members
        // E1002 owns this broadcast; C2001's user id comes from getUser and is added as a plain
        // member, so C2001's add request is refused.
        String group = api("user/createTopic", "sap_id", "E1002", "topic", name).getJSONArray("data").getJSONObject(0).getString("group_id");
        String meena = api("user/getUser", "sap_id", "C2001", "password", "meena@123", "name", "").getJSONObject("data").getString("id");
        api("user/addmember", "sap_id", "E1002", "group_id", group, "members", meena + ",");
        ChatActivity chat = openBroadcast(name);

        shadowOf(chat).clickMenuItem(R.id.action_add_member);
        AddMemberActivity add = (AddMemberActivity) Host.follow();
        shadowOf(add).clickMenuItem(R.id.add);
        assertTrue(Host.await(() -> "Unable to add members".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The latest dialog is the loader shown during the request; it must be dismissed once the
        // refusal arrives.
        assertFalse("loader hidden", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());
    }

    static int checkbox(View row) {
        // getCreatedFromResId gives the drawable resource the image was made from, which is what
        // the assertions compare.
        return shadowOf(((ImageView) row.findViewById(R.id.imgCheckbox)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void topicContactsPushRefreshesTheGroupAndDropsOneWeAreNoLongerIn() throws Exception {
        // try-with-resources closes the peer when the block ends, including on failure.
        try (ChatScreenTest.Peer peer = new ChatScreenTest.Peer("E1002")) {
            String group = newBroadcast("Push " + System.nanoTime());
            dashboard("C2001");
            DBHelper db = new DBHelper(Host.app());
            String mine = "group_id='" + group + "'";
            // Waits until the dashboard's sync has stored the new group and its single member
            // locally.
            assertTrue(Host.await(() -> db.getCounts("users", mine) == 1 && db.getCounts("groups", mine) == 1, 10000));
            String ravi = db.selectUsers("SELECT * FROM users WHERE pernr='E1002'").get(0).pk_user_id;
            // The member is added on the server directly, so the app can learn of it only through
            // the push below.
            api("user/addmember", "sap_id", "C2001", "group_id", group, "members", ravi + ",");   // from the owner's other phone
            // The push is addressed to the lower-case chat ID, matching the e1001 form that
            // LoginTest checks.
            peer.push("c2001", new JSONObject().put("type", "topiccontacts").put("group_id", group).toString());
            assertTrue(Host.await(() -> db.getCounts("users", mine + " AND pernr='E1002'") == 1, 10000));
            // The owner and the added member make two rows.
            assertEquals(2, db.getCounts("users", mine));

            // Vendor Updates, stored as a sync of one of its members left it
            JSONObject left = api("user/updatetopiccontcats", "sap_id", "E1001", "group_id", "2");
            // Stores group 2 and its users locally as if synced, although C2001 is not among its
            // members.
            db.insertGroups(left.getJSONArray("group"));
            db.insertUsers(left.getJSONArray("data"));
            assertEquals(1, db.getCounts("groups", "group_id='2'"));
            peer.push("c2001", new JSONObject().put("type", "topiccontacts").put("group_id", "2").toString());
            // Refreshing group 2 finds C2001 absent, so both its group row and its user rows are
            // deleted.
            assertTrue(Host.await(() -> db.getCounts("groups", "group_id='2'") == 0 && db.getCounts("users", "group_id='2'") == 0, 10000));
            // The broadcast created above stays untouched.
            assertEquals(1, db.getCounts("groups", mine));
        }
    }
}
