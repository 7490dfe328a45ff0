/*
 * Lets the user pick contacts to add to a group. onCreate loads each local user once per pernr,
 * flags those already stored under the group id from the Intent, and hands the list to
 * FriendListSelectAdapter, which the search box filters as the user types. The add menu item sends
 * the adapter's member string, the group id and the stored sap_id to the add-member endpoint. On
 * success it replaces the local user rows for that group with the server's list and closes with
 * result 200. A logout path clears storage, tables, the XMPP connection and the app folder before
 * returning to login.
 */
package com.dorvevia.shaktichatapp;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import appconfig.API;
import appconfig.APP;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.adapter.FriendListSelectAdapter;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.services.MyService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{
    FriendListSelectAdapter adapter;

    DBHelper db;
    TLHelper hlp;

    /**
     * Set from the launching Intent in onCreate and reused by addMembers, both in the request and
     * when replacing the group's local rows.
     */
    String group_id = "";

    public RecyclerView mRecyclerView;

    TLStorage sto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);

        hlp = new TLHelper(this);
        db = new DBHelper(this);
        sto = new TLStorage(this);

        // Precondition: the Intent must carry extras holding group_id; getExtras() returns null
        // when none were supplied, and this line then throws.
        group_id = getIntent().getExtras().getString("group_id");

        ArrayList<DBTableUsers> r_list = null;
        // GROUP BY pernr gives one row per person, so someone stored under several groups appears
        // only once.
        r_list = db.selectUsers("SELECT * FROM users GROUP BY (pernr) ORDER BY name");
        // EXISTING LIST
        ArrayList<DBTableUsers> existing_list = db.selectUsers("SELECT distinct(pernr),* FROM users WHERE group_id=" + DatabaseUtils.sqlEscapeString(group_id));
        // Mark users that are already members of the group
        for(int i=0; i<r_list.size(); i++){
            // Nested scan costing rows times members: pernr is matched case-insensitively and
            // msg_count is reused as the marker, so a pernr "A1" in existing_list sets msg_count
            // to 1 on the r_list row "a1"; unmatched rows keep the value the query returned.
            String pernr = r_list.get(i).pernr;
            for(int j=0; j<existing_list.size(); j++){
                if(existing_list.get(j).pernr.equalsIgnoreCase(pernr)){
                    r_list.get(i).msg_count = 1;
                    break;
                }
            }
        }
        // The adapter receives the marked list; filtering and getMembers both work through it.
        adapter = new FriendListSelectAdapter(this, this, r_list);

        // Create RecyclerView instance defined in the layout
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Create LayoutManager to manage RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Attach adapter with RecyclerView
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        db.destroy();
        super.onDestroy();
    }

    public android.support.v7.widget.SearchView searchViewAndroidActionBar;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_member, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        // The menu item's action view is cast to the support SearchView, so the add_member menu
        // must declare that class or the cast fails.
        searchViewAndroidActionBar = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchViewAndroidActionBar.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, because filtering already runs on every change;
                // returning true marks the submit as handled.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke; returning false leaves the SearchView's default
                // handling in place.
                adapter.filter(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * These two methods implement the framework SearchView interface the class declares; the
     * action-bar search uses the anonymous support listener above instead.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            switch (item.getItemId()) {
                case R.id.add:
                    addMembers();
                    break;
                default:
                    break;
            }
        }

        // Reports every item as handled, including unrecognised ids.
        return true;
    }

    public void addMembers() {
        // The adapter's current selection is sent as a single string whose format
        // FriendListSelectAdapter defines.
        String members = adapter.getMembers();

        hlp.showLoader("Please wait...");

        // Starts from the device parameters supplied by TLHelper and adds the user, member and
        // group fields to the same map.
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("sap_id", sto.getValueString("sap_id"));
        req_data.put("members", members);
        req_data.put("group_id", group_id);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_ADD_MEMBER, req_data, new TLHTTPCallback() {

            @Override
            public void processFinish(String response) {
                Log.i("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Check the status node in json
                    if (jObj.getString("status").equalsIgnoreCase("1")) {
                        // The result code is set before finish so the calling screen receives 200
                        // when this activity closes.
                        setResult(200);
                        // Deleting the group's rows before inserting the server's data array makes
                        // the local membership exactly the server's list rather than a merge.
                        db.execSQL("DELETE FROM users WHERE group_id=" + DatabaseUtils.sqlEscapeString(group_id));
                        db.insertUsers(jObj.getJSONArray("data"));
                        finish();
                    } else {
                        // Any status other than "1" keeps the screen open so the user can try
                        // again.
                        hlp.hideLoader();
                        hlp.showToast("Unable to add members");
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON is handled the same way as a rejected request.
                    hlp.hideLoader();
                    hlp.showToast("Unable to add members");
                    Log.i("Response", response);
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
                hlp.hideLoader();
                // Transport failures show the generic no-connection message instead of the
                // add-members toast.
                hlp.noConnection();
            }
        });

        // The outcome arrives only through the callback methods above.
        requestHttp.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Asks the server to end the session using only the device parameters; local data is wiped
     * only when the reply has status "1", so any other outcome leaves the user logged in.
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
                    // Check the status node in json
                    if (jObj.getString("status").equalsIgnoreCase("1")) {
                        logoutUser();
                    }
                    else {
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

    public void logoutUser() {
        // Clears preferences first, then local tables, then the chat connection, then files; the
        // connection is closed only when MyService holds one.
        sto.clearStorageData();
        db.dropAllTables();
        if(MyService.xmpp!=null){ MyService.xmpp.disconnect(); }

        // Deletes only the folder's direct children; File.delete fails on a non-empty
        // subdirectory, and the loop condition guards against dir.list() returning null.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; children != null && i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }

        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK makes LoginActivity the root of a fresh task, so Back
        // cannot return to this screen or to earlier ones.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
