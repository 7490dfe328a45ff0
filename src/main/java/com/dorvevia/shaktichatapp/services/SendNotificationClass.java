/*
 * Builds the unread-messages notification on a background thread from the local chat table. The
 * newest unread row supplies the sender, the text and the chat that a tap opens, and the row count
 * gives the title and badge number. The fixed NOTIFICATION_ID serves as both the notify id and the
 * PendingIntent request code, so each run replaces the previous notification and its tap target.
 */
package com.dorvevia.shaktichatapp.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.dorvevia.shaktichatapp.DataBase.DBHelper;
import com.dorvevia.shaktichatapp.DataBase.DBTableChats;
import com.dorvevia.shaktichatapp.FriendListActivity;
import com.dorvevia.shaktichatapp.R;

import java.util.ArrayList;

/**
 * One notification for the unread incoming messages. With updatenotification false it is posted
 * (and alerts); with true only a notification already showing is refreshed, silently. With
 * nothing unread it is cancelled either way. Tapping it opens FriendListActivity, whose
 * redirectActicity opens the chat of the newest unread message.
 */
public class SendNotificationClass extends AsyncTask<Void, Void, Void> {

    /**
     * One id for every post, update and cancel, so only a single notification of this kind is
     * shown at a time.
     */
    private static final int NOTIFICATION_ID = 7001;
    private static final String CHANNEL_ID = "chat_messages";

    /**
     * Public so a caller can set it before execute; the default false posts a new alerting
     * notification.
     */
    public boolean updatenotification = false;

    private final Context mContext;

    public SendNotificationClass(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        DBHelper db = new DBHelper(mContext);
        // Same rows as DBHelper.getUnreadCountAll, newest first.
        ArrayList<DBTableChats> unread = db.selectChats("SELECT * FROM chat WHERE status != 'S' AND direction='in' ORDER BY pk_chat_id DESC");
        if (unread.isEmpty()) {
            notificationManager.cancel(NOTIFICATION_ID);
            return null;
        }
        // A refresh must not bring back a notification the user already dismissed, so it returns
        // without posting.
        if (updatenotification && !isShowing(notificationManager)) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs on every post from
            // API 26 (O) on.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }

        DBTableChats newest = unread.get(0);
        boolean group = "G".equalsIgnoreCase(newest.delivery_type);
        String from = group ? newest.name + " @ " + newest.group_name : newest.name;
        // File messages ("F") show the file name instead of the message text.
        String text = "F".equalsIgnoreCase(newest.msg_type) ? "File: " + newest.file_name : newest.msg;

        // A group chat is opened by group id, as GroupListAdapter does; a person by sap_id.
        Bundle b = new Bundle();
        b.putString("ntype", "chat");
        b.putString("action_type", "chat");
        b.putString("chat_user_id", group ? newest.group_id : newest.msg_from);
        b.putString("chat_user_xmpp", group ? "" : newest.xmpp_user);
        b.putString("chat_user_name", group ? newest.group_name : newest.name);
        b.putString("group_id", group ? newest.group_id : "0");
        b.putString("delivery_type", group ? "G" : "I");

        // FriendListActivity reads "data" in onCreate only, so CLEAR_TOP recreates a running one.
        Intent intent = new Intent(mContext, FriendListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", b);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a tap opens the chat of the newest message.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23 (M), hence the version check.
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, intent, piFlags);

        // Example: three unread rows give the title "3 new messages" and the text "name: text" of
        // the newest; one row gives the sender as title and the text alone.
        String title = unread.size() == 1 ? from : unread.size() + " new messages";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(title)
                .setContentText(unread.size() == 1 ? text : from + ": " + text)
                .setNumber(unread.size())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(updatenotification);
        if (!updatenotification) {
            // Only a fresh post plays the default sound; setOnlyAlertOnce keeps a refresh silent.
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        return null;
    }

    private boolean isShowing(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // getActiveNotifications needs API 23, so on older versions a notification is assumed
            // to be showing and a refresh posts anyway.
            return true;
        }
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            if (sbn.getId() == NOTIFICATION_ID) {
                return true;
            }
        }
        return false;
    }
}
