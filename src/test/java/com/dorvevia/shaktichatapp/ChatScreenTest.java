/*
 * Drives the chat screen through Robolectric against a live backend and XMPP server, with C2001 as
 * the app user and E1002 as the other side. The app side is reached through dashboard and tapRow,
 * while the other side is a Peer: a Smack session that records the JSON notices it receives and
 * fetches messages the way a phone would. Messages are injected with api and send, which post
 * forms to the backend. ChatActivity's static fields (chatlist, chat_user_id, delivery_type and
 * the rest) and MyXMPP.connection are shared by every test. tearDown resets them through endChat,
 * so each test must open its chat again with dashboard before tapRow.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import appconfig.APP;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.fragments.FragmentContact;
import com.dorvevia.shaktichatapp.fragments.FragmentTopic;
import com.dorvevia.shaktichatapp.services.MyService;
import com.dorvevia.shaktichatapp.services.MyXMPP;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat screen, as C2001 (Meena Traders) with E1002 (Ravi Kumar), whose phone these tests
 * play through the backend and a Smack session. The helpers serve the other chat tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /** A form POST to the backend's api/…, as another phone makes it. */
    static JSONObject api(String path, String... kv) throws Exception {
        // Builds the form body from alternating key/value arguments. Keys go in raw and only
        // values are URL-encoded, so ("sap_id","C2001","data","[1]") becomes
        // "sap_id=C2001&data=%5B1%5D". An odd argument count fails on kv[i + 1].
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://chatportal.example/api/" + path).openConnection();
        // setDoOutput together with the write below turns the request into a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // A non-2xx answer makes getInputStream throw, so a refused call fails the test instead of
        // returning an error body.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The seeded user of stubs/server/seed.json (password, xmpp_id, xmpp_pass). */
    static JSONObject seedUser(String sapId) throws Exception {
        JSONArray users = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getJSONArray("users");
        // The loop has no bound. An id absent from the file ends in the JSONException that
        // getJSONObject throws past the last index.
        for (int i = 0; ; i++) {
            if (users.getJSONObject(i).getString("sap_id").equals(sapId)) {
                return users.getJSONObject(i);
            }
        }
    }

    /** Logged in as LoginActivity leaves it after getUser; the dashboard, its services, XMPP signed in. */
    static FriendListActivity dashboard(String sapId) throws Exception {
        String password = seedUser(sapId).getString("password");
        // Services are bound and any XMPP session left from an earlier test is ended, so the wait
        // below sees this login's own session.
        Host.bindServices();
        Host.endXmpp();
        // its own phone (the XMPP resource), so other tests' sessions of the same user don't replace it
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "chat-test-phone");
        // Splits "C2001" into "C" and "2001", the prefix, number and password order that loggedIn
        // expects.
        DashboardTest.loggedIn(sapId.substring(0, 1), sapId.substring(1), password);
        // A phone used before: the backend takes a local message id it has had from this user as
        // the same message, so the ids go on past those of earlier runs.
        new DBHelper(Host.app()).execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('chat', " + now() % 2000000 * 1000 + ")");
        FriendListActivity home = (FriendListActivity) Host.open(new Intent(Host.app(), FriendListActivity.class));
        Host.inFront(home);
        Host.follow();
        DBHelper db = new DBHelper(Host.app());
        // Waits until the service holds its XMPP object, the connection is authenticated and the
        // users table has at least one synced row. Tests that open a chat right after this need
        // all three.
        assertTrue(Host.await(() -> MyService.xmpp != null && MyXMPP.connection.isAuthenticated()
                && db.getCounts("users", "1=1") > 0, 20000));
        return home;
    }

    /** The row of the list that shows that name (a sync may reorder the list while we look). */
    static View row(RecyclerView list, String name) {
        // Scans the whole list up to three times, because a sync can move rows between positions
        // during one pass.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Scrolling to the position and then idling lays the row out, so the holder lookup
                // can find it.
                list.scrollToPosition(i);
                Host.idle();
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                if (textOf(row, R.id.txtName).equals(name)) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row as a user does; returns the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T> T tapRow(RecyclerView list, String name) {
        row(list, name).performClick();
        // The cast is unchecked. The type the caller assigns to decides the screen type, and a
        // mismatch surfaces as a ClassCastException at the call site.
        return (T) Host.follow();
    }

    /**
     * Scrolls first so the holder at that position is bound; the view returned reflects the
     * adapter's current binding.
     */
    static View messageView(int position) {
        ChatActivity.mRecyclerView.scrollToPosition(position);
        Host.idle();
        return ChatActivity.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The open chat's message with that text or file, once it shows (older history may follow it). */
    static DBTableChats shown(String textOrFile) {
        // Matches either the text or the file path and returns the first hit, or null while the
        // message has not arrived. Callers poll it inside Host.await.
        return ChatActivity.chatlist.stream().filter(c -> textOrFile.equals(c.msg) || textOrFile.equals(c.file_path))
                .findFirst().orElse(null);
    }

    static int tickOf(DBTableChats message) {
        // indexOf finds the exact object. A message returned by sendText is the instance held in
        // chatlist, so its status changes show on that same row.
        View v = messageView(ChatActivity.chatlist.indexOf(message));
        // Returns the resource id the status icon was inflated from, so tests compare it to
        // R.drawable ids instead of comparing bitmaps.
        return shadowOf(((ImageView) v.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
    }

    static ChatActivity chatWithRavi() throws Exception {
        dashboard("C2001");
        return tapRow(FragmentContact.mRecyclerView, "Ravi Kumar");
    }

    static String textOf(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Ravi's typing notice, as MyXMPP.processMessage reads it. */
    static String typing(String type, String deliveryType, String group) throws Exception {
        // The sender is fixed as e1002. delivery_type "I" with group "0" targets the one-to-one
        // chat, and "G" with a group id targets that group.
        return new JSONObject().put("type", type).put("from_user_xmpp", "e1002").put("delivery_type", deliveryType)
                .put("group_id", group).put("from_user_name", "Ravi Kumar").toString();
    }

    static String subtitle(ChatActivity chat) {
        // String.valueOf turns a null subtitle into "null", so the equals and matches checks in
        // await loops fail quietly instead of throwing.
        return String.valueOf(chat.getSupportActionBar().getSubtitle());
    }

    /** Types the text and taps send; returns the message it added. */
    static DBTableChats sendText(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.txtMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        // Relies on a tap of send appending the new message at the end of chatlist.
        return ChatActivity.chatlist.get(ChatActivity.chatlist.size() - 1);
    }

    /** Posts a text through the backend as the sender's phone does; returns its pk_chat_id. */
    static int send(String from, String to, String deliveryType, String text, long timestamp) throws Exception {
        // nanoTime gives each call a distinct local id for the sender. group_id is set only for
        // group delivery, and the timestamp is sent as seconds in a string, as now() returns.
        JSONObject row = new JSONObject().put("id", System.nanoTime()).put("msg_to", to).put("msg_type", "T")
                .put("delivery_type", deliveryType).put("group_id", deliveryType.equals("G") ? to : "")
                .put("msg", text).put("msg_timestamp", String.valueOf(timestamp));
        JSONObject ack = api("chat/syncMessageMulti", "sap_id", from, "data", new JSONArray().put(row).toString());
        // The backend answers with one ack row per posted row, and the first row carries the
        // server key of the single message sent.
        return ack.getJSONArray("data").getJSONObject(0).getInt("pk_chat_id");
    }

    static long now() {
        // Whole seconds, the unit used for msg_timestamp and for the sequence seed in dashboard.
        return System.currentTimeMillis() / 1000;
    }

    /** The other user's XMPP side (a Smack session) and what it fetches from the backend. */
    static final class Peer implements AutoCloseable {
        final String sapId;
        final XMPPTCPConnection xmpp;
        /**
         * A concurrent queue, because Smack's listener thread adds to it while the test thread
         * streams over it in got.
         */
        final Queue<JSONObject> received = new ConcurrentLinkedQueue<>();

        Peer(String sapId) throws Exception {
            this.sapId = sapId;
            JSONObject user = seedUser(sapId);
            // Uses port 5223, and gives each Peer a fresh resource, so two sessions of the same
            // user do not replace each other.
            xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setServiceName(APP.DOMAIN).setHost(APP.DOMAIN).setPort(5223).setResource("peer" + System.nanoTime())
                    .setUsernameAndPassword(user.getString("xmpp_id"), user.getString("xmpp_pass")).build());
            // Bodies that are not JSON, including a missing body, throw while being parsed and are
            // dropped. received therefore holds only parsed notices.
            xmpp.addAsyncStanzaListener(stanza -> {
                try {
                    received.add(new JSONObject(((Message) stanza).getBody()));
                } catch (Exception e) {
                    // not one of the app's notices
                }
            }, MessageTypeFilter.CHAT);
            // The listener is registered before connect and login, so no notice sent right after
            // login is missed.
            xmpp.connect().login();
        }

        /** A notice over XMPP to the app user with that xmpp id. */
        void push(String toXmpp, String json) throws Exception {
            Message m = new Message(toXmpp + "@" + APP.DOMAIN, Message.Type.chat);
            m.setBody(json);
            xmpp.sendStanza(m);
        }

        /** The message as this user's phone fetches it, or null. */
        JSONObject fetch(int pkChatId) {
            try {
                // Asks for messages after max_id; for pk 501 it sends max_id 500. The first row
                // counts only if its id is exactly 501, otherwise the result is null.
                JSONArray page = api("chat/getChatMessage", "sap_id", sapId, "max_id", String.valueOf(pkChatId - 1),
                        "min_id", "0", "sync_type", "new").getJSONArray("data");
                return page.length() > 0 && page.getJSONObject(0).getInt("id") == pkChatId ? page.getJSONObject(0) : null;
            } catch (Exception e) {
                // Wraps the checked exception so fetch can be called inside the lambdas passed to
                // Host.await.
                throw new AssertionError(e);
            }
        }

        boolean got(String type, String key, String value) {
            // optString returns "" for a missing key, so a notice that lacks the key never matches
            // a non-empty value.
            return received.stream().anyMatch(j -> j.optString("type").equals(type) && j.optString(key).equals(value));
        }

        @Override
        public void close() {
            xmpp.disconnect();
        }
    }

    @After
    public void tearDown() {
        // Runs after every test, so static chat state and the XMPP session never carry into the
        // next test.
        endChat();
    }

    /** What closing the screens and ending the process leaves: no open chat, no XMPP session. */
    static void endChat() {
        // Chained assignment sets all four static fields to the empty string.
        ChatActivity.chat_user_id = ChatActivity.chat_user_xmpp = ChatActivity.group_id = ChatActivity.delivery_type = "";
        ChatActivity.chatlist.clear();
        Host.endXmpp();
    }

    /**
     * A bare new-message notice. Tests push it after posting through the backend, and the app then
     * shows or counts the posted messages.
     */
    static final String MSG = "{\"type\":\"msg\"}";

    @Test
    public void textSentFromAContactGoesFromUnsentToPendingAndTypingShowsBothWays() throws Exception {
        try (Peer ravi = new Peer("E1002")) {
            ChatActivity chat = chatWithRavi();
            assertEquals("Ravi Kumar", chat.getSupportActionBar().getTitle());
            ((EditText) chat.findViewById(R.id.txtMessage)).setText("Rods");
            assertTrue(Host.await(() -> ravi.got("starttyping", "from_user_xmpp", "c2001"), 5000));

            String text = "Rods ready? " + System.nanoTime();
            DBTableChats sent = sendText(chat, text);
            DBHelper db = new DBHelper(chat);
            assertEquals(text, sent.msg);
            // The row is stored as U (unsent) at the moment of the tap, before any upload.
            assertEquals(1, db.getCounts("chat", "id=" + sent.id + " AND status='U'"));
            assertTrue(Host.await(() -> sent.status.equals("P"), 5000));
            // A single tick marks status P, reached once the backend has returned a pk_chat_id.
            assertEquals(R.drawable.ic_tick_18, tickOf(sent));
            assertEquals(1, db.getCounts("chat", "id=" + sent.id + " AND status='P' AND pk_chat_id=" + sent.pk_chat_id));
            assertEquals(text, ravi.fetch(sent.pk_chat_id).getString("msg"));
            assertTrue(Host.await(() -> ravi.got("stoptyping", "from_user_xmpp", "c2001"), 5000));

            ravi.push("c2001", typing("starttyping", "I", "0"));
            assertTrue(Host.await(() -> subtitle(chat).equals("typing..."), 5000));
            ravi.push("c2001", typing("stoptyping", "I", "0"));
            // Once typing stops, the subtitle must fall back to presence: "Online", a
            // "Today/Yesterday at hh:mm AM/PM" last-seen line, or a "Mon d, yyyy" date.
            assertTrue(Host.await(() -> subtitle(chat).trim()
                    .matches("Online|(Today|Yesterday) at \\d\\d:\\d\\d [AP]M|\\w{3} \\d+, \\d{4}"), 5000));
        }
    }

    @Test
    public void incomingShownInTheOpenChatIsMarkedSeenAndThePeersSeenTurnsOurTickBlue() throws Exception {
        try (Peer ravi = new Peer("E1002")) {
            ChatActivity chat = chatWithRavi();
            DBTableChats ours = sendText(chat, "Invoice sent " + System.nanoTime());
            // The server key is needed before the peer can name this message in its seen notice
            // below.
            assertTrue(Host.await(() -> ours.pk_chat_id > 0, 5000));

            String text = "Got it " + System.nanoTime();
            int pk = send("E1002", "C2001", "I", text, now());
            ravi.push("c2001", MSG);
            assertTrue(Host.await(() -> shown(text) != null, 10000));
            assertEquals(text, textOf(messageView(ChatActivity.chatlist.indexOf(shown(text))), R.id.txtMsgIn));
            // Showing the incoming message in the open chat makes the app send a msgstatus notice
            // for its pk. The backend then records status S, which the next line checks.
            assertTrue(Host.await(() -> ravi.got("msgstatus", "id", String.valueOf(pk)), 5000));
            assertTrue(Host.await(() -> ravi.fetch(pk).optString("status").equals("S"), 5000));

            ravi.push("c2001", new JSONObject().put("type", "msgstatus").put("status", "S")
                    .put("id", String.valueOf(ours.pk_chat_id)).put("from", "e1002").toString());
            // The peer's seen notice for our pk turns our icon into the blue double tick and
            // stores S in the row.
            assertTrue(Host.await(() -> tickOf(ours) == R.drawable.ic_tick_double_blue_18, 5000));
            assertEquals(1, new DBHelper(chat).getCounts("chat", "id=" + ours.id + " AND status='S'"));
        }
    }

    @Test
    public void replyCarriesTheQuotedMessageAndTappingItScrollsBackToIt() throws Exception {
        try (Peer ravi = new Peer("E1002")) {
            ChatActivity chat = chatWithRavi();
            String tag = "filler " + System.nanoTime() + " ";
            String asked = tag + "which gauge?";
            int pk = send("E1002", "C2001", "I", asked, now());
            // Twelve more messages after the quoted one push it off screen, which the null holder
            // check at 318 depends on.
            for (int i = 0; i < 12; i++) {
                send("E1002", "C2001", "I", tag + i, now());
            }
            ravi.push("c2001", MSG);
            // The last filler arriving means all thirteen posted messages are in chatlist.
            assertTrue(Host.await(() -> shown(tag + 11) != null, 10000));
            int askedAt = ChatActivity.chatlist.indexOf(shown(asked));
            messageView(askedAt).findViewById(R.id.btnSendReply).performClick();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.replyContainer).getVisibility());
            assertEquals(asked, textOf(chat.findViewById(R.id.replyContainer), R.id.txtReplyMessage));

            DBTableChats reply = sendText(chat, "12 gauge");
            // The reply stores the server key of the quoted message, not its local id.
            assertEquals(pk, reply.reply_id);
            assertEquals(View.GONE, chat.findViewById(R.id.replyContainer).getVisibility());
            assertTrue(Host.await(() -> reply.pk_chat_id > 0, 5000));
            assertEquals(pk, ravi.fetch(reply.pk_chat_id).getInt("reply_id"));

            View replied = messageView(ChatActivity.chatlist.indexOf(reply));
            View quoted = replied.findViewById(R.id.replyConOut);
            assertEquals(View.VISIBLE, quoted.getVisibility());
            assertEquals(asked, textOf(quoted, R.id.txtReplyMessage));
            // Scrolling down to the reply has recycled the quoted message's row.
            assertNull(ChatActivity.mRecyclerView.findViewHolderForAdapterPosition(askedAt));
            // Tapping the reply's bubble must scroll back, so the quoted position gets a holder
            // again.
            replied.findViewById(R.id.bubbleOut).performClick();
            Host.idle();
            assertNotNull(ChatActivity.mRecyclerView.findViewHolderForAdapterPosition(askedAt));
        }
    }

    @Test
    public void storedGroupChatOpensInTimeOrderWithDateHeadersAndTypingGoesBothWays() throws Exception {
        try (Peer ravi = new Peer("E1002")) {
            String name = "Dates " + System.nanoTime();
            // The group is created by E1002. C2001's server id comes from getUser and is added
            // through addmember with a trailing comma.
            String group = api("user/createTopic", "sap_id", "E1002", "topic", name).getJSONArray("data")
                    .getJSONObject(0).getString("group_id");
            String me = api("user/getUser", "sap_id", "C2001", "password", seedUser("C2001").getString("password"),
                    "name", "").getJSONObject("data").getString("id");
            api("user/addmember", "sap_id", "E1002", "group_id", group, "members", me + ",");
            long day = 24 * 3600;
            String[] texts = {"today", "three days ago", "yesterday", "today again"};
            // Posted out of order: now, three days back (3 * 86400 seconds), one day back and now
            // again. The screen must sort them by timestamp.
            long[] times = {now(), now() - 3 * day, now() - day, now()};
            for (int i = 0; i < 4; i++) {
                send("E1002", group, "G", texts[i], times[i]);
            }

            FriendListActivity home = dashboard("C2001");
            ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
            assertTrue(Host.await(() -> FriendListActivity.itemiListTopic.stream().anyMatch(g -> g.groupName.equals(name))
                    && new DBHelper(home).getCounts("chat", "group_id='" + group + "'") == 4, 15000));
            ChatActivity chat = tapRow(FragmentTopic.mRecyclerView, name);
            assertEquals(name, chat.getSupportActionBar().getTitle());
            String[] order = {"three days ago", "yesterday", "today", "today again"};
            // Only the first message of each day gets a date header. The oldest shows a full "MMM
            // d, yyyy" date, and the second message of today shows no header, so its entry is
            // null.
            String[] header = {new SimpleDateFormat("MMM d, yyyy").format(new Date(times[1] * 1000)), "Yesterday", "Today", null};
            assertEquals(4, ChatActivity.chatlist.size());
            for (int i = 0; i < 4; i++) {
                View v = messageView(i);
                assertEquals(order[i], textOf(v, R.id.txtMsgIn));
                boolean dated = v.findViewById(R.id.msgDate).getVisibility() == View.VISIBLE;
                assertEquals(header[i], dated ? textOf(v, R.id.txtDate) : null);
            }

            ravi.push("c2001", typing("starttyping", "G", group));
            assertTrue(Host.await(() -> subtitle(chat).equals("Ravi Kumar typing..."), 5000));
            ravi.push("c2001", typing("stoptyping", "G", group));
            // After a group typing notice stops, the subtitle shows the member names from the
            // database, which include the app user's own.
            String members = new DBHelper(chat).getGroupFriends(group);
            assertTrue(members.contains("Meena Traders"));
            assertTrue(Host.await(() -> subtitle(chat).equals(members), 5000));
            ((EditText) chat.findViewById(R.id.txtMessage)).setText("On it");
            // Local typing in a group chat sends starttyping tagged with the group id.
            assertTrue(Host.await(() -> ravi.got("starttyping", "group_id", group), 5000));
        }
    }
}
