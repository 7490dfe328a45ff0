/*
 * Wraps one private SharedPreferences file holding a few strings, an image Uri and one chat
 * message stored as Gson JSON. Each setter takes a fresh editor, writes one key and commits
 * synchronously, so the value is on disk when the call returns. Getters read with an empty-string
 * default. For the image Uri, the image path and the share text, an empty stored value is returned
 * as null.
 */
package com.dorvevia.shaktichatapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;

import java.lang.reflect.Type;

public class AppSession {
    private static final String SESSION_NAME = "com.dorvevia.shaktichatapp";
    private static final String APP_DEFAULT_LANGUAGE = "en";
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor prefsEditor;

    public AppSession(Context context) {
        this.mSharedPreferences = context.getSharedPreferences(SESSION_NAME,
                Context.MODE_PRIVATE);
        // This first editor is never used for writing, because every setter replaces it with a
        // fresh one.
        this.prefsEditor = this.mSharedPreferences.edit();
    }

    public String getLastTime() {
        return mSharedPreferences.getString("LastTime", "");
    }

    public void setLastTime(String shoploginId) {
        this.prefsEditor = this.mSharedPreferences.edit();
        this.prefsEditor.putString("LastTime", shoploginId);
        this.prefsEditor.commit();
    }

    public String getAppVersion() {
        return mSharedPreferences.getString("AppVersion", "");
    }

    public void setAppVersion(String shoploginId) {
        this.prefsEditor = this.mSharedPreferences.edit();
        this.prefsEditor.putString("AppVersion", shoploginId);
        this.prefsEditor.commit();
    }

    public String getSerAppVersion() {
        return mSharedPreferences.getString("SerAppVersion", "");
    }
    public void setSerAppVersion(String shoploginId) {
        this.prefsEditor = this.mSharedPreferences.edit();
        this.prefsEditor.putString("SerAppVersion", shoploginId);
        this.prefsEditor.commit();
    }

    public Uri getImageUri() {
        String imageUri = mSharedPreferences.getString("getImageUri", "");

        // An unset key and a stored empty string both give null, so callers must check before
        // using the Uri.
        if(imageUri == null || imageUri.equals("")){
            return  null;
        }

        Uri uriTemp = Uri.parse(imageUri);

        return uriTemp;
    }

    public void setImageUri(Uri shoploginId) {
        this.prefsEditor = this.mSharedPreferences.edit();
        // Stores the Uri's string form, which getImageUri parses back; a null argument throws
        // here.
        this.prefsEditor.putString("getImageUri", shoploginId.toString());
        this.prefsEditor.commit();
    }

    public String getImagePAth() {
        String imageUri = mSharedPreferences.getString("ImagePAth", "");

        if(imageUri == null || imageUri.equals("")){
            return  null;
        }

        return imageUri;
    }

    public void setImagePAth(String shoploginId) {
        this.prefsEditor = this.mSharedPreferences.edit();
        // A null argument throws at toString, so callers must pass a value.
        this.prefsEditor.putString("ImagePAth", shoploginId.toString());
        this.prefsEditor.commit();
    }

    public String getShreText() {
        String imageUri = mSharedPreferences.getString("ShreText", "");

        if(imageUri == null || imageUri.equals("")){
            return  null;
        }

        return imageUri;
    }

    public void setShreText(String shoploginId) {
        this.prefsEditor = this.mSharedPreferences.edit();
        this.prefsEditor.putString("ShreText", shoploginId.toString());
        this.prefsEditor.commit();
    }

    public DBTableChats getMessage() {
        String userJSONString = mSharedPreferences.getString("Message", "");

        if(userJSONString == null){
            return  null;
        }

        // The TypeToken gives Gson the DBTableChats type, so it can rebuild the object from the
        // JSON that setMessage wrote.
        Type type = new TypeToken<DBTableChats>(){}.getType();

        DBTableChats userDTO = new Gson().fromJson(userJSONString, type);

        return userDTO;
    }

    public void setMessage(DBTableChats userDTO) {
        this.prefsEditor = this.mSharedPreferences.edit();

        if(userDTO == null){
            // Writing null for a key makes the editor remove it, so a later getMessage reads the
            // "" default.
            this.prefsEditor.putString("Message", null);
        } else{
            String userJSONString = new Gson().toJson(userDTO);
            this.prefsEditor.putString("Message", userJSONString);
        }

        this.prefsEditor.commit();
    }
}
