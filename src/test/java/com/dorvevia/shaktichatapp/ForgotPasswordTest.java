/*
 * Exercises the forgot-password screen opened from the login screen, in the Robolectric host that
 * Host drives. The reset helper fills in the ID and mobile number and taps send. It records the
 * toast count first and then waits up to 15 s for a new toast, so each test reads the reply with
 * getTextOfLatestToast. The tests cover a vendor who resets and then logs in with the new
 * password, a mobile number that is refused, and prompts for empty fields. In each refused case
 * the screen stays open.
 */
package com.dorvevia.shaktichatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dorvevia.shaktichatapp.helper.TLStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * Runs before every test: the device gets an ID, the app's two bound services get real
     * binders, and the static chat session left by an earlier test is cleared.
     */
    @Before
    public void start() {
        Host.bindServices();
        Host.endXmpp();
    }

    /** The login screen's Forgot Password, with the ID and mobile number typed and sent. */
    private static ForgotPasswordActivity reset(LoginActivity login, String id, String mobile) {
        Screens.tap(login, "Forgot Password");
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) Host.follow();
        ((EditText) forgot.findViewById(R.id.change_pass_pernr)).setText(id);
        ((EditText) forgot.findViewById(R.id.forget_pass_mobile)).setText(mobile);
        // Comparing against the count rather than the text lets the wait see a new toast even when
        // its text matches an older one.
        int toasts = ShadowToast.shownToastCount();
        forgot.findViewById(R.id.forget_send_otp_btn).performClick();
        // The boolean from Host.await is not checked here, so when no toast arrives the caller's
        // text assertion is what fails.
        Host.await(() -> ShadowToast.shownToastCount() > toasts, 15000);
        return forgot;
    }

    @Test
    public void aVendorResetsThePasswordAndLogsInWithTheNewOne() throws Exception {
        LoginActivity login = Screens.loginScreen();
        ForgotPasswordActivity forgot = reset(login, "3002", "9830000002");
        assertEquals("Password is changed", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
        // Pauses, stops and destroys the finished reset screen, leaving the login screen as the
        // running one before logging in.
        Host.endFinished();

        // The vendor types 3002 but the stored sap_id is V3002, as the last assertion checks; the
        // new password is looked up under that ID.
        String password = Screens.smsPassword("V3002");
        assertNotNull(password);
        Activity reached = Screens.logIn(login, "Vendor", "3002", password);
        assertEquals(FriendListActivity.class, reached.getClass());
        assertEquals("V3002", new TLStorage(reached).getValueString("sap_id"));
    }

    @Test
    public void aMobileNumberNotTheUsersIsRefused() {
        ForgotPasswordActivity forgot = reset(Screens.loginScreen(), "3002", "9830000001");
        assertEquals("Invalid Mobile No.", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void theIdAndMobileNumberAreAskedFor() {
        // With both fields empty, the ID is checked first, so only its prompt appears.
        ForgotPasswordActivity forgot = reset(Screens.loginScreen(), "", "");
        assertEquals("Enter Pernr", ShadowToast.getTextOfLatestToast());

        ((EditText) forgot.findViewById(R.id.change_pass_pernr)).setText("3002");
        // No wait follows this click: the prompt is expected as soon as performClick returns.
        forgot.findViewById(R.id.forget_send_otp_btn).performClick();
        assertEquals("Enter Mobile Number", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
    }
}
