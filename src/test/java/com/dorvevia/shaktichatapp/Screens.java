package com.dorvevia.shaktichatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvevia.shaktichatapp.helper.TLStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the app's screens: opens the app, taps, types, answers dialogs, logs in. */
final class Screens {

    private Screens() {
    }

    /** Opens the app from its launcher icon and returns the screen it ends on. */
    static Activity launch() {
        Host.open(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        return Host.follow();
    }

    /**
     * The login screen, reached from the launcher with nobody logged in, once its start-up version
     * check has answered (a user reads the screen before typing; a Login tapped while the check is
     * out signs in twice).
     */
    static LoginActivity loginScreen() {
        LoginActivity login = (LoginActivity) launch();
        Host.await(() -> Host.app().getSharedPreferences("com.dorvevia.shaktichatapp", 0).contains("AppVersion"), 10000);
        return login;
    }

    /**
     * Logs in on the login screen: the user type from its dialog, the ID and password typed, Login
     * tapped. Returns the screen opened, or the login screen once it has answered (a toast or alert).
     */
    static Activity logIn(LoginActivity login, String userType, String id, String password) {
        if (userType != null) {
            chooseUserType(login, userType);
        }
        ((EditText) login.findViewById(R.id.sign_in_user_id)).setText(id);
        ((EditText) login.findViewById(R.id.sign_in_pass_id)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        tap(login, "Login");
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null
                || ShadowToast.shownToastCount() > toasts || !alerts().isEmpty(), 15000);
        Activity next = Host.follow();
        return next == null ? login : next;
    }

    static void chooseUserType(LoginActivity login, String userType) {
        login.findViewById(R.id.sign_in_user_type).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        int item = List.of(appconfig.API.USER_CATEGORY).indexOf(userType);
        types.getListView().performItemClick(null, item, item);
        Host.idle();
    }

    /** Stores a session as the login stores it, for a user who logged in earlier. */
    static void loggedInEarlier(String category, String id, String password, String name, String xmppId, String xmppPass) {
        try {
            JSONObject user = new JSONObject().put("id", "0").put("name", name).put("xmpp_id", xmppId)
                    .put("xmpp_pass", xmppPass).put("profile_pic", "");
            TLStorage sto = new TLStorage(Host.app());
            sto.setProfileResponse(user, id, category, password);
            sto.setValueString("VERSION_CODE", "3");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the view that shows this text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        Host.idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The messages of the alerts on screen. */
    static List<String> alerts() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing())
                .map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(m -> m != null && m.getText().length() > 0)
                .map(m -> m.getText().toString())
                .toList();
    }

    /** Answers the alert on screen that shows this message with one of its buttons. */
    static void answer(String message, String button) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.isShowing() && d instanceof AlertDialog ? d.findViewById(android.R.id.message) : null;
            if (m != null && message.contentEquals(m.getText())) {
                AlertDialog alert = (AlertDialog) d;
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    if (button.contentEquals(alert.getButton(which).getText())) {
                        alert.getButton(which).performClick();
                        Host.idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no alert \"" + message + "\" with " + button + "; alerts: " + alerts());
    }

    /** The new password that the ERP sent to this user by SMS (the stub logs its SMS). */
    static String smsPassword(String sapId) throws Exception {
        String password = null;
        for (String line : Files.readAllLines(Path.of("stubs/run/backend.log"))) {
            int at = line.indexOf("the new password of " + sapId + " is ");
            if (at >= 0) {
                password = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return password;
    }

    static Intent nextStarted() {
        return shadowOf(Host.app()).peekNextStartedActivity();
    }
}
