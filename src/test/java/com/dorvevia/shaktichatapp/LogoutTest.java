/*
 * Exercises logout against the live server and chat backend. The dashboard helper logs in as E1001
 * and waits up to 20 s until the users table has rows, the server log shows two more
 * updatecontacts calls for E1001, and the chat connection is authenticated. It then runs the
 * looper for another second. The tests log out from the drawer and from the toolbar menu after a
 * Yes/No confirmation, and through the version alarm. They also check that a refused logout keeps
 * the session and that the hourly check logs out a disabled account.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.helper.TLStorage;
import com.dorvevia.shaktichatapp.services.MyXMPP;
import com.dorvevia.shaktichatapp.services.UpdateAppVersionService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * The exact confirmation text that Screens.answer looks for.
     */
    private static final String CONFIRM = "Are you sure to logout?";

    @Before
    public void start() {
        Host.bindServices();
        Host.endXmpp();
    }

    /**
     * Asha logged in, her chat connection signed in and her contacts synced: both the dashboard's
     * sync and SyncService's daily refresh have been answered, and the app has had a second to
     * store the answers (an answer stored after the logout would fill the tables again).
     */
    static FriendListActivity dashboard() {
        // Counted before logging in, because the server log holds every earlier test's calls too.
        long before = contactSyncs();
        FriendListActivity dashboard = (FriendListActivity) Screens.logIn(Screens.loginScreen(), "Employee", "1001", "asha@123");
        DBHelper db = new DBHelper(dashboard);
        assertTrue(Host.await(() -> db.getCounts("users", "1=1") > 0 && contactSyncs() >= before + 2
                && MyXMPP.connection != null && MyXMPP.connection.isAuthenticated(), 20000));
        // The condition is never true, so this just runs the looper for a full second, with 50 ms
        // sleeps between passes.
        Host.await(() -> false, 1000);
        return dashboard;
    }

    private static long contactSyncs() {
        try {
            // The space after E1001 in the match keeps a longer ID such as E10010 from being
            // counted.
            return ReceivedFilesTest.serverLog().lines().filter(l -> l.contains(" /api/user/updatecontacts {") && l.contains("sap_id=E1001 ")).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Activity afterLogout() {
        // Waits up to 15 s for the app to start an activity after the confirmation, then opens it.
        Host.await(() -> Screens.nextStarted() != null, 15000);
        return Host.follow();
    }

    @Test
    public void logOutFromTheDrawer() {
        FriendListActivity dashboard = dashboard();
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Screens.answer(CONFIRM, "Yes");

        assertEquals(LoginActivity.class, afterLogout().getClass());
        assertEquals("", new TLStorage(dashboard).getValueString("sap_id"));
        // Logging out empties the local users table.
        assertEquals(0, new DBHelper(dashboard).getCounts("users", "1=1"));
        // The connection object remains, but it is expected to disconnect within 10 s.
        assertTrue(Host.await(() -> !MyXMPP.connection.isConnected(), 10000));
    }

    @Test
    public void theMenusLogoutAsksFirst() {
        FriendListActivity dashboard = dashboard();
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.log_out, 0);
        // Answering No starts nothing and leaves sap_id as it was.
        Screens.answer(CONFIRM, "No");
        Host.idle();
        assertNull(Screens.nextStarted());
        assertEquals("E1001", new TLStorage(dashboard).getValueString("sap_id"));

        toolbar.getMenu().performIdentifierAction(R.id.log_out, 0);
        Screens.answer(CONFIRM, "Yes");
        assertEquals(LoginActivity.class, afterLogout().getClass());
        assertEquals("", new TLStorage(dashboard).getValueString("sap_id"));
    }

    @Test
    public void theVersionWatchLogsOutAnAppThatTheServerHasOutdated() {
        FriendListActivity dashboard = dashboard();
        // Lowers the installed versionName in the package manager, so the version service sees an
        // older build than the server expects.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "0.9";
        // Runs the service with the intent from the alarm the app scheduled on any opened context
        // or on the app itself.
        Host.fireAlarm(UpdateAppVersionService.class);
        assertTrue(Host.await(dashboard::isFinishing, 10000));
        assertEquals("Updated version are available please update the app from app store.", ShadowToast.getTextOfLatestToast());
        // The app-level storage shows the session cleared.
        assertEquals("", new TLStorage(Host.app()).getValueString("sap_id"));
        assertEquals(LoginActivity.class, Host.follow().getClass());
    }

    @Test
    public void aRefusedLogoutKeepsTheSession() {
        // The chat backend no longer knows this account, so it refuses the logout.
        Screens.loggedInEarlier("E", "1009", "gone@123", "Left Company", "e1009", "none");
        // With a stored session, launching goes straight to the dashboard without logging in.
        FriendListActivity dashboard = (FriendListActivity) Screens.launch();
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.log_out, 0);
        Screens.answer(CONFIRM, "Yes");

        assertTrue(Host.await(() -> Screens.alerts().contains("Unable to logout"), 15000));
        // After the refusal, no login screen is started and the stored session remains.
        assertNull(Screens.nextStarted());
        assertEquals("E1009", new TLStorage(dashboard).getValueString("sap_id"));
    }

    @Test
    public void theHourlyCheckLogsOutADisabledUser() {
        // Sunil logged in while his account was active; the ERP has disabled it since.
        Screens.loggedInEarlier("E", "1003", "old@123", "Sunil Rao", "e1003", "xp-e1003-Zp8d");
        TLStorage sto = new TLStorage(Host.app());
        // LAST_DATE holds hour, day, month and year; setting the current hour marks this hour as
        // already checked.
        sto.setValueString("LAST_DATE", new SimpleDateFormat("HH-dd-MMM-yyyy").format(Calendar.getInstance().getTime()));
        assertEquals(FriendListActivity.class, Screens.launch().getClass());
        // This wait is expected to time out after 3 s, because the hourly check should not run.
        Host.await(() -> Screens.nextStarted() != null, 3000);
        assertNull("checked already this hour", Screens.nextStarted());

        Date hourAgo = new Date(System.currentTimeMillis() - 3600_000);
        // An hour earlier gives a different hour field, such as 13 when it is now 14, so the next
        // launch runs the check.
        sto.setValueString("LAST_DATE", new SimpleDateFormat("HH-dd-MMM-yyyy").format(hourAgo));
        assertEquals(LoginActivity.class, Screens.launch().getClass());   // the dashboard opens, checks and logs out
        assertEquals("", sto.getValueString("sap_id"));
    }
}
