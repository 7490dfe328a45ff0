/*
 * Starts the app from its launcher entry and checks where it lands, with and without a stored
 * login. Also checks how the start-up version check on the login screen updates AppSession's two
 * version values, and that an app older than the server's version is refused at login.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvevia.shaktichatapp.helper.TLStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithNobodyLoggedInEndsOnLogin() {
        Host.bindServices();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Host.open(launch);
        Activity reached = Host.follow();
        assertEquals(LoginActivity.class, reached.getClass());
    }

    @Test
    public void launcherWithALoggedInUserEndsOnTheDashboard() {
        Host.bindServices();
        Host.endXmpp();
        // Logs in through the screens first, so the relaunch below finds a stored login.
        Screens.logIn(Screens.loginScreen(), "Employee", "1002", "ravi@123");
        assertEquals(FriendListActivity.class, Screens.launch().getClass());
    }

    @Test
    public void versionCheckStoresWhatTheServerSays() {
        Host.bindServices();
        AppSession session = new AppSession(Host.app());
        session.setAppVersion("1");          // an earlier check had found a newer version
        session.setSerAppVersion("0.9");
        Screens.loginScreen();
        // The server names this app's version (1.0): nothing is left to update.
        assertTrue(Host.await(() -> session.getAppVersion().isEmpty() && session.getSerAppVersion().isEmpty(), 10000));
    }

    @Test
    public void anOlderAppIsToldToUpdateAndNotLoggedIn() {
        Host.bindServices();
        // Setting the installed versionName below the server's 1.0 makes the check report an
        // update.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "0.9";
        AppSession session = new AppSession(Host.app());
        LoginActivity login = Screens.loginScreen();
        // "1" in AppVersion is what the check leaves when the server's version is newer.
        assertTrue(Host.await(() -> "1.0".equals(session.getSerAppVersion()), 10000));
        assertEquals("1", session.getAppVersion());

        assertEquals(LoginActivity.class, Screens.logIn(login, "Employee", "1001", "asha@123").getClass());
        assertEquals("Updated version are available please update the app from app store.", ShadowToast.getTextOfLatestToast());
        // An empty sap_id shows the refused login stored no user.
        assertEquals("", new TLStorage(login).getValueString("sap_id"));
    }
}
