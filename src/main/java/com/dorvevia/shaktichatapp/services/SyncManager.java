/*
 * Keeps the local SQLite chat store in step with the server: it pushes unsent messages, pulls
 * newer and older messages in pages, uploads file attachments and refreshes contacts, groups and
 * topics. A window of server ids (max_id, min_id) and a backfill counter (MIN_SYNC) are kept in
 * TLStorage and read and written by both message fetchers and their AsyncTasks. When a response
 * concerns the chat open on screen, the static state of ChatActivity (its list, adapter,
 * RecyclerView and chat_max_id) is patched as well. Attachments follow a fixed order: uploadFiles
 * starts an upload keyed by the chat id, and the receiver writes the server path into the chat
 * row. It then calls syncMultiMessage, whose query picks that message up only once file_path is
 * non-empty.
 */
package com.dorvevia.shaktichatapp.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import appconfig.API;
import appconfig.APP;

import com.google.gson.Gson;
import com.dorvevia.shaktichatapp.ChatActivity;
import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.DataBase.DBTableFiles;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.MainActivity;
import com.dorvevia.shaktichatapp.R;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.uploadservice.MultipartUploadRequest;
import com.dorvevia.shaktichatapp.uploadservice.UploadNotificationConfig;
import com.dorvevia.shaktichatapp.uploadservice.UploadServiceBroadcastReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    String TAG = getClass().getName();
    public Context context;
    /**
     * Holds sap_id and the sync cursors max_id, min_id, MIN_SYNC and LAST_DATE_CSYNC, which the
     * methods below share.
     */
    TLStorage sto;
    /**
     * The upload receiver, syncMultiMessage, syncGroupContacts and updateFriendList2 write through
     * this instance, while the AsyncTasks, uploadFiles and updateSeen create their own helper.
     */
    DBHelper db;

    ArrayList<DBTableUsers> users;

    /**
     * Both constructors do the same setup and differ only in which service type they accept as the
     * Context.
     */
    public SyncManager(MyService cnt) {
        context = cnt;
        db = new DBHelper(context);
        sto = new TLStorage(context);
    }

    public SyncManager(SyncService cnt) {
        context = cnt;
        db = new DBHelper(context);
        sto = new TLStorage(context);
    }

    //Send unsent messages to server
    public void syncMultiMessage() {

        //Unsent text messages, and unsent file messages whose file is already uploaded
        final ArrayList<DBTableChats> chatlist = db.selectChats("SELECT * FROM chat WHERE (status = 'U' AND msg_type='T') OR (status = 'U' AND msg_type='F' AND file_path!='')");

        // Whole rows are serialized, so the server gets each local id. The response echoes that id
        // back, and the rows are matched by it below.
        String jsonArray = new Gson().toJson(chatlist);

        HashMap<String, String> params = new HashMap<>();
        params.put("device_type", "A");
        params.put("data", jsonArray);
        // Concatenating with an empty string sends a null value as the text "null" instead of
        // passing null into the map.
        params.put("sap_id", sto.getValueString("sap_id") + "");

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_SYNC_MESSEGE_MULTI, params,
                new TLHTTPCallback() {
                    @Override
                    public void processFailed(int responseCode, String output) {

                    }

                    @Override
                    public void processFinish(String output) {
                        try {
                            JSONObject jObj = new JSONObject(output);
                            JSONArray jsonArray = jObj.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject dt = jsonArray.getJSONObject(i);
                                final int pk_chat_id = dt.getInt("pk_chat_id");
                                final long id = dt.getLong("id");
                                final String msg_to = dt.getString("msg_to");
                                final String group_id = dt.getString("group_id");

                                ContentValues values = new ContentValues();
                                values.put("status", "P");
                                values.put("pk_chat_id", pk_chat_id);
                                // The status='U' guard leaves a row alone if it has already moved
                                // past 'U' and the server repeats it.
                                db.update("chat", values, "id=" + id + " AND status='U'");
                                // When the open one-to-one chat is with this recipient, the
                                // in-memory list is patched too, so the screen shows the new
                                // status without a reload.
                                if (ChatActivity.delivery_type.equalsIgnoreCase("I") && !ChatActivity.chat_user_id.isEmpty() && ChatActivity.chat_user_id.equalsIgnoreCase(msg_to)) {
                                    updateMessageStatus(id, "P", pk_chat_id);
                                    ChatActivity.chatAdapter.notifyDataSetChanged();
                                    ChatActivity.mRecyclerView.scrollToPosition(ChatActivity.mRecyclerView.getAdapter().getItemCount() - 1);

                                    // Raising chat_max_id stops updateReceivedMessage from loading
                                    // and appending this same row again, because it only loads
                                    // rows with a larger id.
                                    if (id > ChatActivity.chat_max_id) {
                                        ChatActivity.chat_max_id = id;
                                    }

                                }
                                // This is the same patching for an open group chat, but the open
                                // group's id is compared with msg_to, not with the parsed
                                // group_id.
                                if (ChatActivity.delivery_type.equalsIgnoreCase("G") && !ChatActivity.group_id.isEmpty() && ChatActivity.group_id.equalsIgnoreCase(msg_to)) {
                                    updateMessageStatus(id, "P", pk_chat_id);
                                    ChatActivity.chatAdapter.notifyDataSetChanged();
                                    ChatActivity.mRecyclerView.scrollToPosition(ChatActivity.mRecyclerView.getAdapter().getItemCount() - 1);

                                    if (id > ChatActivity.chat_max_id) {
                                        ChatActivity.chat_max_id = id;
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        requestHttp.execute();
    }

    /**
     * Fetches messages newer than the stored window, then runs the once-a-day contact refresh and,
     * while fewer than 5000 old messages have been backfilled, a fetch of older ones.
     */
    public void getServerMessages() {

        // The stored window is sent so the server can answer relative to the ids already held, and
        // ProcessMessages widens it from the response.
        final long max_id = sto.getValueLong("max_id");
        final long min_id = sto.getValueLong("min_id");
        final String user_id = sto.getValueString("sap_id");
        // Nothing is requested until a sap_id has been stored.
        if (!user_id.isEmpty()) {

            HashMap<String, String> params = new HashMap<>();
            params.put("device_type", "A");
            params.put("user_id", "0");
            params.put("sap_id", user_id);
            params.put("max_id", max_id + "");
            params.put("min_id", min_id + "");
            params.put("all_user", "1");
            params.put("msg", "");
            // 'new' selects the newer side; getServerMessagesOld sends the same parameters with
            // 'old'.
            params.put("sync_type", "new");

            Log.e("SYNC REQ", "MIN:" + min_id + ", MAX:" + max_id);

            TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_SEND_MESSEGE, params,
                    new TLHTTPCallback() {

                        @Override
                        public void processFailed(int responseCode, String output) {

                        }

                        @Override
                        public void processFinish(String output) {

                            // Parsing and database inserts run in doInBackground of an AsyncTask,
                            // off the main thread.
                            ProcessMessages ps=new ProcessMessages(context);
                            ps.execute(output);
                        }
                    });
            // The steps below do not wait for this response, so the older-message fetch still uses
            // the window as stored before this batch is processed.
            requestHttp.execute();

            //update contacts, groups and topics once a day
            Calendar c = Calendar.getInstance();
            // The pattern has no time part, so the formatted string differs from the stored one
            // only after the calendar day changes. Month names follow the default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
            String formattedDate = df.format(c.getTime());
            String last_date = sto.getValueString("LAST_DATE_CSYNC");
            if (!formattedDate.equalsIgnoreCase(last_date)) {
                // The date is saved before the request runs, so a failed contact refresh is not
                // retried until the next day.
                sto.setValueString("LAST_DATE_CSYNC", formattedDate);
                updateFriendList();
            }

            //keep fetching older messages until 5000 of them are synced
            String min_sync = sto.getValueString("MIN_SYNC");
            if (min_sync.isEmpty()) {
                min_sync = "0";
            }
            // An empty MIN_SYNC counts as 0; ProcessMessagesOld adds each batch's row count to it.
            int min_sync_num = Integer.parseInt(min_sync);
            // For example, after older batches of 40, 40 and 30 rows MIN_SYNC is 110, so backfill
            // continues on every call. Once it reaches 5000, it stops.
            if (min_sync_num < 5000) {
                getServerMessagesOld();
            }
        }
    }

    /**
     * Handles a 'new' response in the background. It widens the stored id window, inserts the
     * rows, refreshes the open chat or posts a notification, updates the launcher badge, and asks
     * for more when the batch was large.
     */
    class ProcessMessages extends AsyncTask<String, String, Void> {

         Context mContext;

        public ProcessMessages(Context context)
        {
            mContext=context;
        }
        @Override
        protected Void doInBackground(String... params) {


            try {

                JSONObject jsonObject = new JSONObject(params[0]);

                // Both ids arrive as strings and are parsed as long. A non-numeric value raises
                // NumberFormatException, which the JSONException handler below does not catch.
                long max_id_rc = Long.parseLong(jsonObject.getString("max_id"));
                long min_id_rc = Long.parseLong(jsonObject.getString("min_id"));

                long max_id = sto.getValueLong("max_id");
                long min_id = sto.getValueLong("min_id");

                // The window only widens: max keeps the larger id and min the smaller, and a
                // stored min of 0 counts as unset. For example, stored 100..250 with response
                // 90..300 gives 90..300, and stored min 0 with response min 90 gives 90.
                if (max_id_rc > max_id) {
                    max_id = max_id_rc;
                }

                if (min_id_rc < min_id || min_id == 0) {
                    min_id = min_id_rc;
                }
                sto.setValueLong("max_id", max_id);
                sto.setValueLong("min_id", min_id);

                JSONArray jsonArray = jsonObject.getJSONArray("data");
                int deta_len = jsonArray.length();
                if (deta_len > 0) {

                    DBHelper db = new DBHelper(context);
                    boolean status=false;
                    if (deta_len > 0) {
                         // The open chat's identifiers are passed in. The boolean result chooses
                         // between refreshing the open chat (true) and posting a notification
                         // (false).
                         status = db.insertChats(jsonArray, ChatActivity.chat_user_id,
                                ChatActivity.delivery_type, ChatActivity.group_id);
                    }

                    NotificationHandler notification=new NotificationHandler(context);
                    if(status)
                    {
                        updateReceivedMessage();
                        if(notification.isInFront())
                        {
                        }
                    }
                    else{
                        notification.sendNotification();
                    }

                    if(notification.isInFront())
                    {
                    }

                    // The badge is recomputed from all unread rows rather than incremented, and 0
                    // is applied explicitly to clear it.
                    int badgeCount = db.getUnreadCountAll();
                    if (badgeCount > 0) {
                        ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount);
                    } else {
                        ShortcutBadger.applyCount(context.getApplicationContext(), 0);
                    }
                    // Receivers of BROADCAST_CHAT_COUNT are told to re-read the unread counts.
                    Intent intent = new Intent(APP.BROADCAST_CHAT_COUNT);
                    context.sendBroadcast(intent);
                }
                // With more than 40 rows, getServerMessages runs again using the window just
                // saved, which also repeats its daily and backfill checks. With 40 or fewer, the
                // chain stops.
                if (deta_len > 40) {
                    getServerMessages();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
    /**
     * Handles an 'old' response with the same window update and insert as ProcessMessages. It
     * posts no notification or badge and only adds the batch size to MIN_SYNC.
     */
    class ProcessMessagesOld extends AsyncTask<String, String, Void> {

        Context mContext;

        public ProcessMessagesOld(Context context)
        {
            mContext=context;
        }

        @Override
        protected Void doInBackground(String... params) {


            try {

                JSONObject jsonObject = new JSONObject(params[0]);

                long max_id_rc = Long.parseLong(jsonObject.getString("max_id"));
                long min_id_rc = Long.parseLong(jsonObject.getString("min_id"));

                long max_id = sto.getValueLong("max_id");
                long min_id = sto.getValueLong("min_id");

                if (max_id_rc > max_id) {
                    max_id = max_id_rc;
                }

                if (min_id_rc < min_id || min_id == 0) {
                    min_id = min_id_rc;
                }
                sto.setValueLong("max_id", max_id);
                sto.setValueLong("min_id", min_id);

                JSONArray jsonArray = jsonObject.getJSONArray("data");
                int deta_len = jsonArray.length();
                if (deta_len > 0) {
                    DBHelper db = new DBHelper(context);
                    // The result of insertChats is ignored here, so backfilled rows neither
                    // refresh the open chat nor raise a notification.
                    db.insertChats(jsonArray, ChatActivity.chat_user_id, ChatActivity.delivery_type, ChatActivity.group_id);
                }
                String min_sync = sto.getValueString("MIN_SYNC");
                if (min_sync.isEmpty()) {
                    min_sync = "0";
                }

                int min_sync_num = Integer.parseInt(min_sync);
                // An empty batch adds 0. If the server has no more older rows, MIN_SYNC stays
                // below 5000 and every getServerMessages call keeps requesting the old side.
                min_sync_num = min_sync_num + deta_len;
                sto.setValueString("MIN_SYNC", min_sync_num + "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Requests messages older than the stored window with sync_type 'old' and hands the reply to
     * ProcessMessagesOld.
     */
    public void getServerMessagesOld() {

        final long max_id = sto.getValueLong("max_id");
        final long min_id = sto.getValueLong("min_id");
        // A min_id of 0 means no window has been saved yet, so there is no lower edge to page back
        // from until a 'new' sync has stored one.
        if (min_id != 0) {
            Log.e("getServerMessagesOld", "min_id:" + min_id + ", max_id: " + max_id);
            String user_id = sto.getValueString("sap_id");
            if (!user_id.isEmpty()) {

                HashMap<String, String> params = new HashMap<>();
                params.put("device_type", "A");
                params.put("user_id", "0");
                params.put("sap_id", user_id);
                params.put("max_id", "" + max_id);
                params.put("min_id", "" + min_id);
                params.put("all_user", "1");
                params.put("msg", "");
                params.put("sync_type", "old");

                TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_SEND_MESSEGE, params,
                        new TLHTTPCallback() {

                            @Override
                            public void processFailed(int responseCode, String output) {

                            }

                            @Override
                            public void processFinish(String output) {

                                ProcessMessagesOld ps=new ProcessMessagesOld(context);
                                ps.execute(output);
                            }
                        });
                requestHttp.execute();
            }
        }
    }

    private void writeToFile(String data, Context context) {
        try {
            // MODE_APPEND keeps earlier content in the app-private chatlog.txt, and write errors
            // are swallowed.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("chatlog.txt", Context.MODE_PRIVATE | Context.MODE_APPEND));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
        }
    }

    /**
     * Tells the server that messages up to pk_chat_id were seen. On success, it marks the matching
     * local incoming rows as 'S' and refreshes counts, the badge and the notification.
     */
    public void updateSeen(final String pk_chat_id, final String from_user_id, final String delivery_type, final String group_id) {

        HashMap<String, String> params = new HashMap<>();
        params.put("device_type", "A");
        params.put("sap_id", sto.getValueString("sap_id"));
        params.put("pk_chat_id", pk_chat_id);
        params.put("from_user_id", from_user_id);
        params.put("delivery_type", delivery_type);
        params.put("group_id", group_id);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_UPDATE_SEEN, params,
                new TLHTTPCallback() {
                    @Override
                    public void processFailed(int responseCode, String output) {

                    }

                    @Override
                    public void processFinish(String output) {

                        long lastChatId;
                        try {
                            // If pk_chat_id is not a number, the local update is skipped, although
                            // the server call has already been made.
                            lastChatId = Long.parseLong(String.valueOf(pk_chat_id).trim());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return;
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("status", "S");
                        DBHelper db = new DBHelper(context);
                        // Group chats match on group_id, one-to-one chats on msg_from, and
                        // direction='in' limits the update to received rows. For example,
                        // lastChatId 57 from sender X marks every incoming row from X with
                        // pk_chat_id 57 or lower.
                        if (delivery_type.equalsIgnoreCase("G")) {
                            // sqlEscapeString wraps the value in single quotes and doubles any
                            // quote inside it, so the value can be concatenated into the clause.
                            db.update("chat", cv, "pk_chat_id <=" + lastChatId + " AND group_id= " + DatabaseUtils.sqlEscapeString(String.valueOf(group_id)) + " AND direction='in'");
                        } else {
                            db.update("chat", cv, "pk_chat_id <=" + lastChatId + " AND msg_from= " + DatabaseUtils.sqlEscapeString(String.valueOf(from_user_id)) + " AND direction='in'");
                        }

                        Intent intent = new Intent(APP.BROADCAST_CHAT_COUNT);
                        context.sendBroadcast(intent);

                        // This is the same badge recomputation as in ProcessMessages, now
                        // reflecting the rows just marked 'S'.
                        int badgeCount = db.getUnreadCountAll();
                        if (badgeCount > 0) {
                            ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount);
                        } else {
                            ShortcutBadger.applyCount(context.getApplicationContext(), 0);
                        }
                        NotificationHandler notification = new NotificationHandler(context);
                        notification.updateNotification();
                    }
                });
        requestHttp.execute();


    }

    /**
     * Patches the open chat's in-memory entry with this local id. Only an entry still at 'U'
     * changes, and the loop stops at the first id match either way.
     */
    public void updateMessageStatus(long id, String status, int pk_chat_id) {
        for(int i=0;i<ChatActivity.chatlist.size();i++)
        {
            if(ChatActivity.chatlist.get(i).id==id)
            {
                if(ChatActivity.chatlist.get(i).status.equalsIgnoreCase("U"))
                {
                    ChatActivity.chatlist.get(i).status=status;
                    ChatActivity.chatlist.get(i).pk_chat_id=pk_chat_id;
                }
                break;
            }
        }
    }

    public void updateReceivedMessage() {

        // Runs only when both chat_user_id and group_id are non-empty. The tone plays on its own
        // thread, and the list work is posted to the main looper because this is called from
        // doInBackground.
        if (!ChatActivity.chat_user_id.isEmpty() && !ChatActivity.group_id.isEmpty()) {
            playAlertTone();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    ArrayList<DBTableChats> chatlist;
                    if (ChatActivity.delivery_type.equalsIgnoreCase("G")) {

                        // Only rows above chat_max_id are loaded, so rows already shown are not
                        // appended twice.
                        String selectSQL = "SELECT * FROM chat WHERE id > " + ChatActivity.chat_max_id + " AND (group_id=" + DatabaseUtils.sqlEscapeString(ChatActivity.group_id) + ") AND delivery_type ='G'";
                        chatlist = db.selectChats(selectSQL);

                    } else {
                        String escapedUserId = DatabaseUtils.sqlEscapeString(ChatActivity.chat_user_id);
                        chatlist = db.selectChats("SELECT * FROM chat WHERE id > " + ChatActivity.chat_max_id + " AND (msg_from=" + escapedUserId + "  OR msg_to=" + escapedUserId + " ) AND delivery_type!='G'");
                    }

                    boolean insert = false;
                    for (int i = 0; i < chatlist.size(); i++) {
                        DBTableChats ct = chatlist.get(i);
                        // Each appended row raises chat_max_id, so the next call starts after the
                        // newest row shown.
                        if (ct.id > ChatActivity.chat_max_id) {
                            insert = true;
                            ChatActivity.chat_max_id = ct.id;
                            ChatActivity.chatlist.add(ct);
                        }
                    }
                    // The adapter is notified and scrolled to the last item only when at least one
                    // row was appended.
                    if (insert) {
                        ChatActivity.setArrayDatesView();
                        ChatActivity.chatAdapter.notifyDataSetChanged();
                        ChatActivity.mRecyclerView.scrollToPosition(ChatActivity.mRecyclerView.getAdapter().getItemCount() - 1);

                    }
                }
            });
        }
    }

    /**
     * Each call creates its own player on a new thread, and the completion listener releases it
     * after playback.
     */
    public void playAlertTone() {
        Thread t = new Thread() {
            public void run() {
                MediaPlayer player = MediaPlayer.create(context, R.raw.notify);
                player.setVolume(1.0f, 1.0f);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        };
        t.start();
    }

    //Upload Service for Attachements

    public void uploadFiles() {

        // Registering first lets the receiver catch results of the uploads started below. It is
        // registered again on every call.
        uploadReceiver.register(context);
        // upload_status 0 selects rows waiting to upload. The code elsewhere sets 1 once
        // startUpload returns, 2 after a successful response, and 4 when the local file is
        // missing. onError puts a row back to 0.
        String selectSQL = "SELECT * FROM files WHERE upload_status=0";
        DBHelper db = new DBHelper(context);
        ArrayList<DBTableFiles> newuploads = db.getFiles(selectSQL);

        for (int i = 0; i < newuploads.size(); i++) {
            DBTableFiles fl = newuploads.get(i);
            File f = new File(fl.filepath_local);
            // A missing file is marked 4, so it drops out of this query for good.
            if (!f.exists()) {
                fl.upload_status = 4;
                fl.update(context);
            } else {

                final String fileToUploadPath = fl.filepath_local;
                try {
                    // The chat_id becomes the upload id, and the receiver uses it to find the
                    // files row by chat_id and the chat row by id.
                    new MultipartUploadRequest(context, fl.chat_id + "", API.URL_UPLOAD_FILE)

                            .addFileToUpload(fileToUploadPath, "attachment")

                            .setNotificationConfig(getNotificationConfig())

                            .setCustomUserAgent("DorveVia")

                            .setMaxRetries(2)

                            .addParameter("sap_id", sto.getValueString("sap_id"))

                            .startUpload();
                    // Status 1 keeps the row out of the next query while the upload runs.
                    fl.upload_status = 1;
                    fl.update(context);
                } catch (FileNotFoundException e) {
                    fl.upload_status = 4;
                    fl.update(context);
                } catch (IllegalArgumentException | MalformedURLException e) {

                }
            }
        }
    }

    /**
     * Receives upload outcomes keyed by the upload id set in uploadFiles and updates the files and
     * chat rows through the shared helper.
     */
    private final UploadServiceBroadcastReceiver uploadReceiver =

            new UploadServiceBroadcastReceiver() {

                @Override
                public void onProgress(String uploadId, int progress) {
                }

                @Override
                public void onError(String uploadId, Exception exception) {
                    ContentValues cv = new ContentValues();
                    // Resetting to 0 makes the next uploadFiles call pick the file up again.
                    cv.put("upload_status", 0);
                    db.update("files", cv, "chat_id=" + uploadId);
                }

                @Override
                public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {

                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(serverResponseMessage);
                        // Only status "1" records the server path. Any other reply leaves the row
                        // at 1, so it is not re-queried.
                        if (jo.getString("status").equalsIgnoreCase("1")) {


                            ContentValues cv = new ContentValues();
                            cv.put("upload_status", 2);
                            cv.put("filepath_server", jo.getString("file"));
                            db.update("files", cv, "chat_id=" + uploadId);

                            ContentValues cvc = new ContentValues();
                            cvc.put("file_path", jo.getString("file"));
                            // The chat row's file_path becomes non-empty, which is what lets
                            // syncMultiMessage's query include this file message.
                            db.update("chat", cvc, "id=" + uploadId);

                            syncMultiMessage();


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };

    /**
     * Builds the notification shown during uploads from app resources. It clears itself on
     * success, and tapping it opens MainActivity.
     */
    private UploadNotificationConfig getNotificationConfig() {
        return new UploadNotificationConfig()
                .setIcon(R.mipmap.app_icon)
                .setTitle(context.getString(R.string.app_name))
                .setInProgressMessage(context.getString(R.string.uploading))
                .setCompletedMessage(context.getString(R.string.upload_success))
                .setErrorMessage(context.getString(R.string.upload_error))
                .setAutoClearOnSuccess(true)
                .setClickIntent(new Intent(context, MainActivity.class))
                .setClearOnAction(true)
                .setRingToneEnabled(false);
    }

    private void showToast(final String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the local member and group rows of one group with the server's copy, or only
     * deletes them when the server asks for removal.
     */
    public void syncGroupContacts(final String group_id) {

        final HashMap<String, String> params = new HashMap<>();
        params.put("device_type", "A");
        params.put("sap_id", sto.getValueString("sap_id"));
        params.put("group_id", group_id);
        TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_UPDATE_TOPIC_CONTACTS, params,
                new TLHTTPCallback() {

                    @Override
                    public void processFailed(int responseCode, String output) {

                    }

                    @Override
                    public void processFinish(String response) {

                        try {
                            JSONObject jObj = new JSONObject(response);
                            String escapedGroupId = DatabaseUtils.sqlEscapeString(String.valueOf(group_id));

                            if (jObj.getString("status").equalsIgnoreCase("1")) {

                                // "0" keeps the group: its rows are deleted, then re-inserted from
                                // "data" and "group". Any other value just deletes them.
                                if (jObj.getString("remove").equalsIgnoreCase("0")) {
                                    // Deleting before inserting avoids duplicates. If "data" is
                                    // missing, the JSONException comes after the delete, so the
                                    // group's users stay removed until the next sync.
                                    String sql = "DELETE FROM users WHERE group_id=" + escapedGroupId;
                                    db.execSQL(sql);

                                    JSONArray jArr = jObj.getJSONArray("data");
                                    db.insertUsers(jArr);

                                    sql = "DELETE FROM groups WHERE group_id=" + escapedGroupId;
                                    db.execSQL(sql);

                                    JSONArray jArrGP = jObj.getJSONArray("group");
                                    db.insertGroups(jArrGP);

                                } else {
                                    String sql = "DELETE FROM users WHERE group_id=" + escapedGroupId;
                                    db.execSQL(sql);

                                    sql = "DELETE FROM groups WHERE group_id=" + escapedGroupId;
                                    db.execSQL(sql);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        requestHttp.execute();
    }

    /**
     * Runs in two steps. This request's raw response is passed unparsed as the "contacts"
     * parameter of the second request, in updateFriendList2.
     */
    public void updateFriendList(){

        TLHelper hlp = new TLHelper(context);
        // The device map from TLHelper is the base, with pernr and category added from storage.
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("pernr", sto.getValueString("pernr"));
        req_data.put("category", sto.getValueString("category"));


        TLHTTPRequest requestHttp = new TLHTTPRequest(API.CONTACTS, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String output) {
                updateFriendList2(output);
            }

            @Override
            public void processFailed(int responseCode, String output) {

            }
        });
        requestHttp.execute();

    }
    public void updateFriendList2(String response){

        TLHelper hlp = new TLHelper(context);
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("contacts", response);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.GET_CONTACTS, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Nothing is changed unless the status is "1" and "data" holds
                    // "messagecontact".
                    if (jObj.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = jObj.getJSONObject("data");

                        if (data.has("messagecontact")) {
                            JSONArray jArr = data.getJSONArray("messagecontact");

                            // The users table is emptied and its AUTOINCREMENT counter reset by
                            // removing its SQLITE_SEQUENCE row, so new rows are numbered from 1
                            // again.
                            db.execSQL("Delete from 'users'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='users';");
                            db.insertUsers(jArr);

                            if (data.has("groupdetail")) {
                                JSONArray jArrGP = data.getJSONArray("groupdetail");
                                // Group detail rows go into the users table as well, after the
                                // contact rows.
                                db.insertUsers(jArrGP);
                            }

                            if (data.has("groupcontact")) {
                                // Group memberships are cleared only when "groupcontact" is
                                // present; otherwise the existing groups stay.
                                db.execSQL("Delete from 'groups'");

                                JSONArray jArrGPContacts = data.getJSONArray("groupcontact");
                                db.insertGroups(jArrGPContacts);

                            }

                            db.execSQL("Delete from 'topics'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='topics';");
                            // "topics" is required. If it is missing, getJSONArray throws after
                            // users and groups have already been replaced and the topics table
                            // emptied.
                            JSONArray jArrTopics = data.getJSONArray("topics");
                            db.insertTopics(jArrTopics);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {

            }
        });
        requestHttp.execute();
    }
}
