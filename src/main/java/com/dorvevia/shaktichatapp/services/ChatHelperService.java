/*
 * A bound service that hands its clients, through the binder, device details and helpers for
 * marking chat messages as seen. onCreate builds the key-value storage and the database helper,
 * and getDevice and updateSeenInDB both read them, so the service must be created before either is
 * called. updateSeenInDB changes only the local chat table, while updateSeen passes the event on
 * to MyService.xmpp.
 */
package com.dorvevia.shaktichatapp.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;

import java.util.HashMap;

public class ChatHelperService extends Service {

    /**
     * One binder object is returned to every client; its getService lets a bound component call
     * this instance's public methods directly.
     */
    private final IBinder seviceBind = new ServiceBinder();
    public static final String BROADCAST_CONTACT_SYNCING = "com.dorvevia.shaktichatapp.contact_syncing";

    TLStorage sto;
    DBHelper db;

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
     * Only the first character is upper-cased and the rest is left as is, e.g. "pixel" becomes
     * "Pixel"; null or empty input gives "" instead of throwing.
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

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix test keeps the manufacturer from appearing twice: manufacturer
        // "abc", model "abc 5", device "d5" give "Abc 5 D5", while model "Z1" gives "Abc D5 Z1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model)+" "+capitalize(Build.DEVICE);
        } else {
            return capitalize(manufacturer) + " " + capitalize(Build.DEVICE)+" "+capitalize(model);
        }
    }

    /**
     * Common request fields: ANDROID_ID, the fixed device type "A", the composed device name and
     * the stored sap_id.
     */
    public HashMap<String, String> getDevice(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_id", getDeviceID());
        params.put("device_type", "A");
        params.put("device_name", getDeviceName());
        params.put("sap_id", sto.getValueString("sap_id"));

        return params;
    }

    public class ServiceBinder extends Binder {
        public ChatHelperService getService() {
            return ChatHelperService.this;
        }
    }

    /**
     * Sets status "S" on incoming chat rows with pk_chat_id up to max_id; delivery type "G" (any
     * case) selects rows by group_id, and any other type selects them by msg_from. delivery_type
     * must not be null. Each value is escaped as an SQL string literal before it is joined into
     * the where clause.
     */
    public void updateSeenInDB(String delivery_type, String max_id, String group_id, String chat_user_id) {

        ContentValues cv = new ContentValues();
        cv.put("status", "S");

        if(delivery_type.equalsIgnoreCase("G"))
            db.update("chat", cv, "pk_chat_id <=" + DatabaseUtils.sqlEscapeString(String.valueOf(max_id)) + " AND group_id= " + DatabaseUtils.sqlEscapeString(String.valueOf(group_id)) + " AND direction='in'");
        else
            db.update("chat", cv, "pk_chat_id <=" + DatabaseUtils.sqlEscapeString(String.valueOf(max_id)) + " AND msg_from= " + DatabaseUtils.sqlEscapeString(String.valueOf(chat_user_id)) + " AND direction='in'");
    }

    /**
     * Forwards unchanged to MyService.xmpp, which must already be set; this service keeps no state
     * for the call.
     */
    public void updateSeen(String pk_chat_id,  String xmpp_user, String msg_from, String delivery_type, String group_id) {
        MyService.xmpp.updateSeen(pk_chat_id, xmpp_user, msg_from, delivery_type, group_id);
    }
}
