/*
 * Keeps one process-wide Smack XMPP connection for the chat service. It builds a TCP connection
 * that requires TLS, connects in the background, logs in with credentials from shared preferences,
 * and turns incoming JSON chat bodies into database updates, sync calls and presence broadcasts.
 * getInstance creates the single object, whose constructor reads credentials and calls init to
 * build the connection and attach XMPPConnectionListener. connect then opens the socket, the
 * listener's connected callback logs in, and authenticated registers the chat listener so that
 * remote chats reach MMessageListener. The static connection, the connected flag and
 * ChatActivity's static fields are state shared with the rest of the app.
 */
package com.dorvevia.shaktichatapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import appconfig.APP;

import com.dorvevia.shaktichatapp.ChatActivity;
import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.stringprep.XmppStringprepException;

public class MyXMPP {
    /**
     * Set true after a successful connect or reconnection and false on close, error or failed
     * reconnection; the last-seen queries return empty results while it is false.
     */
    public static boolean connected = false;
    /**
     * True only while a background connect attempt in connect() is running.
     */
    public static boolean isconnecting = false;
    /**
     * Gates the IOException toast in connect() and the main-thread posts in the listener
     * callbacks.
     */
    public static boolean isToasted = true;
    public static MyXMPP instance = null;
    public static boolean instanceCreated = false;
    /**
     * Built in initialiseConnection and replaced whenever a new MyXMPP is constructed; every send,
     * query and login in this class goes through it.
     */
    public static AbstractXMPPConnection connection;
    /**
     * Reread from preferences by the constructor and by connect(), so login() uses whatever was
     * stored at the last read.
     */
    public static String loginUser;
    public static String passwordUser;
    public Chat Mychat;
    MMessageListener mMessageListener;
    MyService context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    ChatManagerListenerImpl mChatManagerListener;
    public boolean loggedin = false;
    private boolean chat_created = false;
    private String serverAddress;

    static {
        // Loading the class by name runs its static initializer before any connection is built; a
        // missing class is ignored.
        try {
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch (ClassNotFoundException ex) {
            // problem loading reconnection manager
        }
    }

    String text = "";
    String mMessage = "";
    String mReceiver = "";

    /**
     * Reads the stored id and password, which become empty strings when the keys are absent, and
     * builds the connection without connecting it.
     */
    public MyXMPP(MyService context, String serverAdress) {
        this.serverAddress = serverAdress;
        this.context = context;
        pref = context.getSharedPreferences(APP.PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
        loginUser = pref.getString("xmpp_id", "");
        passwordUser = pref.getString("xmpp_pass", "");
        this.init();
    }

    /**
     * Only the first call's context and server are used; later calls return the existing object
     * and ignore their arguments.
     */
    public static MyXMPP getInstance(MyService context, String server) {
        if (instance == null) {
            instance = new MyXMPP(context, server);
            instanceCreated = true;
        }
        return instance;
    }

    public void init() {
        // Both listeners exist before the connection is built, so the authenticated callback and
        // the chats created in updateSeen and updateTyping can use them.
        mMessageListener = new MMessageListener(context);

        mChatManagerListener = new ChatManagerListenerImpl();
        try {
            this.initialiseConnection();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    private void initialiseConnection() throws XmppStringprepException {

        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();

        // With required mode the connection fails rather than continue unencrypted if TLS cannot
        // be negotiated.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        try {
            // The empty key manager array means no client certificate is offered; if the context
            // cannot be created, the builder keeps its default TLS setup.
            SSLContext sc = SSLContext.getInstance("TLS");
            // null trust managers select the platform's default certificate validation
            sc.init(new KeyManager[0], null, new SecureRandom());
            config.setCustomSSLContext(sc);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // The same address serves as both the XMPP service domain and the host to dial.
        config.setServiceName(serverAddress);
        config.setHost(serverAddress);
        config.setPort(5223);
        // The device's ANDROID_ID becomes the resource, so each device signs in under its own full
        // address.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        config.setResource(android_id);
        config.setDebuggerEnabled(true);
        // These are static defaults read when an XMPPTCPConnection is constructed, which is why
        // they are set just before the constructor call.
        XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        connection = new XMPPTCPConnection(config.build());
        XMPPConnectionListener connectionListener = new XMPPConnectionListener();
        // Login, pinging and flag updates are driven from this listener, not from connect().
        connection.addConnectionListener(connectionListener);
    }

    public void disconnect() {
        // Disconnecting does network I/O, so it runs on its own thread instead of the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connection.disconnect();
            }
        }).start();
    }

    /**
     * caller only labels the IOException toast. With no stored xmpp_id nothing happens at all;
     * otherwise the two sync calls run before, and regardless of, the connection attempt.
     */
    public void connect(final String caller) {
        loginUser = pref.getString("xmpp_id", "");
        passwordUser = pref.getString("xmpp_pass", "");
        if (!loginUser.isEmpty()) {
            this.syncMultiMessage();
            this.getServerMessages();
            AsyncTask<Void, Void, Boolean> connectionThread = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected synchronized Boolean doInBackground(Void... arg0) {
                    // An already connected socket ends the task at once; the returned value is not
                    // read anywhere.
                    if (connection.isConnected())
                        return false;
                    isconnecting = true;
                    if (isToasted)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    try {
                        connection.connect();
                        DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(connection);
                        // Once connected, every incoming message that requests a delivery receipt
                        // is answered automatically.
                        dm.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
                        dm.addReceiptReceivedListener(new ReceiptReceivedListener() {
                            @Override
                            public void onReceiptReceived(String s, String s1, String s2, Stanza packet) {

                            }
                        });
                        connected = true;

                    } catch (IOException e) {
                        if (isToasted)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "(" + caller + ")"
                                            + "IOException: ", Toast.LENGTH_SHORT).show();
                                }
                            });
                    } catch (SmackException e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    } catch (XMPPException e) {
                        if (isToasted)
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                    }
                    // Reached after success or after any of the three caught exception types, so
                    // the flag does not stay set after an ordinary failure.
                    isconnecting = false;

