/*
 * Wraps a context to build the device fields sent with requests and to show one reusable progress
 * dialog, alerts and toasts. getDevice joins the secure Android ID, a readable device name and the
 * stored sap_id. showAlert and noConnection hide the loader before their alert opens. The loader
 * and alert methods need a context that can show dialogs, while getDevice works with any context.
 */
package com.dorvevia.shaktichatapp.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Screen helpers shared by the activities: device data for requests, one progress dialog,
 * alerts and toasts.
 */
public class TLHelper {

    private Context context;
    private TLStorage sto;
    private ProgressDialog pDialog;

    public TLHelper(Context context) {
        this.context = context;
        // sap_id is read from this storage afresh on each getDevice call.
        this.sto = new TLStorage(context);
    }

    private String capitalize(String s) {
        // Null or empty input gives an empty string rather than null.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes; "acme" becomes "Acme" and the rest is kept as it
            // is.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private String getDeviceID(){
        // ANDROID_ID from the secure settings serves as the device_id field.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix test keeps the manufacturer from appearing twice: manufacturer
        // "acme", model "X1" and device "x1dev" give "Acme X1dev X1", while model "acme X1" gives
        // "Acme X1 X1dev".
        if (model.startsWith(manufacturer)) {
            return capitalize(model)+" "+capitalize(Build.DEVICE);
        } else {
            return capitalize(manufacturer) + " " + capitalize(Build.DEVICE)+" "+capitalize(model);
        }
    }

    public HashMap<String, String> getDevice(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_id", getDeviceID());
        params.put("device_type", "A");
        params.put("device_name", getDeviceName());
        params.put("sap_id", sto.getValueString("sap_id"));

        return params;
    }

    /**
     * Shows the one progress dialog with this message; a second call only changes the message.
     */
    public void showLoader(String msg) {
        if (pDialog == null) {
            pDialog = new ProgressDialog(context);
            // Not cancelable, so the back button cannot close it and only hideLoader does.
            pDialog.setCancelable(false);
        }
        pDialog.setMessage(msg);
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    public void hideLoader() {
        // Does nothing when no loader was ever created or it is already hidden.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * The loader is hidden first, since some callers show an alert without hiding it.
     */
    public void showAlert(String title, String msg) {
        hideLoader();
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void noConnection() {
        // Goes through showAlert, so any loader is hidden first, unlike showPermissionAlert.
        showAlert("No Internet Connection", "Unable to reach the server. Please check your internet connection and try again.");
    }

    /**
     * Shown when a needed permission is refused; Settings opens the app's settings page, where
     * it can still be granted.
     */
    public void showPermissionAlert() {
        new AlertDialog.Builder(context)
                .setTitle("Permission Required")
                .setMessage("Please allow the required permissions from the app settings to use this feature.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI opens this app's own details page in system settings.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
