/*
 * Runs the main screen after login: a drawer, a search action and three tabs for contacts, groups
 * and broadcasts, each backed by a static list, an adapter copy and a local table. onCreate either
 * wipes the data and logs out when the stored VERSION_CODE is not "3", or builds the UI and fills
 * the lists from DBHelper. A contact sync goes through the bound ContactUpdateService, whose
 * status broadcasts reach updateUI(String), and through an upload whose reply rewrites the users,
 * groups and topics tables before the lists are rebuilt. sync_status keeps two syncs from
 * overlapping. Repeating alarms, a Play services location client and the logout flows run
 * alongside.
 */
package com.dorvevia.shaktichatapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import appconfig.API;
import appconfig.APP;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableGroups;
import com.dorvevia.shaktichatapp.DataBase.DBTableUsers;
import com.dorvevia.shaktichatapp.adapter.FriendListAdapter;
import com.dorvevia.shaktichatapp.adapter.GroupListAdapter;
import com.dorvevia.shaktichatapp.fragments.FragmentContact;
import com.dorvevia.shaktichatapp.fragments.FragmentGroup;
import com.dorvevia.shaktichatapp.fragments.FragmentTopic;
import com.dorvevia.shaktichatapp.helper.CheckNet;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.services.ContactUpdateService;
import com.dorvevia.shaktichatapp.services.GPSTracker;
import com.dorvevia.shaktichatapp.services.MyService;
import com.dorvevia.shaktichatapp.services.SyncService;
import com.dorvevia.shaktichatapp.services.UpdateAppVersionService;
import com.dorvevia.shaktichatapp.services.UpdateLocationService;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The toolbar search in onCreateOptionsMenu registers a separate support-library listener with the
 * same tab-based filtering as the framework callbacks declared here.
 */
