/*
 * Exercises logging in from the login screen through the Screens helpers. An employee reaches the
 * dashboard with the session saved in TLStorage. Empty fields are prompted one at a time, in the
 * order user type, then ID, then password. A wrong password and a disabled account both leave the
 * user on the login screen with one alert and no stored sap_id.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import appconfig.APP;

import com.dorvevia.shaktichatapp.helper.TLStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void start() {
        // Before each test, services are bound and the previous test's chat session is cleared.
        Host.bindServices();
        Host.endXmpp();
    }

    @Test
    public void anEmployeeLogsInAndReachesTheDashboard() {
        Activity reached = Screens.logIn(Screens.loginScreen(), "Employee", "1001", "asha@123");

        assertEquals(FriendListActivity.class, reached.getClass());
        TLStorage sto = new TLStorage(reached);
        // The typed ID 1001 with type Employee is stored as sap_id E1001, and the chat ID is its
        // lower-case form e1001.
        assertEquals("E1001", sto.getValueString("sap_id"));
        assertEquals("Asha Verma", sto.getValueString("name"));
        assertEquals("e1001", sto.getValueString("xmpp_id"));
        assertEquals("xp-e1001-k7Qm", sto.getValueString("xmpp_pass"));
        // Only the presence of the image key is checked, read straight from the app's
        // SharedPreferences.
        assertTrue(reached.getSharedPreferences(APP.PREF_NAME, 0).contains("image"));
        assertEquals("3", sto.getValueString("VERSION_CODE"));
    }

    @Test
    public void theUserTypeIdAndPasswordAreAskedFor() {
        LoginActivity login = Screens.loginScreen();
        Screens.tap(login, "Login");
        // Each refused tap replaces the latest toast, so each assertion sees only the newest
        // prompt.
        assertEquals("Please user type", ShadowToast.getTextOfLatestToast());

        Screens.chooseUserType(login, "Customer");
        assertEquals("Customer", ((TextView) login.findViewById(R.id.sign_in_user_type)).getText().toString());
        Screens.tap(login, "Login");
        assertEquals("Please enter user name", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.sign_in_user_id)).setText("2001");
        Screens.tap(login, "Login");
        assertEquals("Please enter password", ShadowToast.getTextOfLatestToast());
        // None of the refused taps started an activity.
        assertNull(Screens.nextStarted());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        Activity reached = Screens.logIn(Screens.loginScreen(), "Employee", "1001", "asha@124");
        assertEquals(LoginActivity.class, reached.getClass());
        // Exactly one alert was shown, with the server's refusal text.
        assertEquals(java.util.List.of("Invalid Username and Password"), Screens.alerts());
        // sap_id stays empty because the refused login stored no session.
        assertEquals("", new TLStorage(reached).getValueString("sap_id"));
    }

    @Test
    public void aDisabledUserIsRefused() {
        Activity reached = Screens.logIn(Screens.loginScreen(), "Employee", "1003", "old@123");
        assertEquals(LoginActivity.class, reached.getClass());
        assertEquals(java.util.List.of("Login is disabled. Please contact administrator."), Screens.alerts());
        assertEquals("", new TLStorage(reached).getValueString("sap_id"));
    }
}
