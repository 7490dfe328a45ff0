/*
 * Keeps app settings in one private SharedPreferences file named by APP.PREF_NAME. Each setter
 * commits synchronously, and each getter returns a fixed default when the key is absent: "" for
 * strings, false for booleans and 0 for longs. setProfileResponse turns a login response into
 * several string entries through setValueStringMulti.
 */
package com.dorvevia.shaktichatapp.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import appconfig.APP;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TLStorage {
    /**
     * A single editor created in the constructor is reused by every setter, so pending puts from
     * one call are committed together with any other puts on it.
     */
    SharedPreferences.Editor editor;

    private static String TAG = TLStorage.class.getSimpleName();

    SharedPreferences pref;

    Context _context;
    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;
    private static final String PREF_NAME = APP.PREF_NAME;

    public TLStorage (Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setValueString(String key, String value){
        editor.putString(key, value);
        editor.commit();
        Log.d(TAG,key + " stored");
    }

    public void setValueStringMulti(HashMap<String, String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
            // Values may hold passwords, so only the key is logged
            Log.d(TAG, entry.getKey() + " stored");
        }
        // One commit after the loop writes all entries in a single batch.
        editor.commit();

    }


    /**
     * Returns true when device_reg_id was never stored or was stored as empty, because a missing
     * key reads back as "".
     */
    public boolean checkRegister(){
        String reg_id = getValueString("device_reg_id");
        if(reg_id.isEmpty()){
            return true;
        }else {
            return false;
        }
    }

    public String getValueString(String key) {
        String sdata = pref.getString(key,"");
        return sdata;
    }

    public void setValueBoolean(String key, Boolean value){
        editor.putBoolean(key, value);
        editor.commit();
        Log.d(TAG,key + ":" + value);
    }

    public Boolean getValueBoolean(String key){
        Boolean bdata = pref.getBoolean(key, false);
        Log.d(TAG,key + ":" + bdata);
        return bdata;
    }

    public void clearStorageData(){
        // Uses a fresh editor; any uncommitted puts on the shared editor are not part of this
        // clear.
        pref.edit().clear().commit();
    }

    public void setProfileResponse(JSONObject jdata, String sap_id,String category, String sign_in_pass_str) {
        HashMap<String, String> res = new HashMap<>();

        try {
            Log.i("sap_id",category+sap_id);
            Log.i("category",category);
            Log.i("pernr",sap_id);

            // The stored sap_id joins category and ID, e.g. category "E" and ID "1024" give
            // "E1024", while pernr keeps the bare ID.
            res.put("sap_id", category+sap_id);
            res.put("pernr", sap_id);
            res.put("pass", sign_in_pass_str);
            res.put("category", category);
            // Any missing JSON key throws before setValueStringMulti runs, so either every field
            // is stored or none is.
            res.put("id",jdata.getString("id"));
            res.put("name" ,jdata.getString("name"));
            res.put("xmpp_id", jdata.getString("xmpp_id"));
            res.put("xmpp_pass", jdata.getString("xmpp_pass"));
            res.put("image" ,jdata.getString("profile_pic"));
            setValueStringMulti(res);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setValueLong(String key, Long value){
        editor.putLong(key, value);
        editor.commit();
    }

    public Long getValueLong(String key){
        Long ldata = pref.getLong(key, 0);
        return ldata;
    }
}
