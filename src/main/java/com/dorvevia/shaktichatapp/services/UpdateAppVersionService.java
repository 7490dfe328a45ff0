package com.dorvevia.shaktichatapp.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import appconfig.API;
import appconfig.APP;

import com.dorvevia.shaktichatapp.AppSession;
import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by FriendListActivity's alarm. Reads the server's Android version; when it differs from
 * this app's versionName, the session's app version flag becomes "1" and BROADCAST_CHAT_COUNT
 * tells the dashboard, whose receiver then logs out.
 */
public class UpdateAppVersionService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        TLHelper hlp = new TLHelper(this);
        // The true flag makes TLHTTPRequest send a GET, as LoginActivity.getVersionUserServer does.
        TLHTTPRequest requestHttp = new TLHTTPRequest(API.getVersion_api, hlp.getDevice(), true, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                try {
                    String version = new JSONObject(response).getString("version_android");
                    if (!version.equals(getAppVersion())) {
                        new AppSession(UpdateAppVersionService.this).setAppVersion("1");
                        sendBroadcast(new Intent(APP.BROADCAST_CHAT_COUNT));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                stopSelf(startId);
            }

            @Override
            public void processFailed(int responseCode, String output) {
                Log.i("Response Failed", Integer.toString(responseCode) + " - " + output);
                stopSelf(startId);
            }
        });
        requestHttp.execute();
        return START_NOT_STICKY;
    }

    /**
     * Returns "" if the package info cannot be read.
     */
    private String getAppVersion() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