                    return false;
                }
            };
            connectionThread.execute();
        }
    }

    /**
     * Failures are only printed; a successful login shows up through the authenticated callback,
     * which sets loggedin.
     */
    public void login() {
        try {
            connection.login(loginUser, passwordUser);
        } catch (XMPPException | SmackException | IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
    }

    /**
     * Creates the account on the connected server; errors are printed and nothing is returned, so
     * the caller cannot tell whether it succeeded.
     */
    public void register(String username, String password) {
        AccountManager accountManager = AccountManager.getInstance(connection);
        try {
            accountManager.createAccount(username, password);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    private class ChatManagerListenerImpl implements ChatManagerListener {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            // Only chats started by the peer get the listener here; chats created locally in
            // updateSeen and updateTyping get it passed to createChat.
            if (!createdLocally)
                chat.addMessageListener(mMessageListener);
        }
    }


    private class MMessageListener implements ChatMessageListener {

        public MMessageListener(Context contxt) {
        }

        @Override
        public void processMessage(Chat chat, Message message) {

            // Messages of other types or without a body are ignored.
            if (message.getType() == Message.Type.chat && message.getBody() != null) {
                String chatMessage = message.getBody();
                processMessage(chatMessage);
            }
        }

        /**
         * The body must be JSON with a "type" key. "msg" fetches server messages, "starttyping"
         * and "stoptyping" update the typing line, "msgstatus" advances delivery status,
         * "topiccontacts" resyncs a group, and other types are ignored. Malformed JSON or a
         * missing key is printed and drops the rest of the handling.
         */
        private void processMessage(final String chatMessage) {
            try {
                JSONObject jsonObject = new JSONObject(chatMessage);

                String msg_type = jsonObject.getString("type");
                if (msg_type.equalsIgnoreCase("msg")) {
                    getServerMessages();
                }
                if (msg_type.equalsIgnoreCase("starttyping") ||
                        msg_type.equalsIgnoreCase("stoptyping")) {
                    String from_xmpp_id = jsonObject.getString("from_user_xmpp");
                    updateTypingStatus(from_xmpp_id, msg_type,
                            jsonObject.getString("delivery_type"),
                            jsonObject.getString("group_id"),
                            jsonObject.getString("from_user_name"));
                }
                if (msg_type.equalsIgnoreCase("msgstatus")) {
                    String pk_msg_id = jsonObject.getString("id");
                    String status = jsonObject.getString("status");
                    // The in-memory list is touched only while a chat screen is open, as shown by
                    // a non-empty chat_user_id.
                    if (!ChatActivity.chat_user_id.isEmpty()) {
                        updateMessageStatusByChatId(Integer.parseInt(pk_msg_id), status);
                    }
                    ContentValues values = new ContentValues();
                    values.put("status", status);
                    DBHelper db = new DBHelper(context);
                    // the id comes from the remote peer, so it is quoted as an SQL literal
                    String escaped_id = DatabaseUtils.sqlEscapeString(pk_msg_id);
                    if (status.equalsIgnoreCase("D")) {
                        db.update("chat", values, "(pk_chat_id <= " + escaped_id + " AND status='P' AND msg_type='T') OR (pk_chat_id = " + escaped_id + " AND status='P' AND msg_type='F')");
                    }
                    if (status.equalsIgnoreCase("S")) {
                        db.update("chat", values, "(pk_chat_id <= " + escaped_id + " AND (status='P' OR status='D') AND msg_type='T') OR (pk_chat_id = " + escaped_id + " AND (status='P' OR status='D') AND msg_type='F')");
                    }
                    // Refreshes the open chat list and rebroadcasts the current peer's presence
                    // after the database change.
                    updateView();
                }
                if (msg_type.equalsIgnoreCase("topiccontacts")) {
                    String group_id = jsonObject.getString("group_id");
                    syncGroupContacts(group_id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs getLastSeen, a blocking server query, on the calling thread; only the adapter refresh
     * is moved to the main thread.
     */
    public void updateView() {
        if (!ChatActivity.chat_user_id.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ChatActivity.chatAdapter.notifyDataSetChanged();
                }
            });
        }
        Intent intent = new Intent(APP.BROADCAST_PRESENCE);
        intent.putExtra("status", getLastSeen(ChatActivity.chat_user_xmpp));
        context.sendBroadcast(intent);
    }

    public void updateTypingStatus(String chat_user_xmpp, final String status, String delivery_type,
                                   final String group_id,
                                   final String from_user_name) {

        // For a group ('G') the broadcast goes out only when the open chat is that group;
        // otherwise the sender must match the open one-to-one peer, compared without case.
        if (delivery_type.equalsIgnoreCase("G")) {
            if (!ChatActivity.group_id.isEmpty() &&
                    ChatActivity.group_id.equalsIgnoreCase(group_id)) {
                String typing_status;
                // Any status other than "starttyping" restores the last-seen text of the open
                // chat's peer.
                if (status.equalsIgnoreCase("starttyping"))
                    typing_status = from_user_name + " typing...";
                else
                    typing_status = getLastSeen(ChatActivity.chat_user_xmpp);
                Intent intent = new Intent(APP.BROADCAST_PRESENCE);
                intent.putExtra("status", typing_status);
                context.sendBroadcast(intent);
            }
        } else if (!ChatActivity.chat_user_xmpp.isEmpty() &&
                ChatActivity.chat_user_xmpp.equalsIgnoreCase(chat_user_xmpp)) {
            String s;
            if (status.equalsIgnoreCase("starttyping"))
                s = "typing...";
            else
                s = getLastSeen(ChatActivity.chat_user_xmpp);
            Intent intent = new Intent(APP.BROADCAST_PRESENCE);
            intent.putExtra("status", s);
            context.sendBroadcast(intent);
        }
    }

    public void getServerMessages() {
        // A fresh SyncManager is built for each call, and all the work is delegated to it.
        SyncManager sm = new SyncManager(context);
        sm.getServerMessages();
    }

    public void syncGroupContacts(String group_id) {
        SyncManager sm = new SyncManager(context);
        sm.syncGroupContacts(group_id);
    }

    public void syncMultiMessage() {
        SyncManager sm = new SyncManager(context);
        sm.syncMultiMessage();
    }

    /**
     * Mirrors the database rules on the open chat list, but here any row not yet 'S' can change.
     * For "D" and id 42, text items 40 to 42 and file item 42 become D unless they are already S;
     * "S" moves the same items to S.
     */
    public void updateMessageStatusByChatId(int pk_chat_id, String status) {
        for (int i = 0; i < ChatActivity.chatlist.size(); i++) {
            if (status.equalsIgnoreCase("D") &&
                    ((ChatActivity.chatlist.get(i).pk_chat_id <= pk_chat_id
                            && ChatActivity.chatlist.get(i).msg_type.equalsIgnoreCase("T")) ||
                            (ChatActivity.chatlist.get(i).pk_chat_id == pk_chat_id
                                    && ChatActivity.chatlist.get(i).msg_type.equalsIgnoreCase("F")
                            )
                    )
                    && !ChatActivity.chatlist.get(i).status.equalsIgnoreCase("S")) {
                ChatActivity.chatlist.get(i).status = status;
            }
            if (status.equalsIgnoreCase("S") &&
                    ((ChatActivity.chatlist.get(i).pk_chat_id <= pk_chat_id
                            && ChatActivity.chatlist.get(i).msg_type.equalsIgnoreCase("T")) ||
                            (ChatActivity.chatlist.get(i).pk_chat_id == pk_chat_id
                                    && ChatActivity.chatlist.get(i).msg_type.equalsIgnoreCase("F")
                            )
                    )
                    && !ChatActivity.chatlist.get(i).status.equalsIgnoreCase("S")) {
                ChatActivity.chatlist.get(i).status = status;
            }
        }
    }

    /**
     * For one-to-one delivery ('I') with a known peer, it sends the peer a "msgstatus" notice with
     * status S for this chat id, then always passes the seen update to SyncManager.
     */
    public void updateSeen(String pk_chat_id, String xmpp_user_id,
                           String from_user_id, String delivery_type, String group_id) {
        Log.e("UPDATE SEEN", "Chat ID: " + pk_chat_id + " xmpp_user_id: " + xmpp_user_id + " From user id: " + from_user_id + " Delivery Type: " + delivery_type + " Group Id: " + group_id);
        if (delivery_type.equalsIgnoreCase("I") && !xmpp_user_id.isEmpty()) {
            // nextInt(100) gives 0 to 99 and %02d pads it to two digits, so 7 yields "123-07".
            String msgid = "123-" + String.format("%02d", (new Random()).nextInt(100));
            Chat deliveryChat = ChatManager.getInstanceFor(connection).
                    createChat(xmpp_user_id + "@" + APP.DOMAIN, mMessageListener);
            JSONObject jo = new JSONObject();
            try {
                jo.put("type", "msgstatus");
                jo.put("status", "S");
                jo.put("id", pk_chat_id);
                jo.put("from", loginUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Message messagen = new Message();
            messagen.setBody(jo.toString());
            messagen.setStanzaId(msgid);
            messagen.setType(Message.Type.chat);
            try {
                // When not authenticated the notice is not sent or queued; a login is attempted
                // instead.
                if (connection.isAuthenticated()) {
                    deliveryChat.sendMessage(messagen);
                } else {
                    login();
                }
            } catch (SmackException.NotConnectedException e) {

            } catch (Exception e) {

            }
        }
        SyncManager sm = new SyncManager(context);
        sm.updateSeen(pk_chat_id, from_user_id, delivery_type, group_id);
    }

    /**
     * jo is an already serialized JSON body, sent as is to the peer's address on APP.DOMAIN.
     */
    public void updateTyping(String xmpp_user_id, String jo) {
        String msgid = "123-" + String.format("%02d", (new Random()).nextInt(100));
        Chat deliveryChat = ChatManager.getInstanceFor(connection).
                createChat(xmpp_user_id + "@" + APP.DOMAIN, mMessageListener);

        Message messagen = new Message();
        messagen.setBody(jo);
        messagen.setStanzaId(msgid);
        messagen.setType(Message.Type.chat);
        try {
            if (connection.isAuthenticated()) {
                deliveryChat.sendMessage(messagen);
            } else {
                login();
            }
        } catch (SmackException.NotConnectedException e) {

        } catch (Exception e) {

        }

    }

    /**
     * Returns the peer's last activity in epoch seconds, now/1000 minus the idle time: at
     * 1,000,000 s with 300 s idle it gives 999,700. It returns 0 when the peer is active, when
     * disconnected, or when the query fails. nextResultOrThrow blocks until a reply or timeout.
     */
    public Long getLastSeenTimeStamp(String user) {
        Long last_seen_timestamp = Long.valueOf(0);
        if (connected && !user.isEmpty() && !user.equalsIgnoreCase("")) {
            String chat_user = user + "@" + APP.DOMAIN;
            LastActivity last_activity_request = new LastActivity(chat_user);
            try {
                LastActivity last_activity = (LastActivity)
                        connection.createPacketCollectorAndSend(last_activity_request).nextResultOrThrow();

                Date date = new Date();
                Long timestamp = date.getTime() / 1000;
                Long idle_time = last_activity.getIdleTime();

                if (idle_time > 0)
                    last_seen_timestamp = (timestamp) - idle_time;
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return last_seen_timestamp;
    }

    /**
     * Returns " Today at hh:mm a", " Yesterday at hh:mm a" or the bare "MMM d, yyyy" date for an
     * idle peer, " Online " for zero idle time, and "" when disconnected or on any failure. Two
     * hours idle at 10:15 AM gives " Today at 08:15 AM".
     */
    public String getLastSeen(String user) {
        String lastseen = "";
        if (connected && !user.isEmpty() && !user.equalsIgnoreCase("")) {
            String chat_user = user + "@" + APP.DOMAIN;
            LastActivity last_activity_request = new LastActivity(chat_user);
            if (!connection.isConnected())
                return lastseen;
            try {
                LastActivity last_activity = (LastActivity) connection.createPacketCollectorAndSend(last_activity_request).nextResultOrThrow();

                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                Calendar cal = Calendar.getInstance();
                // Today and yesterday are compared as formatted strings, so the time of day plays
                // no part in choosing the label.
                String dt_today = "" + sdf.format(cal.getTime());
                cal.add(Calendar.DATE, -1);
                String ydate = "" + sdf.format(cal.getTime());
                Long idle_time = last_activity.getIdleTime();
                if (idle_time > 0) {
                    // Idle time is in seconds, so it is scaled to milliseconds before being
                    // subtracted from the current time.
                    Long new_tmp = date.getTime() - idle_time * 1000;
                    Date date1 = new Date(new_tmp);
                    SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
                    String ls_time = "" + df.format(new_tmp);
                    String ls_date = "" + sdf.format(date1.getTime());
                    lastseen = dt_today.equalsIgnoreCase(ls_date) ? " Today at " + ls_time : (
                            ydate.equalsIgnoreCase(ls_date) ? " Yesterday at " + ls_time : ls_date
                    );
                } else {
                    lastseen = " Online ";
                }
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
        return lastseen;
    }

    /**
     * Stores each local user's last-activity timestamp in users.last_seen_status, writing 0 for
     * users whose query fails or who are active.
     */
    public void updateLastSeen() {
        if (connected) {
            // Each user's query waits on the network, so they run off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DBHelper dbhelper = new DBHelper(context);
                    ArrayList<DBTableUsers> users = dbhelper.selectUsers("SELECT * FROM users");
                    if (users.size() > 0) {
                        for (int i = 0; i < users.size(); i++) {
                            ContentValues values = new ContentValues();
                            values.put("last_seen_status", getLastSeenTimeStamp(users.get(i).xmpp_id));
                            dbhelper.update("users", values, "pernr='" + users.get(i).pernr + "'");
                        }
                    }
                }
            }).start();
        }
    }

    public void updateUsers() {
    }

    public void uploadFiles() {
        SyncManager sm = new SyncManager(context);
        sm.uploadFiles();
    }

    /**
     * Keeps the connected and loggedin flags in step with the connection and performs the login
     * once a socket is open.
     */
    public class XMPPConnectionListener implements ConnectionListener {
        @Override
        public void connected(final XMPPConnection connection) {
            PingManager pingManager = PingManager.getInstanceFor(connection);
            // The server is pinged every 60 seconds.
            pingManager.setPingInterval(60);
            getServerMessages();
            connected = true;
            // The login happens here, after the socket opens, so a reconnect that lands in this
            // callback also logs in again.
            if (!connection.isAuthenticated()) {
                login();
            }
        }

        @Override
        public void connectionClosed() {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            connected = false;

            chat_created = false;
            loggedin = false;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            connected = false;

            chat_created = false;
            loggedin = false;
        }

        @Override
        public void reconnectingIn(int seconds) {
            // Only loggedin is cleared; connected keeps its value until the reconnection succeeds
            // or fails.
            loggedin = false;
        }

        @Override
        public void reconnectionFailed(Exception e) {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            connected = false;

            chat_created = false;
            loggedin = false;
        }

        @Override
        public void reconnectionSuccessful() {
            if (isToasted)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            // connected is restored, while loggedin stays false until authenticated fires.
            connected = true;

            chat_created = false;
            loggedin = false;
        }

        @Override
        public void authenticated(XMPPConnection arg0, boolean arg1) {
            loggedin = true;
            // Registered on every authentication, so chats started by peers after a new login
            // still reach MMessageListener.
            ChatManager.getInstanceFor(connection).addChatListener(
                    mChatManagerListener);
            chat_created = false;
        }
    }
}
