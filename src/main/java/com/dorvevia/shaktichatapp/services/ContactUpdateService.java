/*
 * A bound service that refreshes the locally stored contact, group and topic lists from the server
 * using two chained HTTP requests. startSync sends the device fields plus pernr and category to
 * API.CONTACTS. On success, that response goes unchanged as the contacts field of a second request
 * to API.GET_CONTACTS, whose reply rewrites the users, groups and topics tables. Progress goes out
 * as broadcasts on BROADCAST_CONTACT_SYNCING with status step1_done, failed1, failed2 or success.
 * The sync_status flag is cleared in onCreate and again when either request chain ends, and it
 * stops a second startSync while one is in flight.
 */
package com.dorvevia.shaktichatapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import appconfig.API;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLStorage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUpdateService extends Service {

    private final IBinder seviceBind = new ServiceBinder();
    public static final String BROADCAST_CONTACT_SYNCING = "com.dorvevia.shaktichatapp.contact_syncing";

    TLStorage sto;
    DBHelper db;

    /**
     * True from the start of startSync until the second request finishes or either request fails;
     * it is public so bound clients can read it.
     */
    public boolean sync_status = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return seviceBind;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        sync_status = false;
        sto = new TLStorage(this);
        db = new DBHelper(this);
    }

    /**
     * Only the first character changes: "note" becomes "Note", "Note" is returned unchanged, and
     * null or "" give "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceID(){
        return Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The manufacturer is repeated only when the model does not start with it, case-sensitively;
     * manufacturer "abc" with model "abc 5" gives "Abc 5 " plus the device, and with model "Z1"
     * gives "Abc ", the device, then " Z1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model)+" "+capitalize(Build.DEVICE);
        } else {
            return capitalize(manufacturer) + " " + capitalize(Build.DEVICE)+" "+capitalize(model);
        }
    }

    public HashMap<String, String> getDevice(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_id", getDeviceID());
        params.put("device_type", "A");
        params.put("device_name", getDeviceName());
        params.put("sap_id", sto.getValueString("sap_id"));

        return params;
    }

    /**
     * A call made while sync_status is true returns at once, so a running sync is never started
     * twice and the skipped call sends no broadcast.
     */
    public void startSync(){
        if(!sync_status) {
            sync_status = true;
            HashMap<String, String> req_data = getDevice();
            req_data.put("pernr", sto.getValueString("pernr"));
            req_data.put("category", sto.getValueString("category"));

            TLHTTPRequest requestHttp = new TLHTTPRequest(API.CONTACTS, req_data, new TLHTTPCallback() {
                @Override
                public void processFinish(String response) {
                    Log.e("Response", response);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_CONTACT_SYNCING);
                    intent.putExtra("status", "step1_done");
                    sendBroadcast(intent);
                    updateFriendList2(response);
                }

                @Override
                public void processFailed(int responseCode, String output) {
                    // Clearing the flag lets a later startSync try again.
                    sync_status = false;
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_CONTACT_SYNCING);
                    intent.putExtra("status", "failed1");
                    sendBroadcast(intent);
                    Log.i("Response Failed", Integer.toString(responseCode)+" - "+output);
                }
            });
            requestHttp.execute();
        }
    }

    /**
     * Second step; it is public, so a direct call bypasses the guard that startSync sets through
     * sync_status.
     */
    public void updateFriendList2(String response) {
        HashMap<String, String> req_data = getDevice();
        req_data.put("contacts", response);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.GET_CONTACTS, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                // The flag is cleared before parsing, so a malformed reply still lets a later sync
                // start.
                sync_status = false;
                Log.e("Response", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.getString("status");
                    // Only status "1" (any case) touches the database; any other status leaves the
                    // tables as they are, and success is still broadcast.
                    if(status.equalsIgnoreCase("1")) {
                        JSONObject data = jObj.getJSONObject("data");

                        // The tables are replaced only when messagecontact is present; without it
                        // the old users, groups and topics rows stay.
                        if(data.has("messagecontact")) {
                            JSONArray jArr = data.getJSONArray("messagecontact");

                            // Clearing users and its SQLITE_SEQUENCE entry restarts the
                            // autoincrement ids, so the new rows are numbered from 1.
                            db.execSQL("Delete from 'users'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='users';");

                            db.insertUsers(jArr);

                            // Group details are inserted into the same users table, after the
                            // contacts.
                            if (data.has("groupdetail")) {
                                JSONArray jArrGP = data.getJSONArray("groupdetail");
                                db.insertUsers(jArrGP);
                            }
                            // groups is emptied only when groupcontact is sent, and its sequence
                            // counter is not reset.
                            if (data.has("groupcontact")) {
                                db.execSQL("Delete from 'groups'");
                                JSONArray jArrGPContacts = data.getJSONArray("groupcontact");
                                db.insertGroups(jArrGPContacts);
                            }

                            db.execSQL("Delete from 'topics'");
                            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE name='topics';");
                            // getJSONArray throws JSONException when topics is absent; the catch
                            // below then ends parsing after the topics table has already been
                            // emptied.
                            JSONArray jArrTopics = data.getJSONArray("topics");
                            db.insertTopics(jArrTopics);
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed; the success broadcast below is still sent.
                    e.printStackTrace();
                }

                // Sent for every response that reaches processFinish, whatever its status field or
                // parse outcome.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_CONTACT_SYNCING);
                intent.putExtra("status", "success");
                sendBroadcast(intent);
            }

            @Override
            public void processFailed(int responseCode, String output) {
                // failed2 marks a failure of this second request, separate from failed1 in step
                // one.
                sync_status = false;
                Intent intent = new Intent();
                intent.setAction(BROADCAST_CONTACT_SYNCING);
                intent.putExtra("status", "failed2");
                sendBroadcast(intent);
                Log.i("Response Failed", Integer.toString(responseCode)+" - "+output);
            }
        });

        requestHttp.execute();
    }

    public class ServiceBinder extends Binder {
        public ContactUpdateService getService() {
            return ContactUpdateService.this;
        }
    }
}
