/*
 * Lets the user pick one or more contacts or groups and sends them content held in AppSession: a
 * shared text, a file path or a content Uri. The recipient list is built from the local database,
 * users first and then groups, into the shared static itemiList. Tapping a row toggles its
 * selectStatus and shows the send action while anything is selected. Pressing send starts a chain:
 * sendMessage or sendFile writes an outgoing row for one recipient, asks the XMPP service to
 * deliver it, then calls itself for the next selected row and finishes the activity after the
 * last. onCreate also wipes and logs out on a stored version mismatch, reloads the lists on
 * chat-count broadcasts, and rechecks the login with the server when the stored hour stamp
 * changes.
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
 * Implements the platform SearchView listener, while the support-library search widget in the
 * action bar gets its own anonymous listener in onCreateOptionsMenu. Both send text to
 * userAdapter.filter only while currebt_tab_pos is 0.
 */
public class FriendListShareActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private Toolbar toolbar;

    /**
     * These are static, so the list and adapter are shared by every instance of this activity.
     * createFriendList and createGroupList refill itemiList in place, so the adapter, which holds
     * this same list, sees each change.
     */
    public static RecyclerView mRecyclerView;
    public static FriendListAdapterShare userAdapter;
    public static ArrayList<DBTableUsers> itemiList = new ArrayList<DBTableUsers>();

    public static ArrayList<DBTableGroups> itemiListGroup = new ArrayList<DBTableGroups>();
    public static ArrayList<DBTableGroups> itemiListTopic = new ArrayList<DBTableGroups>();
    DBHelper db;
    TLHelper hlp;
    TLStorage sto;


    int currebt_tab_pos=0;


    public android.support.v7.widget.SearchView searchViewAndroidActionBar;


    /**
     * Recipient of the message being written. sendMessage and sendFile overwrite these for each
     * selected row before inserting it, so after a send chain they hold the last recipient.
     */
    public static String chat_user_id = "";
    public static String chat_user_xmpp = "";
    public static String chat_user_name = "";
    public static String delivery_type = "";
    public static String group_id = "";
    public static String group_type = "";
    public static long chat_max_id = 0;
    public static long chat_min_id = 0;
    String image_pathh = "";
    private BroadcastReceiver broadcastReceiver;
    MenuItem sendItem;
    AppSession appSession;
    /**
     * Every message sent from this screen is stored with topic id "0" and an empty topic name.
     */
    String topic_id = "0";
    String topic = "";


    /**
     * Toggles the tapped row between selected ("1") and not selected ("0", or null before any
     * tap), and shows the send action only while at least one row is selected. Selecting needs no
     * scan. Deselecting rescans the whole list, so deselecting A while B is still selected finds B
     * and keeps the action visible.
     */
    private OnItemClickListener.OnItemClickCallback onItemClickCallback = new OnItemClickListener.OnItemClickCallback() {
        @Override
        public void onItemClicked(View view, int position) {
            String ischeckSelect = "";
            if (itemiList.get(position).selectStatus != null&& itemiList.get(position).selectStatus.equals("1")) {
                itemiList.get(position).selectStatus = "0";
                for (int i = 0; i < itemiList.size(); i++) {
                    if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {
                        ischeckSelect = "1";
                    }
                }
            } else {
                itemiList.get(position).selectStatus = "1";
                ischeckSelect = "1";
            }
            if (ischeckSelect.equals("1")) {
                sendItem.setVisible(true);
            } else {
                sendItem.setVisible(false);
            }

            // Rebinds all rows so the tapped row shows its new selection state.
            userAdapter.notifyDataSetChanged();


        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_share);

        initView();

        hlp = new TLHelper(FriendListShareActivity.this);
        sto = new TLStorage(FriendListShareActivity.this);
        db = new DBHelper(FriendListShareActivity.this);


        // Any stored value other than "3" drops every table and sends the user to login. The early
        // return keeps the rest of setup from running against the dropped tables in an activity
        // that logoutUser has already finished.
        if (!sto.getValueString("VERSION_CODE").equalsIgnoreCase("3")) {
            db.dropAllTables();
            logoutUser();
            return;
        }
        userAdapter = new FriendListAdapterShare(FriendListShareActivity.this, this, itemiList, onItemClickCallback);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        userAdapter = new FriendListAdapterShare(FriendListShareActivity.this, this, itemiList, onItemClickCallback);
        mRecyclerView.setAdapter(userAdapter);
        // createFriendList must run before createGroupList. The first clears both lists and loads
        // users; the second appends groups, copies the combined list into the adapter's master
        // list and notifies the adapter.
        createFriendList();
        createGroupList();


        startService(new Intent(this, MyService.class));

        // xmpp is a static field of the service and may still be null right after startService; in
        // that case the connect and sync calls are skipped.
        if (MyService.xmpp != null) {
            MyService.xmpp.connect("onCreate");
            MyService.xmpp.getServerMessages();
            MyService.xmpp.uploadFiles();
        }


        // A bundle under "data" routes straight on to a chat or a file viewer; see
        // redirectActicity.
        Bundle b = getIntent().getBundleExtra("data");
        if (b != null) {
            redirectActicity(b);
        }

        // Each chat-count broadcast rebuilds both lists from the database in the required order.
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

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is set after setSupportActionBar. The try below catches the exception thrown
        // if no action bar is attached.
        toolbar.setTitle("Send to...");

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
        // Exceptions are swallowed so super.onDestroy() always runs. db.destroy() runs first, so a
        // receiver that was never registered does not skip it.
        try {
            db.destroy();
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * First of two chained requests. The contacts endpoint is queried with the stored pernr and
     * category, and its raw response body is passed unchanged to updateFriendList2.
     */
    public void updateFriendList() {
        // The loader shown here is hidden when this request fails or in the callbacks of the
        // second request in updateFriendList2.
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

    public void updateFriendList2(String response) {
        HashMap<String, String> req_data = hlp.getDevice();
        // The whole first response is sent back as one form field, so the second endpoint receives
        // it as a single string.
        req_data.put("contacts", response);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.GET_CONTACTS, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                hlp.hideLoader();
                Log.e("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Only status "1" with a "messagecontact" array changes anything; any other
                    // reply leaves the database and lists as they were.
                    if (jObj.getString("status").equalsIgnoreCase("1")) {
                        JSONObject data = jObj.getJSONObject("data");

                        if (data.has("messagecontact")) {
                            JSONArray jArr = data.getJSONArray("messagecontact");
                            // Clearing the users rows and their SQLITE_SEQUENCE entry also resets
                            // the AUTOINCREMENT counter, if the table has one, so fresh rows are
                            // numbered from the start again.
                            db.execSQL("Delete from 'users'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='users';");
                            db.insertUsers(jArr);

                            if (data.has("groupdetail")) {
                                JSONArray jArrGP = data.getJSONArray("groupdetail");
                                // Group details are inserted into the same users table as the
                                // contacts, after them.
                                db.insertUsers(jArrGP);
                            }

                            // The groups table is replaced only when the reply carries
                            // "groupcontact"; otherwise the old groups stay.
                            if (data.has("groupcontact")) {
                                db.execSQL("Delete from 'groups'");
                                JSONArray jArrGPContacts = data.getJSONArray("groupcontact");
                                db.insertGroups(jArrGPContacts);
                            }

                            db.execSQL("Delete from 'topics'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='topics';");
                            // Unlike the blocks above, "topics" is read without a has() check. If
                            // it is missing, getJSONArray throws and the catch logs it. The lists
                            // are then not rebuilt, even though users, groups and topics were
                            // already cleared or replaced.
                            JSONArray jArrTopics = data.getJSONArray("topics");
                            db.insertTopics(jArrTopics);

                            createFriendList();
                            createGroupList();

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
     * Clears both itemiList and the adapter's master copy and reloads users with their counts. It
     * does not notify the adapter, so createGroupList, which does, must follow.
     */
    public void createFriendList() {
        itemiList.clear();
        userAdapter.itemsmaster.clear();

        itemiList.addAll(db.selectUsersWithCount());

        if (itemiList.size() == 0) {
        }
    }


    /**
     * Appends groups to itemiList, then copies the whole list, users and groups, into the
     * adapter's master list. Calling it without createFriendList first would add every group a
     * second time. Nothing is notified when the combined list is empty.
     */
    public void createGroupList() {

        itemiList.addAll(db.getGroupsShare());
        userAdapter.itemsmaster.addAll(itemiList);

        if (itemiList.size() != 0) {
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Toast.makeText(FriendListShareActivity.this, "done_search", Toast.LENGTH_SHORT).show();
        // Returning false leaves the submit to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        String text = newText;
        // Filters only on the first tab; the text is forwarded exactly as typed.
        if (currebt_tab_pos == 0) {
            userAdapter.filter(text);
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_view_menu_item, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        // sendItem is the send action. It starts hidden, and the row click callback shows or hides
        // it from then on.
        sendItem = menu.findItem(R.id.user_name);
        sendItem.setIcon(getResources().getDrawable(R.drawable.ic_send));
        sendItem.setVisible(false);
        searchViewAndroidActionBar = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchViewAndroidActionBar.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus ends editing without changing the current filter. Returning true
                // marks the submit as handled.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // TextUtils.isEmpty is also true for null, so a null or empty query both reach the
                // adapter as the literal "".
                if (TextUtils.isEmpty(newText)) {
                    if (currebt_tab_pos == 0) {
                        userAdapter.filter("");
                    }

                } else {
                    if (currebt_tab_pos == 0) {
                        userAdapter.filter(newText);
                    }
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.user_name:
                // Only the first selected row is dispatched here; the send methods walk on to
                // later selected rows themselves. A shared text takes priority over a stored file
                // path, which takes priority over a content Uri.
                for (int i = 0; i < itemiList.size(); i++) {
                    if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {

                        appSession = new AppSession(this);
                        if (appSession.getShreText() != null && !appSession.getShreText().equals("")) {
                            sendMessage(i, appSession.getShreText());
                        } else if (appSession.getImagePAth() != null && !appSession.getImagePAth().equals("")) {
                            sendFile(appSession.getImagePAth(),i);
                        } else {
                            Uri image_pathh = appSession.getImageUri();
                            getSendFile(image_pathh, i);
                        }
                        Log.i("image_pathh", "image_pathh>>>>" + image_pathh);

                        break;
                    }
                }
                break;
            default:
                break;
        }


        return true;
    }


    private void redirectActicity(Bundle data) {
        // ntype "chat" with action_type "chat" opens ChatActivity and copies the recipient extras
        // over. ntype "openfile" opens a named file from the app folder in a viewer.
        String ntype = data.getString("ntype");
        if (ntype != null && ntype.equalsIgnoreCase("chat")) {
            if (data.getString("action_type").equalsIgnoreCase("chat")) {
                Intent ii = new Intent(FriendListShareActivity.this, ChatActivity.class);

                ii.putExtra("chat_user_id", data.getString("chat_user_id"));
                ii.putExtra("chat_user_xmpp", data.getString("chat_user_xmpp"));
                ii.putExtra("chat_user_name", data.getString("chat_user_name"));
                ii.putExtra("group_id", data.getString("group_id"));
                ii.putExtra("delivery_type", data.getString("delivery_type"));

                startActivity(ii);
            }
        }
        if (ntype != null && ntype.equalsIgnoreCase("openfile")) {
            File base = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
            File f = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME + File.separator + data.getString("filename"));
            // The file name comes from the bundle, so a name such as "../x" would resolve outside
            // the app folder. Such paths end the method before any viewer is started.
            if (!isInsideFolder(base, f)) {
                return;
            }
            Uri fileUri = Uri.fromFile(f);
            Intent in = new Intent(Intent.ACTION_VIEW);
            // The MIME type is looked up from the text after the last dot, so "report.pdf" gives
            // "pdf". A name without a dot uses the whole name as the lookup key.
            String[] arr = data.getString("filename").split("\\.");
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(arr[arr.length - 1]);
            in.setDataAndType(fileUri, mimeType);
            startActivity(in);
        }
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator keeps a sibling such as "Folder2" from matching base "Folder", and it
     * also excludes the base itself. Any IOException counts as outside.
     */
    private boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Asks for confirmation first. Only Yes reaches the server logout; No just closes the dialog.
     */
    public void logOutMethod() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(FriendListShareActivity.this, R.style.confirmdialog);

        alertDialog.setTitle("Logout");
        alertDialog.setMessage("Are you sure to logout?");

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logoutUserServer();
            }
        });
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
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A count of zero or below is applied as 0, which clears the launcher badge.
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
     * The stamp includes the hour, so the server check runs once per distinct hour stamp rather
     * than once per day. A run at hour 09 and another at hour 10 of the same day differ, so both
     * validate. The stamp is saved before the request, so a failed request is not retried until
     * the stamp changes.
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
     * Sends the stored login fields to the login endpoint and reads the reply as a JSON array.
     * Only status "inactive" on its first element logs the user out; failures and unparsable
     * replies are ignored.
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
                    JSONArray jarr = new JSONArray(response);
                    JSONObject jObj = jarr.getJSONObject(0);
                    if (jObj.getString("status").equalsIgnoreCase("inactive")) {
                        logoutUser();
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

    /**
     * The local wipe in logoutUser runs only after the server replies with status "1". Any other
     * status shows an alert and keeps the session.
     */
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
     * Clears stored settings and every table, disconnects XMPP, and deletes the direct entries of
     * the app folder. File.delete does not remove a non-empty subfolder, so nested files are left
     * in place.
     */
    public void logoutUser() {
        sto.clearStorageData();
        db.dropAllTables();
        if (MyService.xmpp != null) {
            MyService.xmpp.disconnect();
        }
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; children != null && i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
        Intent i = new Intent(FriendListShareActivity.this, LoginActivity.class);
        // Together these flags start LoginActivity in a fresh task and clear the old one, so Back
        // does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }


    /**
     * Stages the file inside the app folder on external storage before sending. A file already at
     * that exact path is sent as it is. Otherwise any file of the same name there is deleted and
     * replaced by a copy, and if the copy fails the original path is sent instead.
     */
    private void sendFile(String path, int position) {

        File s = new File(path);
        File file = new File(Environment.getExternalStorageDirectory().getPath(), APP.FOLDER_NAME);

        if (!file.exists()) {
            file.mkdirs();
        }
        String uriSting = file.getAbsolutePath() + File.separator + s.getName();

        // The comparison ignores case, so a path that differs only in letter case counts as
        // already staged.
        if (!path.equalsIgnoreCase(uriSting)) {
            Log.e("COPY", "S: " + path + " D: " + uriSting);
            File d = new File(uriSting);
            if (d.exists()) {
                d.delete();
            }
            try {
                copy(s, d);
                path = d.getAbsolutePath();
                // The next recipients send this copy, so it is not replaced while its upload runs.
                new AppSession(this).setImagePAth(path);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        sendFile(path, "",position);
    }

    /**
     * Writes one outgoing file message for the row at position. It inserts a chat row with status
     * "U" and pk_chat_id 0, a files row with upload_status "0" that holds the local path and is
     * linked by the new chat id, and an in-memory copy appended to ChatActivity.chatlist.
     * uploadFiles then asks the service to upload pending files.
     */
    private void sendFile(String path, String msg, int position) {

        // A non-empty group_id marks a group row: the group id becomes the recipient, with
        // delivery type "G" and no XMPP id. Otherwise the row is an individual ("I") addressed by
        // pernr and xmpp_id.
        if (itemiList.get(position).group_id != null && !itemiList.get(position).group_id.equals("")) {
            group_id = itemiList.get(position).group_id;
            chat_user_id = itemiList.get(position).group_id;
            chat_user_xmpp = "";
            delivery_type = "G";
            chat_user_name = itemiList.get(position).name;
        } else {
            delivery_type = "I";
            group_id = "";
            chat_user_id = itemiList.get(position).pernr;
            chat_user_xmpp = itemiList.get(position).xmpp_id;
            chat_user_name = itemiList.get(position).name;
        }

        Log.e("PATH", path);


        File f = new File(path);
        // A missing file ends the chain here with a toast. Later selected rows are not sent and
        // the activity stays open.
        if (!f.exists()) {
            hlp.showToast("Unable to read file");
            return;
        }
        Log.i("File Path", "Path is:" + path);
        // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and the
        // whole path is used, which matches none of the image types.
        String extention = path.substring(path.lastIndexOf(".") + 1);
        String filename = f.getName();

        Date date = new Date();
        // Whole seconds since the epoch; integer division drops the rest, so 12,345 ms becomes 12.
        Long timestamp = (date.getTime() / 1000);

        ContentValues values = new ContentValues();
        values.put("pk_chat_id", "0");
        values.put("msg_from", sto.getValueString("sap_id"));
        values.put("msg_to", chat_user_id);
        values.put("name", sto.getValueString("name"));
        values.put("xmpp_user", chat_user_xmpp);
        values.put("msg_type", "F");
        values.put("direction", "out");
        values.put("file_path", "");
        values.put("file_name", filename);
        values.put("msg", msg);
        values.put("status", "U");
        values.put("msg_timestamp", timestamp + "");
        values.put("delivery_type", delivery_type);
        values.put("group_id", group_id);
        values.put("topic_id", topic_id);
        values.put("topic", topic);

        String extra = "";
        Log.i("values Path", "values is:" + values.toString());
        // Only jpg, jpeg, png and gif, in any letter case, get a "width_height" size in extra;
        // other files store an empty string.
        if (extention.equalsIgnoreCase("jpg") || extention.equalsIgnoreCase("jpeg") || extention.equalsIgnoreCase("png") || extention.equalsIgnoreCase("gif")) {
            extra = getHeightWidth(path);

        }
        values.put("extra", extra);
        long id = db.insert("chat", values);

        ContentValues valuesfile = new ContentValues();
        valuesfile.put("chat_id", id + "");
        valuesfile.put("filepath_local", path);
        valuesfile.put("filepath_server", "");
        valuesfile.put("upload_status", "0");
        valuesfile.put("extra", extra);
        db.insert("files", valuesfile);

        DBTableChats ch = new DBTableChats();
        ch.id = id;
        ch.name = sto.getValueString("name");
        ch.direction = "out";
        ch.file_path = "";
        ch.file_name = filename;
        ch.msg = msg;
        ch.msg_from = sto.getValueString("sap_id");
        // Only the in-memory row gets "0" for an empty recipient; the database row was already
        // written with the value as it was.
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

        ChatActivity.chatlist.add(ch);
        if (MyService.xmpp != null) {
            MyService.xmpp.uploadFiles();
        }
        // Continue with the next selected recipient, if any
        if ((position + 1) < itemiList.size()) {
            // ischeck is never cleared in this method, so after a later send returns, this frame
            // also calls finish().
            boolean ischeck=true;
            for (int i = (position + 1); i < itemiList.size(); i++) {
                if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {
                    ischeck=true;

                    appSession = new AppSession(this);
                    Uri image_pathh = appSession.getImageUri();
                    if (appSession.getImagePAth() != null && !appSession.getImagePAth().equals("")) {
                        sendFile(appSession.getImagePAth(),i);
                    } else {
                        getSendFile(image_pathh, i);
                    }
                    Log.i("image_pathh", "image_pathh>>>>" + image_pathh);
                    break;
                }
            }
            if (ischeck){
                finish();
            }

        } else {
            finish();
        }

    }

    /**
     * Text version of sendFile: inserts one chat row of type "T" with status "U" and reply_id 0,
     * asks the service to sync pending messages, then moves to the next selected row. For example,
     * with rows 2 and 5 selected, the send action calls sendMessage(2), which finds row 5 and
     * calls sendMessage(5). That call finds no more rows and finishes; back in the first call
     * ischeck is false, so finish is not repeated.
     */
    public void sendMessage(int position, String msg) {

        if (itemiList.get(position).group_id != null && !itemiList.get(position).group_id.equals("")) {
            group_id = itemiList.get(position).group_id;
            chat_user_id = itemiList.get(position).group_id;
            chat_user_xmpp = "";
            delivery_type = "G";
            chat_user_name = itemiList.get(position).name;
        } else {
            delivery_type = "I";
            group_id = "";
            chat_user_id = itemiList.get(position).pernr;
            chat_user_xmpp = itemiList.get(position).xmpp_id;
            chat_user_name = itemiList.get(position).name;
        }

        Date date = new Date();
        Long timestamp = (date.getTime() / 1000);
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
        values.put("msg", msg);
        values.put("status", "U");
        values.put("msg_timestamp", timestamp + "");
        values.put("delivery_type", delivery_type);
        values.put("group_id", group_id);

        values.put("topic_id", topic_id);
        values.put("topic", topic);
        values.put("reply_id", "0");

        long id = db.insert("chat", values);

        DBTableChats ch = new DBTableChats();
        ch.id = id;
        ch.name = sto.getValueString("name");
        ch.direction = "out";
        ch.file_path = "";

        try {
            ch.msg = msg;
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
        // Continue with the next selected recipient, if any
        if ((position + 1) < itemiList.size()) {
            boolean ischeck = true;
            for (int i = (position + 1); i < itemiList.size(); i++) {
                if (itemiList.get(i).selectStatus != null && itemiList.get(i).selectStatus.equals("1")) {
                    ischeck=false;
                    sendMessage(i,msg);
                    Log.i("image_pathh", "image_pathh>>>>" + image_pathh);
                    break;
                }
            }
            if (ischeck){
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Resolves a content Uri to a file path through RealPathUtils and sends it. If that fails or
     * gives an empty path, the raw Uri path is used instead. A null Uri, or one with no path,
     * sends nothing and leaves the activity open.
     */
    public void getSendFile(Uri data, int position) {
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
                        sendFile(realpath,position);
                        Log.i("SEND FILE", "1");
                    } else {
                        sendFile(path,position);
                        Log.i("SEND FILE", "2");
                    }
                }
            } else {
                hlp.showAlert("Invalid File", "Selected file is not valid to send in message");
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read reports the end of the stream. Both streams are closed in
     * finally blocks, the output first; if opening the output fails, the input is still closed.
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
     * Reads only the image header (inJustDecodeBounds), so no pixels are loaded, and returns
     * "width_height", e.g. "640_480" for an image 640 wide and 480 tall. On a decode error the
     * platform sets both sizes to -1, giving "-1_-1"; an exception gives "".
     */
    public String getHeightWidth(String path) {
        String s = "";
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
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

    /**
     * Returns "" when RealPathUtils throws, and getSendFile treats that as no result.
     */
    private String getRealPath(Uri uri) {
        String path = "";
        try {
            path = RealPathUtils.getRealPath(FriendListShareActivity.this, uri);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("TAG", "Error saving image file>>path>: " + path);
        }
        return path;
    }


}
