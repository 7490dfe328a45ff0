/*
 * Shows the signed-in user's contact list from the local users table, refreshes it from the server
 * when it is empty or on request, filters it from the action-bar search, and handles logout.
 * onCreate builds the adapter over the static itemiList, fills it through createFriendList, starts
 * MyService and, when launched with a "data" bundle, opens ChatActivity. A sync runs
 * updateFriendList and then updateFriendList2, whose success stores users and groups through
 * DBHelper and calls createFriendList again. The list, adapter and view are static, so any code
 * reaching them through the class shares them.
 */
package com.dorvevia.shaktichatapp.DataBase;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import appconfig.API;

import com.dorvevia.shaktichatapp.ChatActivity;
import com.dorvevia.shaktichatapp.LoginActivity;
import com.dorvevia.shaktichatapp.R;
import com.dorvevia.shaktichatapp.adapter.FriendListAdapter;
import com.dorvevia.shaktichatapp.helper.CheckNet;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.services.MyService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivityOld extends AppCompatActivity implements SearchView.OnQueryTextListener{


    /**
     * Static, so a single list object outlives each instance; each onCreate replaces the view and
     * adapter but keeps the same itemiList.
     */
    public static RecyclerView mRecyclerView;
    public static FriendListAdapter userAdapter;
    public static ArrayList<DBTableUsers> itemiList = new ArrayList<DBTableUsers>();
    TLStorage sto;
    DBHelper db;

    TLHelper hlp;

    /**
     * Set once the first automatic sync starts, so an empty table triggers at most one automatic
     * sync per activity instance.
     */
    boolean iniFriendStatus = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);

        hlp = new TLHelper(FriendListActivityOld.this);
        sto = new TLStorage(FriendListActivityOld.this);
        db = new DBHelper(this);


        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the same itemiList object, so later clear and addAll calls on it
        // change what the adapter shows once it is notified.
        userAdapter = new FriendListAdapter(this, this,itemiList);
        mRecyclerView.setAdapter(userAdapter);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(sto.getValueString("name"));
        ab.setSubtitle("PERNR: "+sto.getValueString("sap_id"));

        // Filled from the local table before the XMPP service starts, so stored contacts appear
        // without waiting for the network.
        createFriendList();

        // Start Xmpp Service //
        startService(new Intent(this, MyService.class));
        // xmpp may still be null right after startService; in that case the connect and the
        // server-message fetch are skipped here.
        if(MyService.xmpp!=null){
            MyService.xmpp.connect("onCreate");
            MyService.xmpp.getServerMessages();
        }

        // A "data" extra, if present, routes straight on to a chat screen.
        Bundle b = getIntent().getBundleExtra("data");
        if(b!=null){
            redirectActicity(b);
        }
    }

    /**
     * Two-step sync. This step sends device info and PERNR to CONTACTS, then passes the raw reply
     * on as "contacts" to GET_CONTACTS. The loader is hidden when this request fails or in the
     * second request's callbacks.
     */
    public void updateFriendList(){
        hlp.showLoader("Syncing contacts...");
        HashMap<String,String> req_data = hlp.getDevice();
        req_data.put("pernr", sto.getValueString("pernr"));
        req_data.put("category", sto.getValueString("category"));

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.CONTACTS, req_data, new TLHTTPCallback() {
            @Override
             public void processFinish(String response) {
                Log.i("Response", response);
                updateFriendList2(response);
            }
            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode)+" - "+output);
                hlp.hideLoader();
            }
        });
        requestHttp.execute();
    }
    /**
     * Second sync step: sends the CONTACTS reply as the contacts field and, on success, saves the
     * returned records and redraws the list. This step hides the loader that updateFriendList
     * showed, on both success and failure.
     */
    public void updateFriendList2(String response){

            HashMap<String,String> req_data = hlp.getDevice();
            req_data.put("contacts", response);
            TLHTTPRequest requestHttp = new TLHTTPRequest(API.GET_CONTACTS, req_data, new TLHTTPCallback() {
                @Override
                public void processFinish(String response) {
                    hlp.hideLoader();
                    Log.i("Response", response);
                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(response);
                        // Only status "1" counts as success; any other status, or a reply without
                        // messagecontact, leaves the database and the list untouched.
                        if (jObj.getString("status").equalsIgnoreCase("1")) {
                            JSONObject data = jObj.getJSONObject("data");

                            if(data.has("messagecontact")){
                                JSONArray jArr = data.getJSONArray("messagecontact");
                                // groupdetail entries also go through insertUsers, so groups land
                                // in the users table beside contacts; groupcontact goes to
                                // insertGroups instead.
                                db.insertUsers(jArr);
                                if(data.has("groupdetail")) {
                                    JSONArray jArrGP = data.getJSONArray("groupdetail");
                                    db.insertUsers(jArrGP);
                                }
                                if(data.has("groupcontact")) {
                                    JSONArray jArrGPContacts = data.getJSONArray("groupcontact");
                                    db.insertGroups(jArrGPContacts);
                                }
                                // Rebuilds from the table so the screen reflects what was just
                                // inserted.
                                createFriendList();
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged; the loader has already been hidden.
                        e.printStackTrace();
                    }
                }
                @Override
                public void processFailed(int responseCode, String output) {
                    hlp.hideLoader();
                    Log.i("Response Failed", Integer.toString(responseCode)+" - "+output);
                }
            });
            requestHttp.execute();
    }

    /**
     * Reloads the list from the users table, keeping itemiList and the adapter's itemsmaster
     * holding the same rows, then switches between the list view and the empty view.
     */
    public void createFriendList(){
        itemiList.clear();
        userAdapter.itemsmaster.clear();

        // Only rows with con_type 0 are listed.
        itemiList.addAll(db.selectUsers("SELECT * FROM users " + "WHERE con_type=0"));
        userAdapter.itemsmaster.addAll(itemiList);
        if(itemiList.size()==0){

            // The flag prevents a loop. An empty table starts a sync, and the sync's success calls
            // this method again. If the server still returned nothing, no second sync starts.
            if(!iniFriendStatus){
                updateFriendList();
                iniFriendStatus = true;
            }

            findViewById(R.id.recycler_view).setVisibility(View.GONE);
            findViewById(R.id.report_noreport).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
            findViewById(R.id.report_noreport).setVisibility(View.GONE);
        }
        Log.i("Friend Size",""+itemiList.size());
        userAdapter.notifyDataSetChanged();
    }


    /**
     * These two callbacks implement the activity's own listener interface; the action-bar search
     * view gets a separate listener in onCreateOptionsMenu.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Toast.makeText(FriendListActivityOld.this,"done_search", Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        userAdapter.filter(newText);

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.search_view_menu_item, menu);

        // Filter the friend list as the search text changes
        final MenuItem searchViewItem = menu.findItem(R.id.action_search);
        final android.support.v7.widget.SearchView searchViewAndroidActionBar
                = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchViewAndroidActionBar.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting only clears focus from the search view; filtering has already
                // happened as the text changed.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty or null text is passed on as "", so filter never receives null.
                if (TextUtils.isEmpty(newText)) {

                    userAdapter.filter("");
                } else {

                    userAdapter.filter(newText);

                }

                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            // Manual refresh: unlike the automatic sync in createFriendList, it ignores
            // iniFriendStatus but checks connectivity first.
            case R.id.user_name:
                if(CheckNet.IsInternet(FriendListActivityOld.this)){
                    updateFriendList();
                }else{
                    Toast.makeText(FriendListActivityOld.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.log_out:
                logOutMethod();
                break;

        }
        // Returns true for every item, including ids not handled above, so no menu event reaches
        // the superclass.
        return true;
    }

    private void redirectActicity(Bundle data){
        String ntype = data.getString("ntype");

        // Both ntype and action_type must equal "chat", ignoring case; the three chat_user_*
        // values are forwarded unchanged to ChatActivity.
        if (ntype != null && ntype.equalsIgnoreCase("chat")) {

            if(data.getString("action_type").equalsIgnoreCase("chat")){

                Intent ii = new Intent(this, ChatActivity.class);
                ii.putExtra("chat_user_id", data.getString("chat_user_id"));
                ii.putExtra("chat_user_xmpp", data.getString("chat_user_xmpp"));
                ii.putExtra("chat_user_name", data.getString("chat_user_name"));
                startActivity(ii);
            }

        }
    }

    /**
     * Asks for confirmation. On Yes, it wipes stored values and all users and chats rows, drops
     * the XMPP connection if one exists, and restarts at LoginActivity.
     */
    public void logOutMethod(){

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(FriendListActivityOld.this, R.style.confirmdialog);
        // Setting Dialog Title
        alertDialog.setTitle("Logout");
        // Setting Dialog Message
        alertDialog.setMessage("Are you sure to logout?");

        // On pressing Yes button
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sto.clearStorageData();

                // The "1=1" condition matches every row, so both tables are emptied; other tables
                // are not touched here.
                db.delete("users", "1=1");
                db.delete("chats", "1=1");

                if(MyService.xmpp!=null){
                    MyService.xmpp.disconnect();
                }

                Intent i = new Intent(FriendListActivityOld.this, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK removes the current task, so Back cannot
                // return to the list after logout.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
        // On pressing No button
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
}