public class FriendListActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
        NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Shows and hides the loading overlay and the alerts; ContactsFetchCallback reaches it
     * directly through its owner field.
     */
    TLHelper hlp;
    /**
     * Holds the session values (name, pernr, pass, category, image) and the INDEX, VERSION_CODE
     * and LAST_DATE markers; logoutUser calls clearStorageData on it.
     */
    TLStorage sto;
    /**
     * Created in setupViewPager; the create*List methods call showMessage or showList on them, so
     * setupViewPager must run before any list is built.
     */
    FragmentContact fm_contact;
    FragmentGroup fm_group;
    FragmentTopic fm_topic;
    FloatingActionButton fab;
    AppSession appSession;
    /**
     * broadcastReceiver handles the chat-count broadcast and broadcastReceiver1 the contact sync
     * status; onDestroy unregisters both.
     */
    private BroadcastReceiver broadcastReceiver, broadcastReceiver1;
    DBHelper db;
    Context activity;
    GoogleApiClient mGoogleApiClient;
    Location mCurrentLocation;
    LocationRequest mLocationRequest;
    String mLastUpdateTime;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; updateFriendList asks
     * contactService to sync only while it holds.
     */
    public boolean serviceBound = false;
    /**
     * Set when the users table comes up empty, so a service connection that arrives later still
     * starts the first sync.
     */
    boolean iniFriendStatus = false;
    /**
     * Request code handed to startResolutionForResult for the location settings dialog.
     */
    public static int REQUEST_GPS_ENABLE = 12;
    int currebt_tab_pos = 0;
    boolean isopenlocation = false;
    /**
     * These static lists outlive any one activity; each rebuild clears and refills them in place,
     * so the same list objects passed to the adapter constructors stay current.
     */
    public static FriendListAdapter userAdapter;
    public static GroupListAdapter groupAdapter;
    public static GroupListAdapter topicAdapter;
    public static ArrayList<DBTableUsers> itemiList = new ArrayList<>();
    public static ArrayList<DBTableGroups> itemiListGroup = new ArrayList<>();
    public static ArrayList<DBTableGroups> itemiListTopic = new ArrayList<>();
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    private static final String LOCATION_KEY = "location-key";
    private static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    public android.support.v7.widget.SearchView searchViewAndroidActionBar;
    /**
     * Boxed flag: onCreate sets it to false before any read, because updateUI and onConnected
     * unbox it and a null would throw.
     */
    private Boolean mRequestingLocationUpdates;
    /**
     * True while a contact sync runs. The upload callbacks in updateFriendList2,
     * ContactsFetchCallback.processFailed and the four statuses handled in updateUI(String) all
     * set it back to false.
     */
    public boolean sync_status = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        activity = this;
        // The location alarm is scheduled before the GPS check further down, which may cancel it
        // again when location is unavailable.
        startUpdateLocationService();
        startUpdateVersionService();
        // hlp, sto and db must exist before the checks below, which read storage and may drop
        // tables.
        hlp = new TLHelper(this);
        sto = new TLStorage(this);
        db = new DBHelper(this);

        // Creates the indexes once until storage is cleared: the INDEX marker is written only
        // after createIndex succeeds, so a failure is retried on the next launch.
        if (!sto.getValueString("INDEX").equalsIgnoreCase("1")) {
            try {
                db.createIndex();
                sto.setValueString("INDEX", "1");
            } catch (Exception e) {
            }
        }

        // Any stored VERSION_CODE other than "3" drops every table and logs out, and the rest of
        // onCreate is skipped, so no views, adapters or receivers are set up on that path.
        if (!sto.getValueString("VERSION_CODE").equalsIgnoreCase("3")) {
            db.dropAllTables();
            logoutUser();
        } else {
            int counts = db.getCounts("chat", "1=1");
            Log.e("MESSAGE COUNT", counts + "");
            // Adapters are rebuilt on each onCreate over the shared static lists; they must exist
            // before createFriendList and the search listeners use them.
            userAdapter = new FriendListAdapter(this, this, itemiList);
            groupAdapter = new GroupListAdapter(this, this, itemiListGroup);
            topicAdapter = new GroupListAdapter(this, this, itemiListTopic);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Reads the title text appearance from the ActionBar style and applies it to the
            // subtitle, so the ID line matches the title.
            int subtitleTextStyle = toolbar.getContext().obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0).getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            toolbar.setSubtitleTextAppearance(toolbar.getContext(), subtitleTextStyle);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            ab.setTitle(sto.getValueString("name"));
            ab.setSubtitle("ID: " + sto.getValueString("pernr"));

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // A null tint list keeps the menu icons in their own colors.
            navigationView.setItemIconTintList(null);
            navigationView.setNavigationItemSelectedListener(this);

            // The header is inflated without a parent and attached by addHeaderView below, after
            // its name, ID and image are filled from storage.
            View nav_header = LayoutInflater.from(this).inflate(R.layout.nav_header_dashboard, null);

            TextView username = (TextView) nav_header.findViewById(R.id.userName);
            username.setText(sto.getValueString("name"));

            TextView useremail = (TextView) nav_header.findViewById(R.id.userEmail);
            useremail.setText("ID: " + sto.getValueString("pernr"));

            Log.i("Profile Image", sto.getValueString("image"));

            ImageView userimage = (ImageView) nav_header.findViewById(R.id.userImage);
            // Glide loads the stored image address into the header; dontAnimate skips the fade-in.
            Glide.with(this).load(sto.getValueString("image")).dontAnimate().into(userimage);

            navigationView.addHeaderView(nav_header);

            viewPager = (ViewPager) findViewById(R.id.container);
            // Creates the three fragments, which the create*List calls further down need.
            setupViewPager(viewPager);

            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // setupWithViewPager takes the tab labels from ViewPagerAdapter.getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FCA001"));
            tabLayout.setSelectedTabIndicatorHeight(8);
            // This listener records the tab and clears the search; setupViewPager adds a second
            // listener that toggles the FAB.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Change the tab color when page is swipped
                    ActionBar ab = getSupportActionBar();
                    tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FCA001"));
                    tabLayout.setSelectedTabIndicatorHeight(8);

                    // Switching tabs clears the query and the current filter.
                    // searchViewAndroidActionBar is only set in onCreateOptionsMenu, so the menu
                    // must exist before the first page change.
                    if (position == 0) {
                        userAdapter.filter("");
                        searchViewAndroidActionBar.setQuery("", false);
                        searchViewAndroidActionBar.clearFocus();
                    } else {
                        groupAdapter.filter("");
                        searchViewAndroidActionBar.setQuery("", false);
                        searchViewAndroidActionBar.clearFocus();
                    }
                    // The search listeners read this. Position 0 filters users, 1 groups and 2
                    // broadcasts.
                    currebt_tab_pos = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Fills the three tabs from the local tables; an empty users table also asks for a
            // contact sync inside createFriendList.
            createFriendList();
            createGroupList();
            createTopicList();

            // Both services are started on every creation of this screen; on Android, startService
            // on a running service only delivers a new start command.
            startService(new Intent(this, MyService.class));
            startService(new Intent(this, SyncService.class));

            // MyService.xmpp is read as a static field; when it is non-null the connection is
            // opened before server messages are fetched and files uploaded.
            if (MyService.xmpp != null) {
                MyService.xmpp.connect("onCreate");
                MyService.xmpp.getServerMessages();
                MyService.xmpp.uploadFiles();
            }

            // When the launching intent carries a "data" bundle, redirectActicity may open a chat
            // or a file on top of this screen.
            final Bundle b = getIntent().getBundleExtra("data");
            if (b != null) {
                redirectActicity(b);
            }

            // App version flag "1" forces a local logout. Any other value refreshes contacts,
            // groups and topics.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // This receiver is the only place appSession is assigned; onResume reads
                        // the same field.
                        appSession = new AppSession(context);
                        if (appSession.getAppVersion() != null && appSession.getAppVersion().equals("1")) {
                            Toast.makeText(context, "Updated version are available please update the app from app store.", Toast.LENGTH_LONG).show();
                            logoutUser();
                        } else {
                            createFriendList();
                            createGroupList();
                            createTopicList();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Registered only on this branch of onCreate; onDestroy catches the exception
            // unregisterReceiver raises for a receiver that was not registered.
            registerReceiver(broadcastReceiver, new IntentFilter(APP.BROADCAST_CHAT_COUNT));

            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A broadcast is only created when CheckNet reports a connection; otherwise a
                    // snackbar says so.
                    if (CheckNet.IsInternet(FriendListActivity.this)) {
                        createTopic();
                    } else {
                        Snackbar.make(view, "No Internet Connection", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
            });
            // Hidden at start because tab 0 is Contacts; setupViewPager's listener shows it only
            // on tab 2.
            fab.setVisibility(View.GONE);
            // Runs the login check at most once per clock hour; see validateUserToday.
            validateUserToday();
            // Must be set before updateValuesFromBundle and buildGoogleApiClient, whose follow-up
            // calls unbox it.
            mRequestingLocationUpdates = false;
            updateValuesFromBundle(savedInstanceState);
            buildGoogleApiClient();

            try {
                // GPSTracker decides whether the repeating location alarm stays scheduled; an
                // exception leaves the alarm as it was set at the top of onCreate.
                GPSTracker gps = new GPSTracker(this);
                if (gps.canGetLocation()) {
                    startUpdateLocationService();
                } else {
                    stopUpdateLocationService();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView tvVersion = (TextView) findViewById(R.id.tv_version);
            // getAppVersion gives the versionName, or an empty string when the package lookup
            // fails.
            tvVersion.setText("Version: " + getAppVersion());
        }
    }

    @Override
    protected void onDestroy() {
        // Both unregister calls share one try, so if the first throws the second is skipped.
        try {
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(broadcastReceiver1);
        } catch (Exception e) {
        }
        try {
            // db.destroy runs first; a throw from any step in this block skips the steps after it,
            // but not the badge update below.
            db.destroy();
            stopUpdateLocationService();
            stopUpdateVersionService();
            try {
                // These repeat onStop's unbind and stop; any failure is ignored.
                unbindService(contactConnection);
            } catch (Exception e) {
            }
            try {
                stopService(serviceIntent);
            } catch (Exception e) {
            }
            // Clearing the static reference stops the service object from being held after this
            // activity is gone.
            contactService = null;
            // The location client and its updates end with the screen.
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    stopLocationUpdates();
                }
                mGoogleApiClient.disconnect();
            }
        } catch (Exception e) {
        }
        // The launcher badge shows the total unread count, or 0 to clear it when there is none.
        int badgeCount = db.getUnreadCountAll();
        if (badgeCount > 0) {
            ShortcutBadger.applyCount(getApplicationContext(), badgeCount);
        } else {
            ShortcutBadger.applyCount(getApplicationContext(), 0);
        }
        super.onDestroy();
    }

    /**
     * Starts a sync only when the service is bound and none is running; otherwise the call is
     * dropped. broadcastReceiver1 passes the "status" extra of each contact_syncing broadcast to
     * updateUI(String), which ends the sync on its known statuses.
     */
    public void updateFriendList() {
        if (serviceBound && !sync_status) {
            // Set before the sync starts, so another tap during the sync is ignored.
            sync_status = true;
            hlp.showLoader("Fetching contacts...");
            contactService.startSync();
        }
    }

    /**
     * Uploads the contact payload handed over by ContactsFetchCallback, together with the device
     * fields from getDevice, then replaces the local tables with the reply. The reply needs status
     * "1" and a data object with messagecontact; topics is read with getJSONArray, so a reply
     * without it throws into the catch after the users and groups tables have already been
     * rewritten.
     */
    public void updateFriendList2(String response) {
        hlp.showLoader("Syncing contacts...");
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("contacts", response);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.GET_CONTACTS, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                // sync_status is released before parsing, so a malformed reply also leaves the
                // next sync free to start.
                sync_status = false;
                hlp.hideLoader();
                Log.e("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    if (status.equalsIgnoreCase("1")) {
                        JSONObject data = jObj.getJSONObject("data");
                        // Without messagecontact no table is touched and the lists are not
                        // rebuilt.
                        if (data.has("messagecontact")) {
                            JSONArray jArr = data.getJSONArray("messagecontact");
                            // Clear Table
                            db.execSQL("Delete from 'users'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='users';");
                            // Update local db
                            db.insertUsers(jArr);
                            // Added groups in local
                            if (data.has("groupdetail")) {
                                // groupdetail rows go into the users table through insertUsers,
                                // next to the contacts.
                                JSONArray jArrGP = data.getJSONArray("groupdetail");
                                db.insertUsers(jArrGP);
                            }
                            // Insert local group
                            if (data.has("groupcontact")) {
                                // Clear Table
                                db.execSQL("Delete from 'groups'");
                                // Update local db
                                JSONArray jArrGPContacts = data.getJSONArray("groupcontact");
                                // The groups table is cleared only when groupcontact is present,
                                // so otherwise the old groups stay; its sequence row is not reset,
                                // unlike users and topics.
                                db.insertGroups(jArrGPContacts);
                            }

                            // Topics are always replaced when messagecontact is present.
                            db.execSQL("Delete from 'topics'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='topics';");
                            JSONArray jArrTopics = data.getJSONArray("topics");
                            db.insertTopics(jArrTopics);
                            // The lists are rebuilt only after every table is written, so each tab
                            // shows the new data together.
                            createFriendList();
                            createGroupList();
                            createTopicList();
                        }
                    }
                } catch (JSONException e) {
                    sync_status = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                sync_status = false;
                hlp.hideLoader();
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
            }
        });
        requestHttp.execute();
    }

    /**
     * Refills itemiList and the adapter's itemsmaster from selectUsersWithCount. An empty result
     * sets iniFriendStatus and asks for a sync, which starts only if the service is already bound;
     * otherwise onServiceConnected asks again.
     */
    public void createFriendList() {
        itemiList.clear();
        userAdapter.itemsmaster.clear();

        itemiList.addAll(db.selectUsersWithCount());
        userAdapter.itemsmaster.addAll(itemiList);
        if (itemiList.size() == 0) {
            iniFriendStatus = true;
            updateFriendList();
            fm_contact.showMessage();
        } else {
            fm_contact.showList();
        }
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Same refill as createFriendList, for groups from getGroups, but an empty result only shows
     * the fragment's message and starts no sync.
     */
    public void createGroupList() {
        itemiListGroup.clear();
        groupAdapter.itemsmaster.clear();
        itemiListGroup.addAll(db.getGroups());
        groupAdapter.itemsmaster.addAll(itemiListGroup);
        if (itemiListGroup.size() == 0) {
            fm_group.showMessage();
        } else {
            fm_group.showList();
        }
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Same refill for the Broadcast tab from getTopics; an empty table shows the fragment's
     * message.
     */
    public void createTopicList() {
        itemiListTopic.clear();
        topicAdapter.itemsmaster.clear();
        itemiListTopic.addAll(db.getTopics());
        topicAdapter.itemsmaster.addAll(itemiListTopic);
        if (itemiListTopic.size() == 0) {
            fm_topic.showMessage();
        } else {
            fm_topic.showList();
        }
        topicAdapter.notifyDataSetChanged();
    }

    /**
     * Returning false leaves the SearchView's default submit handling in place.
     */
    public boolean onQueryTextSubmit(String query) {
        Toast.makeText(this, "done_search", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Any position other than 0 or 1 falls through to topicAdapter.
     */
    public boolean onQueryTextChange(String newText) {
        String text = newText;
        if (currebt_tab_pos == 0) {
            userAdapter.filter(text);
        } else {
            (currebt_tab_pos == 1 ? groupAdapter : topicAdapter).filter(text);
        }
        return false;
    }

    /**
     * Also sets searchViewAndroidActionBar, which the page listener in onCreate dereferences
     * whenever the tab changes.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_view_menu_item, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        searchViewAndroidActionBar = (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchViewAndroidActionBar.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query passes "" to the current tab's filter, the same call the page
                // listener makes.
                if (TextUtils.isEmpty(newText)) {
                    if (currebt_tab_pos == 0) {
                        userAdapter.filter("");
                    } else {
                        (currebt_tab_pos == 1 ? groupAdapter : topicAdapter).filter("");
                    }
                } else {
                    if (currebt_tab_pos == 0) {
                        userAdapter.filter(newText);
                    } else {
                        (currebt_tab_pos == 1 ? groupAdapter : topicAdapter).filter(newText);
                    }
                }
                // Returning false leaves the SearchView's default action, showing suggestions,
                // enabled.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops the focus; returning true marks the submit as handled.
                searchViewAndroidActionBar.clearFocus();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // A manual contact sync, subject to the same bound and in-flight checks as any
            // updateFriendList call.
            case R.id.user_name:
                if (CheckNet.IsInternet(this)) {
                    updateFriendList();
                } else {
                    Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
                break;
            // Logout first asks for confirmation.
            case R.id.log_out:
                logOutMethod();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    private Intent serviceIntent;
    /**
     * Receives the binder from ContactUpdateService; sync status is only listened for once the
     * service is connected.
     */
    private ServiceConnection contactConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on this connection being bound only to ContactUpdateService, as
            // onStart does.
            ContactUpdateService.ServiceBinder binder = (ContactUpdateService.ServiceBinder) service;
            contactService = binder.getService();
            serviceBound = true;
            // Each connection registers a new receiver into the same field, in place of the
            // previous connection's, so onDestroy's unregister leaves none behind.
            try {
                unregisterReceiver(broadcastReceiver1);
            } catch (Exception e) {
            }
            broadcastReceiver1 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The status string picks the branch in updateUI(String).
                    String status = intent.getExtras().getString("status");
                    updateUI(status);
                }
            };
            registerReceiver(broadcastReceiver1, new IntentFilter("com.dorvevia.shaktichatapp.contact_syncing"));
            // iniFriendStatus is never cleared in this class, so each later connection also calls
            // updateFriendList, which still skips if a sync is running.
            if (iniFriendStatus) {
                updateFriendList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset here; contactService keeps its value until onStop or
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Static; set in onServiceConnected and nulled in onStop and onDestroy.
     */
    private static ContactUpdateService contactService;

    /**
     * Handles two ntype values, compared without case: "chat" with action_type "chat" opens
     * ChatActivity with the user, group and delivery fields copied over, and "openfile" opens a
     * file from the app folder in an outside viewer. Both checks run one after the other.
     */
    private void redirectActicity(Bundle r) {
        String ntype = r.getString("ntype");
        if (ntype != null && ntype.equalsIgnoreCase("chat") && r.getString("action_type").equalsIgnoreCase("chat")) {
            Intent ii = new Intent(this, ChatActivity.class);
            ii.putExtra("chat_user_id", r.getString("chat_user_id"));
            ii.putExtra("chat_user_xmpp", r.getString("chat_user_xmpp"));
            ii.putExtra("chat_user_name", r.getString("chat_user_name"));
            ii.putExtra("group_id", r.getString("group_id"));
            ii.putExtra("delivery_type", r.getString("delivery_type"));
            startActivity(ii);
        }
        if (ntype != null && ntype.equalsIgnoreCase("openfile")) {
            // Both paths start at the external storage root and APP.FOLDER_NAME; the file name
            // comes from the bundle, so it is checked to resolve inside the folder before use.
            File appDir = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
            File f = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME + File.separator + r.getString("filename"));
            // A name such as "../x.pdf" resolves outside the folder, and the method returns
            // without opening anything.
            if (!isInsideFolder(appDir, f)) {
                return;
            }
            Uri fileUri = Uri.fromFile(f);
            Intent in = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from the text after the last dot: "report.final.pdf" splits into
            // three parts and "pdf" is looked up. A name without a dot is looked up whole.
            String[] arr = r.getString("filename").split("\\.");
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(arr[arr.length - 1]);
            in.setDataAndType(fileUri, mimeType);
            startActivity(in);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. An IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideFolder(File dir, File file) {
        try {
            // The trailing separator keeps a sibling folder whose name merely starts with the
            // folder's name from passing the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Yes runs logoutUserServer, which clears local data only after the server replies with status
     * "1"; No just closes the dialog.
     */
    public void logOutMethod() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.confirmdialog);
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
        alertDialog.show();
    }


    /**
     * Serves fragments in addFrag order; FragmentPagerAdapter keeps each created fragment in the
     * FragmentManager, so getItem is only asked for positions not yet created.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Titles are fixed by position instead of taken from addFrag; any position past 2 gets
         * null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Contacts";
                    break;
                case 1:
                    title = "Groups";
                    break;
                case 2:
                    title = "Broadcast";
                    break;
                default:
            }
            return title;
        }
    }

    /**
     * Keeps the three fragments in fields for the create*List methods; the addFrag order fixes tab
     * positions 0, 1 and 2, which currebt_tab_pos and the FAB listener rely on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        fm_contact = new FragmentContact();
        fm_group = new FragmentGroup();
        fm_topic = new FragmentTopic();
        adapter.addFrag(fm_contact, "ONE");
        adapter.addFrag(fm_group, "TWO");
        adapter.addFrag(fm_topic, "THREE");
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the Broadcast tab shows the FAB, which opens createTopic.
                if (position == 2) {
                    fab.setVisibility(View.VISIBLE);
                } else {
                    fab.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Logout returns without closing the drawer; profile and any other item close it afterwards.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_profile) {
            Intent profile = new Intent(this, ProfileActivity.class);
            startActivity(profile);
        } else if (id == R.id.nav_logout) {
            logOutMethod();
            return true;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen once it is closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Version flag "1" shows the update notice and starts the server logout, unlike the chat-count
     * receiver, which logs out locally. Any exception here is swallowed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (appSession.getAppVersion() != null && appSession.getAppVersion().equals("1")) {
                Toast.makeText(this, "Updated version are available please update the app from app store.", Toast.LENGTH_LONG).show();
                logoutUserServer();
            }
        } catch (Exception e) {
        }

    }

    public String getAppVersion() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return version;
    }

    /**
     * Shows a one-field dialog. The setCancelable(true) in the chain below replaces the earlier
     * false.
     */
    public void createTopic() {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.prompt_edit_about, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Create Broadcast");
        alertDialogBuilder.setView(promptsView);

        final EditText textbox = (EditText) promptsView.findViewById(R.id.textbox);
        textbox.setText("");

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("Submit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String txtData = textbox.getText().toString().trim();
                                // Text is trimmed first, so a blank entry such as "   " sends
                                // nothing.
                                if (!txtData.isEmpty()) {
                                    createTopicServer(txtData);
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    /**
     * Posts the topic name with the device fields. A status "1" reply carries a JSON array in data
     * that insertGroups stores before the Broadcast tab is rebuilt; any other status shows the
     * server's msg.
     */
    public void createTopicServer(String topic) {
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("topic", topic);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.URL_CREATE_TOPIC, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                hlp.hideLoader();
                Log.i("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    if (status.equalsIgnoreCase("1")) {
                        JSONArray data = jObj.getJSONArray("data");
                        db.insertGroups(data);
                        createTopicList();
                    } else {
                        hlp.showAlert("Topic", jObj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                hlp.hideLoader();
                // A network failure shows the no-connection notice.
                hlp.noConnection();
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
            }
        });
        requestHttp.execute();
    }

    /**
     * The pattern includes the hour, so the key changes every clock hour: opening at 09:10 and
     * 09:50 on one day checks once, at 10:05 again. The new key is stored before the request, so a
     * failed request is not retried within that hour.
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
     * Resends the stored credentials to the login endpoint to see whether the account is still
     * active.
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
                    // The reply is read as a JSON array; only status "inactive" in its first
                    // object logs out locally. Other statuses, parse errors and network failures
                    // leave the session as it is.
                    JSONArray jArr = new JSONArray(response);
                    JSONObject jobj = jArr.getJSONObject(0);
                    String status = jobj.getString("status");
                    if (status.equalsIgnoreCase("inactive")) {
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
     * Tells the server first and clears local data only on status "1"; any other reply shows
     * "Unable to logout" and a network failure shows the no-connection notice, leaving the user
     * signed in.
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
                    String status = jObj.getString("status");
                    if (status.equalsIgnoreCase("1")) {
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
     * Local logout: clears storage, drops all tables, disconnects XMPP when present, deletes the
     * entries directly inside the app folder, then opens LoginActivity.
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
            // dir.list() gives null when listing fails; the loop condition checks this before
            // every step.
            for (int i = 0; children != null && i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }

        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, so Back from LoginActivity cannot return
        // here; finish ends this instance too.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Schedules UpdateLocationService every 5 minutes (5 * 60 * 1000 = 300000 ms), starting now,
     * with RTC_WAKEUP waking the device. Calling again with an equal PendingIntent replaces the
     * earlier alarm.
     */
    public void startUpdateLocationService() {
        try {
            Calendar cal = Calendar.getInstance();
            Intent intent = new Intent(this, UpdateLocationService.class);
            intent.setData(Uri.parse("LAT_LON_S1001"));
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    5 * 60 * 1000, pintent);
            Log.i("dfg", "startUpdateLatLngService");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds an intent equal in component and data to the scheduled one, so getService returns a
     * matching PendingIntent and cancel removes that alarm.
     */
    public void stopUpdateLocationService() {
        try {
            Intent intent = new Intent(this, UpdateLocationService.class);
            intent.setData(Uri.parse("LAT_LON_S1001"));
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarm.cancel(pintent);
            Log.i("dsf", "stopUpdateLatLngService");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme for UpdateAppVersionService, every minute (1 * 60 * 1000 = 60000 ms). The intent
     * differs from the location one only in its service class, which is enough to keep the two
     * PendingIntents and alarms apart.
     */
    public void startUpdateVersionService() {
        try {
            Calendar cal = Calendar.getInstance();
            Intent intent = new Intent(this, UpdateAppVersionService.class);
            intent.setData(Uri.parse("LAT_LON_S1001"));
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    1 * 60 * 1000, pintent);
            Log.i("dfg", "startUpdateLatLngService");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopUpdateVersionService() {
        try {
            Intent intent = new Intent(this, UpdateAppVersionService.class);
            intent.setData(Uri.parse("LAT_LON_S1001"));
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarm.cancel(pintent);
            Log.i("dsf", "stopUpdateLatLngService");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only stores each new fix in mCurrentLocation.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mCurrentLocation = location;
        }
    };

    /**
     * connect() returns at once and reports later through onConnected or onConnectionFailed on the
     * main thread, so createLocationRequest has run before onConnected can use mLocationRequest.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        createLocationRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the updates flag is saved; the location and time keys that updateValuesFromBundle
        // checks are not written here.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY,
                mRequestingLocationUpdates);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Needs a connected client; onDestroy checks isConnected before calling it.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
    }

    /**
     * Asks for high-accuracy fixes at most every 5000 ms, and only after the device has moved at
     * least 20 metres.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setSmallestDisplacement(20);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Runs only when the activity is re-created. Each key is read only if present, so a missing
     * one keeps the value set earlier in onCreate; updateUI then starts updates only if a location
     * was restored.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                mLastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
            }
            updateUI();
        }
    }

    /**
     * Starts location updates at most once: the flag flips before startLocationUpdates, so later
     * calls skip. With no location yet, nothing starts.
     */
    private void updateUI()
    {
        if (mCurrentLocation != null && !mRequestingLocationUpdates)
        {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }

    /**
     * Asks Play services whether the device settings meet mLocationRequest; the answer arrives
     * later in onResult.
     */
    private void startLocationUpdates()
    {
        Log.v("location", "startLocationUpdates");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult locationSettingsResult)
            {
                Status status = locationSettingsResult.getStatus();
                Log.v("location status", "" + status);
                // A needed resolution starts the settings dialog, and success requests updates.
                // Any other code requests nothing.
                switch (status.getStatusCode())
                {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try
                    {
                        // The user's answer in the settings dialog comes back with request code
                        // REQUEST_GPS_ENABLE.
                        status.startResolutionForResult(FriendListActivity.this, REQUEST_GPS_ENABLE);
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        Log.v("location Exception ", " " + e);
                    }
                    break;

                    case LocationSettingsStatusCodes.SUCCESS:
                        // The permission must be granted and the client connected.
                        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        {
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
                        }
                        break;
                }
            }
        });
    }

    /**
     * mContext must be an Activity, because of the cast for the error dialog. Anything but
     * ConnectionResult.SUCCESS shows the dialog with request code 2 and returns false.
     */
    public static boolean isPlayServicesAvailable(Context mContext)
    {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        GoogleApiAvailability.getInstance().getErrorDialog((Activity)mContext, resultCode, 2).show();

        return false;
    }

    /**
     * Without the fine location permission the connected client stays idle. When no location was
     * restored, the last known fix is loaded and stamped with the current time; getLastLocation
     * can return null, and then updateUI starts nothing.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A restored flag starts the updates here; otherwise updateUI starts them once.
            if (mRequestingLocationUpdates) {
                startLocationUpdates();
            }
            if (mCurrentLocation == null) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                updateUI();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Handles the sync statuses from broadcastReceiver1, compared without case: "success" rebuilds
     * all three lists, "failed1" and "failed2" show an alert, "step1_done" swaps the loader text,
     * and each of these clears sync_status. Any other status changes nothing, so sync_status stays
     * true.
     */
    public void updateUI(String status) {
        if (status.equalsIgnoreCase("success")) {
            sync_status = false;
            hlp.hideLoader();
            createFriendList();
            createGroupList();
            createTopicList();
        }

        if (status.equalsIgnoreCase("failed2")) {
            sync_status = false;
            hlp.hideLoader();
            hlp.showAlert("Failed", "Unable to sync contact");
        }
        if (status.equalsIgnoreCase("failed1")) {
            sync_status = false;
            hlp.hideLoader();
            hlp.showAlert("Failed", "Unable to get contacts from server");
        }
        if (status.equalsIgnoreCase("step1_done")) {
            sync_status = false;
            hlp.hideLoader();
            hlp.showLoader("Syncing contacts");
        }
    }

    protected void onStart() {
        super.onStart();
        // serviceIntent is set while the service is bound; onStop clears it, so a return to this
        // screen binds again.
        if (serviceIntent == null) {
            serviceIntent = new Intent(this, ContactUpdateService.class);
            bindService(serviceIntent, contactConnection, Context.BIND_AUTO_CREATE);
            // Starting the service as well as binding it keeps it alive after unbind, until
            // stopService in onStop.
            startService(serviceIntent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind and stop sit in separate tries, so a failed unbind still stops the service.
        try {
            unbindService(contactConnection);
        } catch (Exception e) {
        }
        try {
            stopService(serviceIntent);
        } catch (Exception e) {
        }
        contactService = null;
        serviceBound = false;
        serviceIntent = null;
    }

}
