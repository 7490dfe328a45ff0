/*
 * Lets the user pick contacts and groups to forward a pending message to, then writes one outgoing
 * chat row for each picked entry. On create, a stored version marker is checked: a mismatch wipes
 * the database and logs out; otherwise the shared static list is filled from the local database,
 * the messaging service is started and a broadcast receiver is registered to rebuild the list.
 * Taps toggle each entry's selectStatus and show the send item. Sending walks the selected entries
 * in list order, each send step passing on to the next selected index and finishing the activity
 * after the last one. Contact sync, hourly account validation and logout routines sit alongside.
 */
package com.dorvevia.shaktichatapp;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.SearchView;
import android.widget.Toast;

import appconfig.API;
import appconfig.APP;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.DataBase.DBTableGroups;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.adapter.FriendListAdapterShare;
import com.dorvevia.shaktichatapp.adapter.OnItemClickListener;
import com.dorvevia.shaktichatapp.helper.RealPathUtils;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.services.MyService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform SearchView listener methods below filter like the action-bar listener that
 * onCreateOptionsMenu registers on the support SearchView.
 */
public class FriendListForwordActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    TLHelper hlp;
    TLStorage sto;
    DBHelper db;
    /**
     * Search text is passed to the adapter's filter only while this is 0.
     */
    int currebt_tab_pos = 0;
    public static FriendListAdapterShare userAdapter;
    public static RecyclerView mRecyclerView;

    /**
     * Holds both users and groups, since createGroupList appends the group rows here; positions in
     * this list are what the click callback and the send methods index.
     */
    public static ArrayList<DBTableUsers> itemiList = new ArrayList<DBTableUsers>();
    public static ArrayList<DBTableGroups> itemiListGroup = new ArrayList<DBTableGroups>();
    public static ArrayList<DBTableGroups> itemiListTopic = new ArrayList<DBTableGroups>();

    public android.support.v7.widget.SearchView searchViewAndroidActionBar;

    private Toolbar toolbar;

    /**
     * Recipient fields, overwritten by sendMessage and sendFile for each recipient just before its
     * row is written: delivery_type is "G" with group_id set for a group entry, and "I" with an
     * empty group_id for a person.
     */
    public static String chat_user_id = "", chat_user_xmpp = "", chat_user_name = "", delivery_type = "", group_id = "", group_type = "";
    public static long chat_max_id = 0, chat_min_id = 0;
    String image_pathh = "";
    /**
     * Written into every outgoing row and chat object; no code here assigns other values.
     */
    String topic_id = "0";
    String topic = "";
    AppSession appSession;
    /**
     * Assigned in onCreateOptionsMenu; the item click callback toggles its visibility, so it must
     * be set before any tap is handled.
     */
    MenuItem sendItem;

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initView();
        hlp = new TLHelper(this);
        sto = new TLStorage(this);
        db = new DBHelper(this);

        // Any stored value other than "3" (case-insensitive) drops every table and logs out, which
        // opens the login screen and finishes this activity. The else branch is then skipped, so
        // the adapter, receiver and service are never set up.
        if (!sto.getValueString("VERSION_CODE").equalsIgnoreCase("3"))
        {
            db.dropAllTables();
            logoutUser();
        }
        else {

            userAdapter = new FriendListAdapterShare(FriendListForwordActivity.this, FriendListForwordActivity.this, itemiList, onItemClickCallback);
            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);


            // The adapter is handed the shared itemiList and the selection callback, so the list
            // refills below and the toggles in onItemClicked act on the same entries the adapter
            // is given.
            userAdapter = new FriendListAdapterShare(this, FriendListForwordActivity.this, itemiList, onItemClickCallback);
            mRecyclerView.setAdapter(userAdapter);
            // Order matters: createFriendList clears and reloads the users, and createGroupList
            // then appends the groups and copies the combined list into the adapter's master list.
            createFriendList();
            createGroupList();

            // startService returns before the service is running, so on a cold start xmpp can
            // still be null and these calls are skipped. When a connection object already exists,
            // it reconnects, fetches server messages and resumes file uploads.
            startService(new Intent(this, MyService.class));
            if (MyService.xmpp != null) {
                MyService.xmpp.connect("onCreate");
                MyService.xmpp.getServerMessages();
                MyService.xmpp.uploadFiles();
            }

            // A "data" bundle comes with a notification tap; redirectActicity may open a chat or a
            // file on top of this screen.
            Bundle b = getIntent().getBundleExtra("data");
            if (b != null) {
                redirectActicity(b);
            }

            // Rebuilds the whole list whenever the chat count broadcast arrives; onDestroy
            // unregisters it.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    createFriendList();
                    createGroupList();
                }
            };
            registerReceiver(broadcastReceiver, new IntentFilter(APP.BROADCAST_CHAT_COUNT));
            validateUserToday();

        }
    }

    private void initView()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("Send to...");
        // If getSupportActionBar returns null, the NullPointerException is caught and the up
        // button is simply not shown.
        try {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // broadcastReceiver is still null when onCreate took the logout branch. The resulting
        // exception is swallowed here, after the database helper is closed.
        try {
            db.destroy();
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * First step of a two-request sync. The CONTACTS response is passed unchanged as the
     * "contacts" field of the GET_CONTACTS request in updateFriendList2. The loader shown here is
     * hidden by the second step, or here if this first request fails.
     */
    public void updateFriendList() {

        hlp.showLoader("Syncing contacts...");

        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("pernr", sto.getValueString("pernr"));
        req_data.put("category", sto.getValueString("category"));

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.CONTACTS, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.e("Response", response);
                updateFriendList2(response);
            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
                hlp.hideLoader();
            }
        });
        requestHttp.execute();
    }

    /**
     * Replaces the local users, groups and topics with the server's copy. Nothing changes unless
     * status is "1" and data holds "messagecontact".
     */
    public void updateFriendList2(String response) {

        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("contacts", response);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.GET_CONTACTS, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                hlp.hideLoader();

                Log.e("Response", response);

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = jObj.getJSONObject("data");

                        if (data.has("messagecontact")) {
                            JSONArray jArr = data.getJSONArray("messagecontact");
                            // Clearing the rows and resetting the table's autoincrement counter
                            // makes the inserted users get ids counting up from 1 again.
                            db.execSQL("Delete from 'users'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='users';");

                            db.insertUsers(jArr);

                            if (data.has("groupdetail")) {
                                JSONArray jArrGP = data.getJSONArray("groupdetail");
                                // Group detail rows go into the users table as well, alongside the
                                // contacts.
                                db.insertUsers(jArrGP);
                            }

                            // add groups
                            if (data.has("groupcontact")) {
                                // Groups are cleared only when "groupcontact" is present, so
                                // without it the old groups stay.
                                db.execSQL("Delete from 'groups'");
                                JSONArray jArrGPContacts = data.getJSONArray("groupcontact");
                                db.insertGroups(jArrGPContacts);
                            } // add topics
                            // Topics are cleared unconditionally. If "topics" is absent,
                            // getJSONArray throws after the users were already replaced; the catch
                            // logs it, and the list is not rebuilt.
                            db.execSQL("Delete from 'topics'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='topics';");
                            JSONArray jArrTopics = data.getJSONArray("topics");
                            db.insertTopics(jArrTopics);

                            createFriendList();
                            createGroupList();
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                hlp.hideLoader();
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
            }
        });
        requestHttp.execute();
    }

    /**
     * Clears both the shown list and the adapter's master list and reloads users from the
     * database. It does not notify the adapter; createGroupList does that.
     */
    public void createFriendList() {
        itemiList.clear();
        userAdapter.itemsmaster.clear();
        itemiList.addAll(db.selectUsersWithCount());

        if (itemiList.size() == 0) {
        }
    }

    /**
     * Appends to whatever createFriendList left in itemiList. itemsmaster receives the combined
     * users and groups, which filter() rebuilds the shown list from.
     */
    public void createGroupList() {
        itemiList.addAll(db.getGroupsShare());
        userAdapter.itemsmaster.addAll(itemiList);
        if (itemiList.size() != 0) {
            // With an empty combined list the adapter is not notified, so rows from an earlier
            // load may stay on screen until the next notify.
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        Toast.makeText(FriendListForwordActivity.this, "done_search", Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        String text = s;

        // Tab position is always 0 here, so every change is filtered.
        if (currebt_tab_pos == 0) {
            userAdapter.filter(text);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_view_menu_item, menu);

        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        sendItem = menu.findItem(R.id.user_name); // send menu item, shown once a contact is selected

        sendItem.setIcon(getResources().getDrawable(R.drawable.ic_send));
        // Hidden until at least one entry is selected; onItemClicked shows and hides it.
        sendItem.setVisible(false);

        searchViewAndroidActionBar =
                (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchViewAndroidActionBar.setOnQueryTextListener(
                new android.support.v7.widget.SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning true marks the submit as handled, and dropping focus ends
                        // editing in the search field.
                        searchViewAndroidActionBar.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (TextUtils.isEmpty(newText)) {
                            if (currebt_tab_pos == 0) {
                                // An empty or null query is passed as "" so the adapter filters
                                // against the empty string.
                                userAdapter.filter("");
                                return false;
                            }
                        } else {
                            if (currebt_tab_pos == 0) {
                                userAdapter.filter(newText);
                            }
                        }
                        return false;
                    }
                }
        );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Starts the send chain at the first selected entry only. The pending message is read
            // from AppSession: type "T" goes to sendMessage, anything else to sendFile with msg
            // carried as the dimensions. Example: entries 1 and 4 of 6 selected; this loop picks
            // 1, the send method scans 2 to 5 and picks 4, the next call scans 5, finds none, and
            // finishes.
            case R.id.user_name: {
                // cheeck for the selected user
                for (int i = 0; i < itemiList.size(); i++) {
                    if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {

                        appSession = new AppSession(FriendListForwordActivity.this);
                        DBTableChats userDTO = appSession.getMessage();
                        if (userDTO.msg_type.equals("T")) {
                            sendMessage(userDTO, i);
                        } else {
                            sendFile(userDTO.extra, userDTO.file_name,userDTO.file_path, userDTO.msg, i);
                        }

                        Log.i("image_pathh", "image_pathh>>>>" + image_pathh);
                        // Leaves only the for loop; the break after it leaves the switch.
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void redirectActicity(Bundle data) {
        String ntype = data.getString("ntype");
        // A chat redirect needs both ntype and action_type equal to "chat" (case-insensitive); it
        // opens ChatActivity with the recipient extras copied over.
        if (ntype != null && ntype.equalsIgnoreCase("chat") && data.getString("action_type").equalsIgnoreCase("chat")) {
            Intent ii = new Intent(FriendListForwordActivity.this, ChatActivity.class);
            ii.putExtra("chat_user_id", data.getString("chat_user_id"));
            ii.putExtra("chat_user_xmpp", data.getString("chat_user_xmpp"));
            ii.putExtra("chat_user_name", data.getString("chat_user_name"));
            ii.putExtra("group_id", data.getString("group_id"));
            ii.putExtra("delivery_type", data.getString("delivery_type"));
            startActivity(ii);
        }
        if (ntype != null && ntype.equalsIgnoreCase("openfile")) {
            // Files are looked up by name directly inside the app folder on external storage.
            File f = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME + File.separator + data.getString("filename"));
            Uri fileUri = Uri.fromFile(f);

            Intent in = new Intent(Intent.ACTION_VIEW);
            // The text after the last dot is used as the extension: "report.final.pdf" splits into
            // three parts and gives "pdf". A name with no dot yields the whole name, and an
            // unknown extension gives a null MIME type.
            String[] arr = data.getString("filename").split("\\.");

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(arr[arr.length-1]);
            in.setDataAndType(fileUri, mimeType);
            startActivity(in);
        }
    }

    /**
     * Only the "Yes" button reaches the server logout; "No" just cancels the dialog.
     */
    public void logOutMethod() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(FriendListForwordActivity.this, R.style.confirmdialog);
        // Setting Dialog Title
        alertDialog.setTitle("Logout");
        // Setting Dialog Message
        alertDialog.setMessage("Are you sure to logout?");
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logoutUserServer();
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, leaving any selection unsent.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any count of zero or less is applied as 0, which clears the launcher badge.
        int badgeCount = db.getUnreadCountAll();

        if (badgeCount > 0) {
            ShortcutBadger.applyCount(getApplicationContext(), badgeCount);
        } else {
            ShortcutBadger.applyCount(getApplicationContext(), 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The marker includes the hour, so validation runs at most once per clock hour: 09:15 and
     * 09:50 on the same day share one marker, and 10:05 makes a new one. The marker is saved
     * before the request, so a failed request is not retried within that hour.
     */
    public void validateUserToday() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH-dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());

        String last_date = sto.getValueString("LAST_DATE");

        if (!formattedDate.equalsIgnoreCase(last_date)) {
            sto.setValueString("LAST_DATE", formattedDate);
            validateUser();
        }
    }

    /**
     * Sends the stored credentials to the login API. The response is read as a JSON array, and
     * only a first object with status "inactive" logs the user out. Failures are ignored.
     */
    public void validateUser() {
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("PERNR", sto.getValueString("pernr"));
        req_data.put("PASS", sto.getValueString("pass"));
        req_data.put("CATEGORY", sto.getValueString("category"));

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.LOGIN, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.e("Response", response);

                try {
                    JSONArray jArr = new JSONArray(response);
                    JSONObject jObj = jArr.getJSONObject(0);

                    String status = jObj.getString("status");
                    if (status.equalsIgnoreCase("inactive")) {
                        logoutUser();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
            }
        });
        requestHttp.execute();
    }

    // region Logout

    public void logoutUserServer() {
        hlp.showLoader("Please wait...");

        HashMap<String, String> req_data = hlp.getDevice();

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_LOGOUT, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.i("Response API.GET_USER", response);
                hlp.hideLoader();

                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("status").equalsIgnoreCase("1")) {
                        logoutUser();
                    } else {
                        hlp.hideLoader();
                        hlp.showAlert("Logout", "Unable to logout");
                    }
                } catch (JSONException e) {
                    hlp.hideLoader();
                    Log.i("Response", response);
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
                hlp.noConnection();
                hlp.hideLoader();
            }
        });
        requestHttp.execute();
    }

    /**
     * Clears stored values and drops all tables before disconnecting, then deletes the files
     * directly in the app folder; File.delete fails on a subdirectory that still has content, so
     * such folders remain.
     */
    public void logoutUser() {
        sto.clearStorageData();
        db.dropAllTables();

        if (MyService.xmpp != null) {
            MyService.xmpp.disconnect();
        }

        // Delete All received Data
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; children != null && i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }

        Intent i = new Intent(this, LoginActivity.class);
        // These flags clear the existing task, so Back from the login screen cannot return to this
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    // Copies the file into the app folder unless it is already there
    private void sendFile(String path, int pos) {

        File source = new File(path);

        File file = new File(Environment.getExternalStorageDirectory().getPath(),
                APP.FOLDER_NAME);
        if (!file.exists()) {
            file.mkdirs();
        }

        String uriSting = (file.getAbsolutePath() + File.separator + source.getName());

        // The comparison ignores case, so a path differing from the destination only in case is
        // not copied.
        if (!path.equalsIgnoreCase(uriSting)) {
            Log.e("COPY", "S: " + path + " D: " + uriSting);
            File target = new File(uriSting);
            if (target.exists()) {
                target.delete();
            }
            try {
                copy(source, target);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Writes one outgoing file message to the recipient at pos, then moves on to the next selected
     * entry. The chat row gets status "U" and the file queue row gets upload_status "0", which
     * points at the new chat id; syncMultiMessage then asks the connection to push pending
     * messages. The dimensions string is stored as msg.
     */
    private void sendFile(String extra, String file_name, String path, String diminsions, int pos) {

        if (itemiList.get(pos).group_id != null && !itemiList.get(pos).group_id.equals("")) {
            group_id = itemiList.get(pos).group_id;
            chat_user_id = itemiList.get(pos).group_id;
            chat_user_xmpp = "";
            delivery_type = "G";
            chat_user_name = itemiList.get(pos).name;
        } else {
            delivery_type = "I";
            group_id = "";
            chat_user_id = itemiList.get(pos).pernr;
            chat_user_xmpp = itemiList.get(pos).xmpp_id;
            chat_user_name = itemiList.get(pos).name;
        }

        Log.e("PATH", path);
        Log.i("File Path", "Path is:" + path);

        // Insert Chat and generate id
        java.util.Date date = new java.util.Date();
        // Timestamp in whole seconds: 12,345,678 ms becomes 12,345.
        Long timestamp = date.getTime() / 1000;
        ContentValues values = new ContentValues();
        values.put("pk_chat_id", "0");
        values.put("msg_from", sto.getValueString("sap_id"));
        values.put("msg_to", chat_user_id);
        values.put("name", sto.getValueString("name"));
        values.put("xmpp_user", chat_user_xmpp);
        values.put("msg_type", "F");
        values.put("direction", "out");
        values.put("file_path", path);
        values.put("file_name", file_name);
        values.put("msg", diminsions);
        values.put("status", "U");
        values.put("msg_timestamp", timestamp + "");
        values.put("delivery_type", delivery_type);
        values.put("group_id", group_id);
        values.put("topic_id", topic_id);
        values.put("topic", topic);
        Log.i("values Path","values is:"+values.toString());
        // Added after the log call, so the logged values leave out extra.
        values.put("extra", extra);

        // The returned row id links the file queue entry below and the in-memory chat object to
        // this row.
        long id = db.insert("chat", values);

        // Insert intro files queue
        ContentValues valuesfile = new ContentValues();
        valuesfile.put("chat_id", id + "");
        valuesfile.put("filepath_local", "");
        valuesfile.put("filepath_server", path);
        valuesfile.put("upload_status", "0");
        valuesfile.put("extra", extra);

        db.insert("files", valuesfile);

        // Create ChatDTO
        DBTableChats ch = new DBTableChats();
        ch.id = id;
        ch.name = sto.getValueString("name");
        ch.direction = "out";
        // The chat object gets an empty file_path while the file queue row keeps the path under
        // filepath_server.
        ch.file_path = "";
        ch.file_name = file_name;
        ch.msg = diminsions;
        ch.msg_from = sto.getValueString("sap_id");
        // Only the chat object and the static field get "0"; the inserted row already stored the
        // empty value.
        if (chat_user_id.isEmpty()) {
            chat_user_id = "0";
        }
        ch.msg_to = chat_user_id;
        ch.msg_type = "F";
        ch.msg_timestamp = timestamp + "";
        ch.pk_chat_id = 0;
        ch.status = "U";
        ch.delivery_type = delivery_type;
        ch.group_id = group_id;
        ch.group_name = chat_user_name;
        ch.extra = extra;
        ch.topic_id = topic_id;
        ch.topic = topic;

        // Added to ChatActivity's static list.
        ChatActivity.chatlist.add(ch);

        if (MyService.xmpp != null) {
            MyService.xmpp.syncMultiMessage();
        }

        // Scans only the entries after pos, so each selected entry is sent once, in list order,
        // and the activity finishes when none remain. The pending message is read again from
        // AppSession for each next recipient.
        if (pos + 1 < itemiList.size()) {
            boolean ischeck = true;
            for (int i = pos + 1; i < itemiList.size(); i++) {
                if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {
                    ischeck = false;
                    appSession = new AppSession(FriendListForwordActivity.this);
                    DBTableChats userDTO = appSession.getMessage();
                    if (userDTO.msg_type.equals("T")) {
                        sendMessage(userDTO, i);
                    } else {
                        sendFile(userDTO.extra, userDTO.file_name,userDTO.file_path, userDTO.msg, i);
                    }
                    Log.i("image_pathh", "image_pathh>>>>" + image_pathh);
                    break;
                }
            }
            if (ischeck) finish();
        } else {
            finish();
        }

    }

    /**
     * Prefers the path resolved by RealPathUtils and falls back to the raw URI path when that is
     * null or empty. A null URI path sends nothing.
     */
    public void getSendFile(Uri data, int pos) {
        if (data != null) {
            Log.i("DATA", data.toString());
            Uri uri = data;
            if (uri != null) {
                String path = uri.getPath();
                if (path != null) {
                    Log.e("URI", "URI: " + uri.toString());
                    Log.e("GET PATH", uri.getPath());

                    String realpath = getRealPath(uri);

                    if (realpath != null && !realpath.isEmpty()) {
                        sendFile(realpath, pos);
                        Log.i("SEND FILE", "1");
                    } else {
                        sendFile(path, pos);
                        Log.i("SEND FILE", "2");
                    }
                }
            } else {
                hlp.showAlert("Invalid File", "Selected file is not valid to send in message");
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The nested finally blocks close the output and
     * then the input, even if a read or write throws.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * With inJustDecodeBounds only the header is read, so outWidth and outHeight are filled
     * without loading pixels. The result is "width_height", e.g. "1080_1920" for a 1080 by 1920
     * image; a file that cannot be decoded gives "-1_-1", and an exception leaves "".
     */
    public String getHeightWidth(String path) {
        String s = "";
        try {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, o);
            int imageHeight = o.outHeight;
            int imageWidth = o.outWidth;

            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, dimensions);
            int height = dimensions.outHeight;
            int width = dimensions.outWidth;

            Log.e("SIZE IS", imageHeight + "-" + imageWidth + "____" + height + "-" + width);

            s = imageWidth + "_" + imageHeight;

        } catch (Exception e) {
        }

        return s;
    }

    private String getRealPath(Uri uri) {
        return RealPathUtils.getRealPath(this, uri);
    }

    //endregion

    private OnItemClickListener.OnItemClickCallback onItemClickCallback = new OnItemClickListener.OnItemClickCallback() {
        @Override
        public void onItemClicked(View view, int position) {
            String flag = "";
            if (itemiList.get(position).selectStatus != null && itemiList.get(position).selectStatus.equals("1")) {
                itemiList.get(position).selectStatus = "0";
                for (int i = 0; i < itemiList.size(); i++) {
                    if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {
                        flag = "1";
                    }
                }
            } else {
                itemiList.get(position).selectStatus = "1";
                flag = "1";
            }

            if (flag.equals("1")) {
                sendItem.setVisible(true);
            } else {
                sendItem.setVisible(false);
            }
            userAdapter.notifyDataSetChanged();
        }
    };


    /**
     * Writes one outgoing text row for the recipient at pos, as "T" with reply_id "0", then asks
     * the connection to sync. The next selected entry after pos is sent with the same userDTO, and
     * the activity finishes when none is left.
     */
    public void sendMessage(DBTableChats userDTO, int pos) {
        // Insert Chat and generate id
        if (itemiList.get(pos).group_id != null && !itemiList.get(pos).group_id.equals("")) {
            group_id = itemiList.get(pos).group_id;
            chat_user_id = itemiList.get(pos).group_id;
            chat_user_xmpp = "";
            delivery_type = "G";
            chat_user_name = itemiList.get(pos).name;
        } else {
            delivery_type = "I";
            group_id = "";
            chat_user_id = itemiList.get(pos).pernr;
            chat_user_xmpp = itemiList.get(pos).xmpp_id;
            chat_user_name = itemiList.get(pos).name;
        }

        java.util.Date date = new java.util.Date();
        Long timestamp = date.getTime() / 1000;

        Log.i("timeStamp", "" + timestamp);

        ContentValues values = new ContentValues();
        values.put("pk_chat_id", "0");
        values.put("msg_from", sto.getValueString("sap_id"));
        values.put("msg_to", chat_user_id);
        values.put("name", sto.getValueString("name"));
        values.put("xmpp_user", chat_user_xmpp);
        values.put("msg_type", "T");
        values.put("direction", "out");
        values.put("file_path", "");
        values.put("msg", userDTO.msg);
        values.put("status", "U");
        values.put("msg_timestamp", timestamp + "");
        values.put("delivery_type", delivery_type);
        values.put("group_id", group_id);
        values.put("topic_id", topic_id);
        values.put("topic", topic);
        values.put("reply_id", "0");

        long id = db.insert("chat", values);

        // Create ChatDTO
        DBTableChats ch = new DBTableChats();
        ch.id = id;
        ch.name = sto.getValueString("name");
        ch.direction = "out";
        ch.file_path = "";
        // The catch only logs an exception and leaves msg unset.
        try {
            ch.msg = userDTO.msg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ch.msg_from = sto.getValueString("sap_id");
        if (chat_user_id.isEmpty()) {
            chat_user_id = "0";
        }
        ch.msg_to = chat_user_id;
        ch.msg_type = "T";
        ch.msg_timestamp = timestamp + "";
        ch.pk_chat_id = 0;
        ch.status = "U";
        ch.delivery_type = delivery_type;
        ch.group_id = group_id;
        ch.topic_id = topic_id;
        ch.topic = topic;
        ch.reply_id = 0;

        if (MyService.xmpp != null) {
            MyService.xmpp.syncMultiMessage();
        }
        if (pos + 1 < itemiList.size()) {
            boolean ischeck = true;
            for (int i = pos + 1; i < itemiList.size(); i++) {
                if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {
                    ischeck = false;
                    if (userDTO.msg_type.equals("T")) {
                        sendMessage(userDTO, i);
                    } else {
                        sendFile(userDTO.extra, userDTO.file_name,userDTO.file_path, userDTO.msg, i);
                    }
                    Log.i("image_pathh", "image_pathh>>>>" + image_pathh);
                    break;
                }
            }
            if (ischeck) finish();
        } else {
            finish();
        }
    }

}
