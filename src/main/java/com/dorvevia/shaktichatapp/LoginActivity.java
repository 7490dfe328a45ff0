/*
 * Login screen that signs a user in only when a user type, user id and password are given and the
 * server's Android version matches the installed versionName. onCreate starts a version query that
 * stores the server version in AppSession, and sign_in_validation later reads it to allow or block
 * login. Sign-in is two chained requests: LOGIN checks the credentials, then afterLogin calls
 * GET_USER and stores the profile before opening FriendListActivity. The fields category (set by
 * the changeUserType dialog) and the trimmed id and password strings carry input across these
 * asynchronous callbacks.
 */
package com.dorvevia.shaktichatapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appconfig.API;

import com.dorvevia.shaktichatapp.helper.CheckNet;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText sign_in_user;
    private EditText sign_in_pass;
    /**
     * Stays null until the first login attempt; getVersionUserServer checks this to tell a startup
     * version query from one made during a login attempt.
     */
    private String sign_in_user_str;
    private String sign_in_pass_str;
    TLHelper hlp;
    TLStorage sto;
    /**
     * Starts empty, so login is refused until a type is picked in changeUserType.
     */
    String category = "";
    AppSession appSession;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        hlp = new TLHelper(this);
        sto = new TLStorage(this);
        appSession = new AppSession(this);
        sign_in_user = (EditText) findViewById(R.id.sign_in_user_id);
        sign_in_pass = (EditText) findViewById(R.id.sign_in_pass_id);
        getVersionUserServer();
    }

    public void actionForgotPassword(View v) {
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.leftback, R.anim.rightback);
    }

    public void actionLogin(View v) {
        sign_in_validation();

    }

    private void sign_in_validation() {

        // Each attempt first resets the stored app-version flag to "" through a fresh AppSession.
        AppSession appSession = new AppSession(LoginActivity.this);
        appSession.setAppVersion("");
        sign_in_user_str = sign_in_user.getText().toString().trim();
        sign_in_pass_str = sign_in_pass.getText().toString().trim();
        if (TextUtils.isEmpty(category)) {
            Toast.makeText(LoginActivity.this, "Please user type",
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(sign_in_user_str)) {
            Toast.makeText(LoginActivity.this, "Please enter user name",
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(sign_in_pass_str)) {
            Toast.makeText(LoginActivity.this, "Please enter password",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (CheckNet.IsInternet(LoginActivity.this)) {


                AppSession session = new AppSession(this);
                String appv =        getAppVersion();
                // A null or empty server version means either none was stored or the last query
                // matched, so login goes ahead.
                if(session.getSerAppVersion() == null || session.getSerAppVersion().equals("")){
                    sign_in_server();
                } else{
                // For example, a stored server version "2.1" against an installed "2.0" blocks
                // login and re-queries the server. If the fresh answer matches, that callback
                // calls sign_in_server itself, because the id is now filled in.
                if ( session.getSerAppVersion().equals(appv)) {
                    sign_in_server();
                } else{
                    Toast.makeText(LoginActivity.this, "Updated version are available please update the app from app store.",
                            Toast.LENGTH_LONG).show();
                    getVersionUserServer();
                } }
            } else{
                Toast.makeText(LoginActivity.this, "No Internet Connection",
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void sign_in_server() {
        // The loader stays visible on success, because afterLogin's GET_USER callback is what
        // hides it.
        hlp.showLoader("Please wait...");

        // The request body is the device map from TLHelper plus PERNR, PASS and CATEGORY.
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.put("PERNR", sign_in_user_str);
        req_data.put("PASS", sign_in_pass_str);
        req_data.put("CATEGORY", category);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.LOGIN, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.e("Response",response);
                JSONObject jObj = null;
                try {
                    // The reply must be a JSON array; a non-array, an empty array or a missing
                    // status all end in the catch below as invalid credentials.
                    jObj = new JSONArray(response).getJSONObject(0);
                    if(jObj.getString("status").equalsIgnoreCase("success")) {
                        afterLogin(jObj.getString("ename"));
                    } else if(jObj.getString("status").equalsIgnoreCase("inactive")) {
                        hlp.hideLoader();
                        hlp.showAlert("Login", "Login is disabled. Please contact administrator.");
                    } else {
                        hlp.hideLoader();
                        hlp.showAlert("Login", "Invalid Username and Password");
                    }
                } catch(JSONException e) {
                    hlp.hideLoader();
                    hlp.showToast("Invalid Username and Password");
                    Log.i("Response", response);
                    e.printStackTrace();
                }

            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output); hlp.hideLoader();
                hlp.noConnection();
            }
        });
        requestHttp.execute();
    }

    // called internally
    public void afterLogin(String name) {
        HashMap<String, String> req_data = hlp.getDevice();
        req_data.remove("sap_id");
        req_data.put("sap_id", category+sign_in_user_str);
        req_data.put("password", sign_in_pass_str);
        req_data.put("name", name);

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.GET_USER, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.i("Response API.GET_USER", response);
                hlp.hideLoader();
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(response);
                    // The status is read as a string, so only "1" counts as success; any other
                    // value shows the "data" field as the alert text.
                    if(jObj.getString("status").equalsIgnoreCase("1")) {
                        JSONObject jdata = jObj.getJSONObject("data");
                        // The profile is saved with the raw id, category and password before
                        // navigation.
                        sto.setProfileResponse(jdata, sign_in_user_str, category, sign_in_pass_str);
                        sto.setValueString("VERSION_CODE", "3");
                        Intent i1 = new Intent(getBaseContext(), FriendListActivity.class);
                        // NEW_TASK with CLEAR_TASK leaves FriendListActivity as the only activity,
                        // so Back does not return to this screen.
                        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i1);
                        finish();
                    } else {
                        hlp.hideLoader();
                        hlp.showAlert("Login", jObj.getString("data"));
                    }
                } catch(JSONException e) {
                    hlp.hideLoader();
                    hlp.showToast("Invalid Username and Password");
                    Log.i("Response", response);
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output); hlp.hideLoader();
                hlp.noConnection();
            }
        });
        requestHttp.execute();
    }

    /**
     * The dialog lists the labels in API.USER_CATEGORY. The tapped index picks the matching entry
     * of the parallel USER_CATEGORY_KEY array as category and shows the label in the user-type
     * field.
     */
    public void changeUserType(View v) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Select User Type");
        builder1.setItems(API.USER_CATEGORY, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                category = API.USER_CATEGORY_KEY[item];
                ((TextView) findViewById(R.id.sign_in_user_type)).setText(API.USER_CATEGORY[item]);
            }
        });
        AlertDialog alert1 = builder1.create();
        alert1.show();
    }
    /**
     * Returns the installed versionName, or "" if the package lookup fails.
     */
    public String getAppVersion() {
        String appVersion = "";
            try {
               appVersion =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }
        return appVersion;
    }
    /**
     * Asks the server for its Android version and records the outcome in AppSession. A match
     * clears both stored values. A mismatch stores "1" and the server version, which
     * sign_in_validation then uses to block login. It builds its own TLHelper, and the extra true
     * argument is passed through to TLHTTPRequest as given.
     */
    public void getVersionUserServer() {
        TLHelper hlp = new TLHelper(this);
        HashMap<String, String> req_data = hlp.getDevice();
        TLHTTPRequest requestHttp = new TLHTTPRequest(API.getVersion_api, req_data, true, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.i("Response API.GET_USER", response);
                JSONObject jObj = null;
                try {
                    jObj = new JSONObject(response);
                    // At startup sign_in_user_str is still null, so a match only clears the
                    // session values.
                    if(jObj.getString("version_android").equals(getAppVersion())) {
                        appSession.setAppVersion("");
                        appSession.setSerAppVersion("");
                        // Only a check that actionLogin repeated goes on to sign in.
                        if (sign_in_user_str != null) {
                            sign_in_server();
                        }
                    } else {

                        appSession.setAppVersion("1");
                        appSession.setSerAppVersion(jObj.getString("version_android"));
                    }
                } catch(JSONException e) {
                    Log.i("Response", response);
                    e.printStackTrace();
                }
            }

            // The failure body is also parsed for version_android and compared the same way. If it
            // does not parse, the stored session values are left as they were.
            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
                try {


                    String version =  new JSONObject(output).getString("version_android");
                    String appversion = getAppVersion();
                    Log.i("Response API.GET_USER", "versionmm>>" + version);
                    if (version.equals(appversion)) {
                        Log.i("Response API.GET_USER", "truemm>>" + version);
                        appSession.setAppVersion("");
                        appSession.setSerAppVersion("");
                        sign_in_server();
                    } else {
                        Log.i("Response API.GET_USER", "falsemm>>" + version);
                        appSession.setAppVersion("1");
                        appSession.setSerAppVersion(version);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        requestHttp.execute();
    }
}
