/*
 * Tests receiving as C2001, with the sender E1002 acted by a ChatScreenTest.Peer: send stores a
 * message on the backend and returns its key, and push signals the device that it is there.
 * Assertions follow the message into the notification with id 7001, the friend list's unread
 * count, the chat's incoming bubbles and the "S" status on the backend. One test shows that status
 * is set only while the chat is on screen. Another checks that history and a push of more than one
 * page both arrive in full. Texts carry System.nanoTime so matching by text never finds a message
 * from an earlier run.
 */
package com.dorvevia.shaktichatapp;

import static com.dorvevia.shaktichatapp.ChatScreenTest.MSG;
import static com.dorvevia.shaktichatapp.ChatScreenTest.dashboard;
import static com.dorvevia.shaktichatapp.ChatScreenTest.now;
import static com.dorvevia.shaktichatapp.ChatScreenTest.send;
import static com.dorvevia.shaktichatapp.ChatScreenTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.fragments.FragmentContact;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receiving, as C2001 (Meena Traders); E1002 (Ravi Kumar) sends. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, through ChatScreenTest.endChat.
        ChatScreenTest.endChat();
    }

    /** The app's one notification of unread messages, and its text. */
    static Notification shown() {
        // Reads notification 7001 from the shadow NotificationManager; it is null while nothing
        // has been posted under that id.
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7001);
    }

    static boolean shows(Notification n, String text) {
        // Null-safe; String.valueOf turns a missing text into the string "null" so the check fails
        // instead of throwing, and endsWith lets the notification put text before the message.
        return n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(text);
    }

    @Test
    public void messageForAnotherChatRaisesTheNotificationThatOpensIt() throws Exception {
        try (ChatScreenTest.Peer ravi = new ChatScreenTest.Peer("E1002")) {
            dashboard("C2001");
            // Another chat is open, so the new message belongs to a chat that is not on screen.
            tapRow(FragmentContact.mRecyclerView, "Asha Verma");
            String text = "Stock arrived " + System.nanoTime();
            send("E1002", "C2001", "I", text, now());
            ravi.push("c2001", MSG);

            assertTrue(Host.await(() -> shows(shown(), text), 10000));
            // The open chat's list must not take in E1002's message, while the friend list counts
            // it as unread.
            assertFalse(ChatActivity.chatlist.stream().anyMatch(c -> c.msg.equals(text)));
            assertTrue(Host.await(() -> FriendListActivity.itemiList.stream()
                    .anyMatch(u -> u.name.equals("Ravi Kumar") && u.msg_count > 0), 5000));

            // Firing the notification's PendingIntent must open the chat with the sender, already
            // showing the message in an incoming bubble.
            shown().contentIntent.send();
            ChatActivity chat = (ChatActivity) Host.follow();
            assertEquals("Ravi Kumar", chat.getSupportActionBar().getTitle());
            assertEquals(text, ChatScreenTest.textOf(ChatScreenTest.messageView(
                    ChatActivity.chatlist.indexOf(ChatScreenTest.shown(text))), R.id.txtMsgIn));
        }
    }

    @Test
    public void aChatLeftForHomeCountsAsOpenOnlyOnceItIsBackOnScreen() throws Exception {
        try (ChatScreenTest.Peer ravi = new ChatScreenTest.Peer("E1002")) {
            ChatActivity chat = ChatScreenTest.chatWithRavi();
            // The chat stays alive but is off screen while the message arrives.
            Host.home();
            String text = "Still there? " + System.nanoTime();
            int pk = send("E1002", "C2001", "I", text, now());
            ravi.push("c2001", MSG);
            assertTrue(Host.await(() -> shows(shown(), text), 10000));
            // A condition that is never true makes await simply run the looper for one second;
            // after that the backend status must still not be "S", since the chat was not visible.
            Host.await(() -> false, 1000);
            assertNotEquals("S", ravi.fetch(pk).optString("status"));

            Host.backTo(chat);
            assertEquals(text, ChatScreenTest.textOf(ChatScreenTest.messageView(
                    ChatActivity.chatlist.indexOf(ChatScreenTest.shown(text))), R.id.txtMsgIn));
            // Once the chat is back on screen, the status turns "S" within five seconds.
            assertTrue(Host.await(() -> ravi.fetch(pk).optString("status").equals("S"), 5000));
        }
    }

    @Test
    public void historyAndPagesPast40ArriveInFullAndTheNotificationKeepsTheNewest() throws Exception {
        try (ChatScreenTest.Peer ravi = new ChatScreenTest.Peer("E1002")) {
            String tag = "batch " + System.nanoTime();
            send("E1001", "C2001", "I", tag + " from Asha", now());
            // 55 messages from E1002 plus one from E1001 give 56 rows that share the tag.
            for (int i = 0; i < 55; i++) {
                send("E1002", "C2001", "I", tag + " old " + i, now());
            }
            dashboard("C2001");
            DBHelper db = new DBHelper(Host.app());
            // SyncService's later runs bring the history below the newest page
            assertTrue(Host.await(() -> {
                // Advancing the main looper's clock by five seconds at a time lets the scheduled
                // sync runs happen, until all 56 tagged rows are in the local table.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return db.getCounts("chat", "msg LIKE '" + tag + "%'") == 56;
            }, 15000));
            // reading Asha's older message refreshes the notification, which still shows the newest
            assertTrue(Host.await(() -> shows(shown(), tag + " old 54"), 10000));
            Notification before = shown();
            tapRow(FragmentContact.mRecyclerView, "Asha Verma");
            // Comparing by reference: a different Notification object means it was posted again
            // after the read, yet it still shows the newest message, "old 54".
            assertTrue(Host.await(() -> shown() != before, 10000));
            assertTrue(shows(shown(), tag + " old 54"));

            // more than a page (50) arrives from one push: the app asks again past 40
            for (int i = 0; i < 55; i++) {
                send("E1002", "C2001", "I", tag + " new " + i, now());
            }
            ravi.push("c2001", MSG);
            assertTrue(Host.await(() -> db.getCounts("chat", "msg LIKE '" + tag + " new %'") == 55, 10000));
        }
    }
}
