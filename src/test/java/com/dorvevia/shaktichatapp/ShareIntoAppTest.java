/*
 * Sends text and a PDF from another app into this one and checks what the app stores for each
 * recipient picked. Each test first stores a customer login and waits until the dashboard has
 * synced both contacts and groups. share resolves the intent through the package manager, so the
 * app's own intent filter decides which screen opens. sendTo then picks rows by name on
 * FriendListShareActivity. The chat and file tables are read back through DBHelper and AttachTest.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.DataBase.DBTableFiles;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.services.MyXMPP;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Another app shares text or a file into the app, which sends it to the contacts and groups picked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ShareIntoAppTest {

    /** The customer has used the app: the dashboard and its services have synced contacts and groups. */
    static void customerWithContacts() throws Exception {
        // Customer "C" 2001 is the user the later steps address as C2001 and c2001.
        AttachTest.loggedIn("C", "2001", "meena@123");
        Host.open(new Intent(Host.app(), FriendListActivity.class));
        Host.follow();
        // Both static lists must fill, because every test later picks one contact ("Ravi Kumar")
        // and one group ("Sales Team") by name.
        assertTrue(Host.await(() -> FriendListActivity.itemiList.size() > 0 && FriendListActivity.itemiListGroup.size() > 0, 15000));
    }

    /** Another app's share reaches the launcher's share filter; returns the screen it leads to. */
    static Activity share(Intent send) {
        // Limiting the intent to this package keeps other installed apps' share filters out of the
        // match.
        send.setPackage(Host.app().getPackageName());
        // resolveActivity picks the activity whose filter accepts the action and MIME type, and
        // naming it explicitly keeps the action, type and extras. If no filter matches, it returns
        // null and this line throws.
        Intent resolved = new Intent(send).setClassName(Host.app(), Host.app().getPackageManager()
                .resolveActivity(send, 0).activityInfo.name);
        Host.open(resolved);
        return Host.follow();
    }

    /**
     * Taps the rows of these names, then the send item, with nothing run in between (a message
     * arriving rebuilds the list, dropping what was picked; the screen is tall enough for all rows).
     */
    static void sendTo(FriendListShareActivity screen, String... names) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        for (String name : names) {
            int pos = 0;
            // There is no bound check: a name missing from itemiList runs past the end and get
            // throws IndexOutOfBoundsException.
            while (!FriendListShareActivity.itemiList.get(pos).name.equals(name)) {
                pos++;
            }
            // findViewHolderForLayoutPosition gives null for a row that is not laid out, so an
            // unlaid row throws here.
            list.findViewHolderForLayoutPosition(pos).itemView.performClick();
        }
        Toolbar bar = screen.findViewById(R.id.toolbar);
        // The test fails here if the taps left the send item hidden.
        assertTrue(bar.getMenu().findItem(R.id.user_name).isVisible());
        // performIdentifierAction runs the item's handler as a tap would, and Host.idle then lets
        // the queued sends run.
        bar.getMenu().performIdentifierAction(R.id.user_name, 0);
        Host.idle();
    }

    static List<DBTableChats> rows(String where) {
        // ORDER BY id returns rows in insertion order, which the get(0) and get(1) checks rely on.
        return new DBHelper(Host.app()).selectChats("SELECT * FROM chat WHERE " + where + " ORDER BY id");
    }

    @Test
    public void sharedTextIsSentToEachContactAndGroupPicked() throws Exception {
        customerWithContacts();
        // nanoTime makes the text unique, so the msg match finds only this run's rows.
        String text = "Rate list " + System.nanoTime();
        Activity screen = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        assertEquals(FriendListShareActivity.class, screen.getClass());

        sendTo((FriendListShareActivity) screen, "Ravi Kumar", "Sales Team");
        assertTrue(screen.isFinishing());
        String sent = "msg='" + text + "' AND msg_type='T'";
        // Two rows are expected, one per recipient, and both must reach status P before they are
        // inspected.
        assertTrue(Host.await(() -> rows(sent + " AND status='P'").size() == 2, 10000));
        List<DBTableChats> rows = rows(sent);
        // The contact row has an empty group_id, so "E1002" + "/" + "I" + "/" + "" gives
        // "E1002/I/".
        assertEquals("E1002/I/", rows.get(0).msg_to + "/" + rows.get(0).delivery_type + "/" + rows.get(0).group_id);
        // The group row is addressed to group 1 with delivery type G.
        assertEquals("1/G/1", rows.get(1).msg_to + "/" + rows.get(1).delivery_type + "/" + rows.get(1).group_id);
    }

    @Test
    public void sharedFileIsCopiedIntoTheAppFolderAndUploadedForEach() throws Exception {
        customerWithContacts();
        File doc = new File(Environment.getExternalStorageDirectory(), "Download/quote.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "%PDF-1.4 quote".getBytes("UTF-8"));
        Activity screen = share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(doc)));
        // Opening the share screen records the shared file's original path in AppSession.
        assertEquals(doc.getPath(), new AppSession(Host.app()).getImagePAth());

        sendTo((FriendListShareActivity) screen, "Ravi Kumar", "Sales Team");
        // Waits for two file rows, each with upload_status 2 and its chat row at status P.
        assertTrue(Host.await(() -> AttachTest.files().size() == 2 && AttachTest.files().stream()
                .allMatch(f -> f.upload_status == 2 && AttachTest.chatRow(f.chat_id).status.equals("P")), 20000));
        List<DBTableFiles> files = AttachTest.files();
        assertEquals("E1002", AttachTest.chatRow(files.get(0).chat_id).msg_to);
        assertEquals("1", AttachTest.chatRow(files.get(1).chat_id).msg_to);
        for (DBTableFiles f : files) {
            // Each row points at the copy under shaktiapp with the same name, not at the file in
            // Download.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "shaktiapp/quote.pdf").getPath(), f.filepath_local);
        }
    }

    /**
     * A contact other than the top one (and than Ravi, whose chat may be open) sends enough to rise
     * to the top; the list then shows it first.
     */
    static void topRowFollowsAnArrival(Activity screen, List<DBTableUsers> list) throws Exception {
        DBTableUsers top = list.get(0);
        // Groups are skipped here; a null or empty group_id marks a plain contact.
        DBTableUsers sender = list.stream().filter(u -> u != top && !u.pernr.equals("E1002")
                && (u.group_id == null || u.group_id.isEmpty())).findFirst().get();
        // Sends top.msg_count − sender.msg_count + 1 messages. For example, with counts 3 and 1, i
        // runs 0 to 2 and three messages go out.
        for (int i = 0; i <= top.msg_count - sender.msg_count; i++) {
            DashboardTest.send(sender.pernr, "C2001", "I", "Stock update " + i);
        }
        // try-with-resources closes the peer even when the wait inside fails.
        try (ChatScreenTest.Peer ravi = new ChatScreenTest.Peer("E1002")) {
            assertTrue(Host.await(() -> MyXMPP.connection != null && MyXMPP.connection.isAuthenticated(), 10000));
            ravi.push("c2001", ChatScreenTest.MSG);
            assertTrue(Host.await(() -> list.get(0).pernr.equals(sender.pernr), 15000));
        }
        RecyclerView shown = screen.findViewById(R.id.recycler_view);
        // Idling lets the adapter rebind before row 0's text is read.
        Host.idle();
        assertEquals(sender.name, ((TextView) shown.findViewHolderForLayoutPosition(0).itemView.findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void arrivingMessageRefreshesTheRecipientsShown() throws Exception {
        customerWithContacts();
        Activity screen = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        topRowFollowsAnArrival(screen, FriendListShareActivity.itemiList);
    }

    @Test
    public void shareWhileLoggedOutLeadsToLogin() {
        Host.bindServices();
        Activity reached = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        assertEquals(LoginActivity.class, reached.getClass());
    }
}
