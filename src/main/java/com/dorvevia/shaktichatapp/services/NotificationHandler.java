/*
 * Starts notification work in the background and reports whether this app's task is in front.
 * sendNotification and updateNotification differ only in the updatenotification flag set on a new
 * SendNotificationClass before execute; isInFront compares the package of the most recent running
 * task's top activity with this app's package.
 */
package com.dorvevia.shaktichatapp.services;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class NotificationHandler {
    Context mContext;

    public NotificationHandler(Context applicationContext) {
        this.mContext = applicationContext;
    }

    public void sendNotification() {
        SendNotificationClass sn = new SendNotificationClass(mContext);
        // The flag is set before execute, so the background work reads the intended mode.
        sn.updatenotification = false;
        sn.execute();
    }

    public void updateNotification() {
        SendNotificationClass sn = new SendNotificationClass(mContext);
        sn.updatenotification = true;
        sn.execute();
    }

    public boolean isInFront() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first entry, the most recent task, is compared below.
        List<ActivityManager.RunningTaskInfo> services = am.getRunningTasks(Integer.MAX_VALUE);
        boolean isActivityFound = false;

        // With no task left (the app swiped away while its services run) it is in the background.
        if (!services.isEmpty() && services.get(0).topActivity.getPackageName().toString()
                .equalsIgnoreCase(mContext.getPackageName().toString())) {
            isActivityFound = true;
        }

        Log.i("Current Activity", mContext.getPackageName().toString());


        if (isActivityFound) {
            Log.i("App Status", "Foreground");
            return true;
        } else {
            Log.i("App Status", "Background");
            return false;
        }
    }
}
