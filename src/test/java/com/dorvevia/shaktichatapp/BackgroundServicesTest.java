/*
 * Checks the background work started from FriendListActivity and from connectivity broadcasts. The
 * location and app-version alarms run their services until each stops itself, and the location
 * post is then found in the test server's log. MyService.xmpp stays unset without a network, is
 * set once the network returns, and a dropped connection authenticates again. Every test starts as
 * a logged-in customer.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvevia.shaktichatapp.services.MyService;
import com.dorvevia.shaktichatapp.services.MyXMPP;
import com.dorvevia.shaktichatapp.services.UpdateAppVersionService;
import com.dorvevia.shaktichatapp.services.UpdateLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's alarms and the connectivity receiver run the background services. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @Before
    public void customerLoggedIn() throws Exception {
        AttachTest.loggedIn("C", "2002", "patel@123");
    }

    static Activity dashboard() {
        return Host.open(new Intent(Host.app(), FriendListActivity.class));
    }

    @Test
    public void alarmsPostTheDeviceLocationAndCheckTheVersion() throws Exception {
        // A latitude unique to this run, so its line can be found among earlier ones in the log.
        // The middle part comes from the clock. The final 1 keeps the text free of a trailing
        // zero, which String.valueOf would drop, so the posted value matches lat character for
        // character.
        String lat = "22." + (10000 + System.nanoTime() % 89999) + "1";
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Double.parseDouble(lat));
        here.setLongitude(75.8577);
        // Simulated before the dashboard opens, so the location service finds a position when its
        // alarm fires.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Activity dashboard = dashboard();

        // The service the alarm started; the test waits for its stopSelf from the post's callback.
        Service location = Host.fireAlarm(UpdateLocationService.class);
        assertTrue(Host.await(() -> shadowOf(location).isStoppedBySelf(), 10000));
        // The post is found by its latitude, then checked for method, longitude and the server's
        // reply.
        String line = ReceivedFilesTest.serverLog().lines().filter(l -> l.matches(".*[{ ]latitude=" + lat + "[ }].*"))
                .findFirst().orElse("");
        assertTrue(line, line.contains("POST /public/api.php?method=2 ") && line.contains("longitude=75.8577")
                && line.endsWith("-> 200 {\"status\":\"1\"}"));

        Service version = Host.fireAlarm(UpdateAppVersionService.class);     // this app's version is the server's
        assertTrue(Host.await(() -> shadowOf(version).isStoppedBySelf(), 10000));
        assertFalse(dashboard.isFinishing());
        // The stored app version stays empty when the server's version matches.
        assertEquals("", new AppSession(Host.app()).getAppVersion());
    }

    @Test
    public void withoutALocationTheLocationAlarmIsCancelledAndNothingIsPosted() {
        dashboard();
        // With no position the location alarm yields no service, while the version alarm still
        // runs.
        assertNull(Host.fireAlarm(UpdateLocationService.class));
        Service version = Host.fireAlarm(UpdateAppVersionService.class);
        // Started directly, the service finds no location and stops itself inside onStartCommand,
        // so no wait is needed.
        Service location = Robolectric.buildService(UpdateLocationService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(location).isStoppedBySelf());
        assertTrue(Host.await(() -> shadowOf(version).isStoppedBySelf(), 10000));
    }

    @Test
    public void networkReturningStartsTheServiceAndReconnects() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // With no active network, the broadcast leaves MyService.xmpp unset.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.follow();
        assertNull(MyService.xmpp);

        shadowOf(cm).setActiveNetworkInfo(wifi);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.follow();
        assertNotNull(MyService.xmpp);
        assertTrue(Host.await(() -> MyXMPP.connection.isAuthenticated(), 15000));

        MyXMPP.connection.disconnect();                 // the network drops, then returns
        // The same broadcast with the network still up brings the dropped connection back to
        // authenticated.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.await(() -> MyXMPP.connection.isAuthenticated(), 15000));
    }
}
