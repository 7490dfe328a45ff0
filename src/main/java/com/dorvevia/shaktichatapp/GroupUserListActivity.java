/*
 * Shows the members of one group, read from the local users table by the group id from the Intent
 * and titled with the group name. The list object is created in the constructor and given to
 * FriendListAdapter. createFriendList refills that same list, mirrors it into the adapter's
 * itemsmaster and notifies the adapter. An empty result hides the list and shows the no-report
 * view.
 */
package com.dorvevia.shaktichatapp;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.adapter.FriendListAdapter;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;

import java.util.ArrayList;

public class GroupUserListActivity extends AppCompatActivity {

    DBHelper db;
    TLHelper hlp;
    TLStorage sto;

    public FriendListAdapter userAdapter;

    public ArrayList<DBTableUsers> itemiList;

    public RecyclerView mRecyclerView;
    AppSession appSession;

    public GroupUserListActivity() {
        // Created before onCreate so the adapter gets a non-null list that later refills update in
        // place.
        itemiList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_user_list);

        hlp = new TLHelper(this);
        sto = new TLStorage(this);
        db = new DBHelper(this);

        // Create RecyclerView instance defined in the layout
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Create LayoutManager to manage RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Create the adapter
        userAdapter = new FriendListAdapter(this, this, itemiList);
        // Attach adapter with RecyclerView
        mRecyclerView.setAdapter(userAdapter);


        // Precondition: extras with group_id and group_name must be present, because a missing
        // bundle throws when it is read below.
        Bundle b = getIntent().getExtras();

        // getSupportActionBar returns null when the theme has no action bar, and the next line
        // would then throw.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        String group_id = b.getString("group_id");
        ab.setTitle(b.getString("group_name"));

        this.createFriendList(group_id);

    }

    public void createFriendList(String group_id){
        // Both lists are cleared and refilled together so itemsmaster matches what is shown; only
        // rows of this group with con_type 1 are loaded.
        itemiList.clear();
        userAdapter.itemsmaster.clear();
        itemiList.addAll(db.selectUsers("SELECT * FROM users WHERE con_type=1 AND group_id=" + DatabaseUtils.sqlEscapeString(group_id)));
        userAdapter.itemsmaster.addAll(itemiList);

        userAdapter.notifyDataSetChanged();

        if (itemiList.size() == 0) {
            findViewById(R.id.recycler_view).setVisibility(View.GONE);
            findViewById(R.id.report_noreport).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);
            findViewById(R.id.report_noreport).setVisibility(View.GONE);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Home returns false after finishing; other items return the superclass result.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
