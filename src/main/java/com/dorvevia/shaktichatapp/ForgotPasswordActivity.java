/*
 * Resets a password from a pernr and a mobile number. The button handler validates the two fields
 * in turn, checks connectivity, then posts them with the device parameters to the reset endpoint
 * while a progress bar shows. The reply is read as a JSON array, and each element's status chooses
 * between a success toast that closes the screen and an invalid-number toast. The class also
 * carries the server and local logout routines found in AddMemberActivity and creates its own
 * helpers for the local wipe.
 */
package com.dorvevia.shaktichatapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import appconfig.API;
import appconfig.APP;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.helper.CheckNet;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.services.MyService;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    TLHelper hlp;

    /**
     * Filled by forget_pass_validation and read by forget_pass_server, so the request sends the
     * text as it stood when the button was pressed.
     */
    private String mobile_no_str;
    private EditText mobile_no_txt;

    private ImageView chang_pass_back_btn;
    private TextView sent_otp_btn;

    private EditText pernr_txt;
    private String pernr_str;

    private ProgressBar forget_pass_progress_bar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        hlp = new TLHelper(this);

        mobile_no_txt = (EditText) findViewById(R.id.forget_pass_mobile);
        pernr_txt = (EditText) findViewById(R.id.change_pass_pernr);

        sent_otp_btn = (TextView) findViewById(R.id.forget_send_otp_btn);

        forget_pass_progress_bar = (ProgressBar) findViewById(R.id.forgot_pass_progress_bar_id);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Home closes the screen, and the item is still passed to the superclass, whose return
        // value is used.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Public and taking a View, so it can act as a click handler; it only hands off to validation.
     */
    public void actionChangePassword(View v) {
        forget_pass_validation();
    }
    private void forget_pass_validation(){
        mobile_no_str = mobile_no_txt.getText().toString();
        pernr_str = pernr_txt.getText().toString();

        // Checks run in a fixed order and stop at the first failure: empty pernr, then empty
        // mobile, then no connection; only emptiness is tested, not the format.
        if (TextUtils.isEmpty(pernr_str)) {
            Toast.makeText(ForgotPasswordActivity.this,"Enter Pernr",Toast.LENGTH_SHORT).show();
        }
        else if (TextUtils.isEmpty(mobile_no_str)) {

            Toast.makeText(ForgotPasswordActivity.this,"Enter Mobile Number",Toast.LENGTH_SHORT).show();

        }
        else if(CheckNet.IsInternet(ForgotPasswordActivity.this))
        {
            forget_pass_server();
        }
        else
        {
            Toast.makeText(ForgotPasswordActivity.this,"Check Internet Connection",Toast.LENGTH_SHORT).show();
        }

    }
    private void forget_pass_server(){
        // Shown before the request and hidden at the start of both callbacks.
        forget_pass_progress_bar.setVisibility(View.VISIBLE);

        HashMap<String, String> req_data = hlp.getDevice();
        // The keys are upper-case PERNR and telnr, added to the device map from TLHelper.
        req_data.put("PERNR", pernr_str);
        req_data.put("telnr", mobile_no_str);
        TLHTTPRequest requestHttp = new TLHTTPRequest(API.RESET, req_data, new TLHTTPCallback() {

            @Override
            public void processFinish(String response) {
                forget_pass_progress_bar.setVisibility(View.GONE);
                Log.i("Response", response);
                try {
                    // The reply must be a JSON array; anything else throws and only prints the
                    // stack trace, leaving the screen open with no message.
                    JSONArray sign_in_json_array = new JSONArray(response);
                    for (int i = 0; i < sign_in_json_array.length(); i++) {

                        // Each element is checked separately: for a two-element reply with one
                        // "success" and one other status, both toasts appear and finish runs for
                        // the success element.
                        if (sign_in_json_array.getJSONObject(i).getString("status").equals("success")) {

                            Toast.makeText(ForgotPasswordActivity.this,"Password is changed",Toast.LENGTH_SHORT).show();
                            finish();
                            // Applies the left and right animations to the closing transition that
                            // finish just started.
                            overridePendingTransition(R.anim.left, R.anim.right);
                        } else {
                            Toast.makeText(ForgotPasswordActivity.this,"Invalid Mobile No.",Toast.LENGTH_SHORT).show();
                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void processFailed(int responseCode, String output) {
                // Failures hide the progress bar and are only logged, so the user sees no message.
                forget_pass_progress_bar.setVisibility(View.GONE);
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);

            }
        });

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
     * Ends the session on the server using only the device parameters; the local wipe follows only
     * when the reply has status "1".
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
        // The helpers are created here because this activity keeps no storage or database fields.
        TLStorage sto = new TLStorage(this);
        sto.clearStorageData();
        DBHelper db = new DBHelper(this);
        db.dropAllTables();
        if(MyService.xmpp!=null){ MyService.xmpp.disconnect(); }

        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + APP.FOLDER_NAME);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            // Deletes only the folder's direct children; the null check covers list() failing.
            for (int i = 0; children != null && i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }

        Intent i = new Intent(this, LoginActivity.class);
        // These flags start login in a fresh task, removing this screen from the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
