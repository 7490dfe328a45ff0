/*
 * An IntentService that downloads one file per "start" intent to a given destination while holding
 * a partial wake lock. start builds the intent with FILE_ID, DESTINATION and URL. onHandleIntent
 * copies them into fields, acquires the wake lock, prepares a tap intent that opens
 * FriendListActivity for the file and queues the request on the download manager. The request's
 * listener releases the wake lock when the download completes or fails, which may come after
 * onHandleIntent has returned. The notification helpers share one builder and post under FILE_ID,
 * so each post replaces the previous notification for that file.
 */
package com.dorvevia.shaktichatapp.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorvevia.shaktichatapp.FriendListActivity;
import com.dorvevia.shaktichatapp.R;
import com.dorvevia.shaktichatapp.uploadservice.UploadNotificationConfig;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;

public class DownloadService extends IntentService {
    private static final String TAG             = "DownloadService";
    /**
     * Worker thread name for the no-argument constructor, which the system uses when it creates
     * the service from its manifest entry.
     */
    private static final String SERVICE_NAME    = DownloadService.class.getName();

    /**
     * These fields hold the values of the latest start intent; IntentService handles intents one
     * at a time, and each new one overwrites them.
     */
    private int FILE_ID;
    private String DESTINATION;
    private String URL;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notification;
    private UploadNotificationConfig notificationConfig;

    /**
     * Reference-counted by default, so each acquire in onHandleIntent needs exactly one release
     * from the download listener.
     */
    private PowerManager.WakeLock wakeLock;
    private ThinDownloadManager downloadManager;
    private Intent clickIntent;
    private String FILE_NAME;

    public DownloadService(String name) {
        super(name);
    }

    public DownloadService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("Upload Service", "Create");
        // Two builders: notification feeds the progress and completion helpers, while mBuilder is
        // used only by test.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(this);
        mBuilder = new NotificationCompat.Builder(this);


        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        downloadManager = new ThinDownloadManager();
    }
    NotificationCompat.Builder mBuilder;
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Only action "start", compared case-insensitively, is handled; intents are expected to
        // come from start, which always sets that action.
        if (intent != null && intent.getAction().equalsIgnoreCase("start")) {
            // FILE_ID falls back to 0 when the extra is missing.
            FILE_ID = intent.getIntExtra("FILE_ID", 0);
            DESTINATION = intent.getStringExtra("DESTINATION");
            URL = intent.getStringExtra("URL");
            wakeLock.acquire();

            File f = new File(DESTINATION);

            // Tap target for the finished notification: FriendListActivity gets a "data" bundle
            // with ntype openfile, the bare file name and action_type home.
            clickIntent = new Intent(this, FriendListActivity.class);
            Bundle b = new Bundle();

            b.putString("ntype", "openfile");
            b.putString("filename",f.getName());
            b.putString("action_type", "home");
            clickIntent.putExtra("data", b);
            downloadFile(DESTINATION, URL);

            // Text after the last separator, e.g. "dir/a.pdf" gives "a.pdf"; the notification
            // helpers show it as the content text.
            FILE_NAME = DESTINATION.substring(DESTINATION.lastIndexOf(File.separator) + 1);
        }
    }



    /**
     * Both strings are parsed as URIs and handed to the download manager with the default retry
     * policy and high priority. Progress events are ignored; completion and failure only release
     * the wake lock.
     */
    public void downloadFile(String detination, String url){
        Log.i("DOWNLOAD", "FILE");
        Uri downloadUri = Uri.parse(url);
        Uri destinationUri = Uri.parse(detination);
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .addCustomHeader("Auth-Token", "YourTokenApiKey")
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.HIGH)
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        // This release balances the acquire in onHandleIntent; without it the
                        // device would keep the CPU awake.
                        wakeLock.release();
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                        wakeLock.release();
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                    }
                });
        downloadManager.add(downloadRequest);
    }

    /**
     * Entry point for callers: packs the arguments into a "start" intent whose extras
     * onHandleIntent reads back under the same keys.
     */
    public static void start(Context mContext, int file_id, String destination, String url) {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.setAction("start");
        intent.putExtra("FILE_ID", file_id);
        intent.putExtra("DESTINATION", destination);
        intent.putExtra("URL", url);

        Log.i("DOWNLAOD", "Start Request");
        mContext.startService(intent);
    }


    /**
     * With no clickIntent yet, an empty broadcast intent with request code 0 is used; otherwise
     * the activity intent with request code 1. FLAG_UPDATE_CURRENT replaces the extras of a
     * matching pending intent, so the latest file name is the one delivered.
     */
    final PendingIntent getPendingIntent(Context context) {
        if (clickIntent == null) {
            return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getActivity(context, 1, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Shows a determinate bar at 0 of 100, marked ongoing so it cannot be swiped away during the
     * download.
     */
    private void createNotification() {
        Log.i("DOWNLOAD", "createNotification");
        notification.setContentTitle("Downloading file")
                .setContentText(FILE_NAME)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setProgress(100, 0, false)
                .setOngoing(true);
        notificationManager.notify(FILE_ID, notification.build());
    }

    /**
     * Progress uses raw byte counts cast to int; e.g. 512 of 2048 bytes shows a bar one quarter
     * full.
     */
    private void updateNotificationProgress(long uploadedBytes, long totalBytes) {
        Log.i("DOWNLOAD", "Progress" + uploadedBytes);

        notification.setContentTitle("Downloading file")
                .setContentText(FILE_NAME)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setProgress((int) totalBytes, (int) uploadedBytes, false)
                .setOngoing(true);
        notificationManager.notify(FILE_ID, notification.build());
    }

    /**
     * Max 0 with a determinate flag removes the bar; auto-cancel dismisses the notification when
     * tapped, and the tap opens whatever getPendingIntent returns.
     */
    private void updateNotificationCompleted() {
        notification.setContentTitle("Download completed")
                .setContentText(FILE_NAME)
                .setContentIntent(getPendingIntent(this))
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setProgress(0, 0, false)
                .setOngoing(false);
        notificationManager.notify(FILE_ID, notification.build());

    }

    /**
     * Steps a bar from 0 to 100 in steps of 5 on a new thread: 21 updates, each followed by a
     * 5-second sleep, about 105 seconds in all. It posts under id FILE_ID+1, so it never replaces
     * the download notification.
     */
    private void test(){

        final int id = FILE_ID+1;

        mBuilder.setContentTitle("Picture Download")
                .setContentText("Download in progress")
                .setSmallIcon(R.mipmap.ic_launcher);
        // Simulated progress on a background thread
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        int incr;
                        for (incr = 0; incr <= 100; incr+=5) {
                            // Sets the progress indicator to a max value, the
                            // current completion percentage, and "determinate"
                            // state
                            mBuilder.setProgress(100, incr, false);
                            notificationManager.notify(id, mBuilder.build());
                            try {
                                // Sleep for 5 seconds
                                Thread.sleep(5*1000);
                            } catch (InterruptedException e) {
                                Log.d("DownloadService", "sleep failure");
                            }
                        }
                        // When the loop is finished, updates the notification
                        mBuilder.setContentText("Download complete")
                                // Removes the progress bar
                                .setProgress(0,0,false);
                        notificationManager.notify(id, mBuilder.build());
                    }
                }
        ).start();

    }
}
