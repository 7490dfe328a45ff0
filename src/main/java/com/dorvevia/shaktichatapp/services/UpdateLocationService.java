/*
 * Posts one location report per start command. The position read through GPSTracker is added as
 * latitude and longitude strings to the device map from TLHelper. A TLHTTPRequest sends the map,
 * and its callback stops the service whether the post succeeds or fails. No state is kept between
 * starts; each start carries its own startId into the callback.
 */
package com.dorvevia.shaktichatapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import appconfig.API;

import com.dorvevia.shaktichatapp.helper.TLHTTPCallback;
import com.dorvevia.shaktichatapp.helper.TLHTTPRequest;
import com.dorvevia.shaktichatapp.helper.TLHelper;

import java.util.HashMap;

/**
 * Started by FriendListActivity's alarm. Posts the last known location with the device data to
 * API.update_latlong_api, then stops. Without a known location nothing is sent.
 */
public class UpdateLocationService extends Service {

    /**
     * Only started, never bound: returning null refuses any binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        GPSTracker gps = new GPSTracker(this);
        if (!gps.canGetLocation()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        HashMap<String, String> req_data = new TLHelper(this).getDevice();
        req_data.put("latitude", String.valueOf(gps.getLatitude()));
        req_data.put("longitude", String.valueOf(gps.getLongitude()));

        TLHTTPRequest requestHttp = new TLHTTPRequest(API.update_latlong_api, req_data, new TLHTTPCallback() {
            @Override
            public void processFinish(String response) {
                Log.i("Response", response);
                // stopSelf(startId) stops the service only if no later start has arrived, so an
                // overlapping alarm's request is not cut short.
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
}
