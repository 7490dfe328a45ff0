package com.dorvevia.shaktichatapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;

/**
 * While it runs, a SyncManager pass every SYNC_INTERVAL ms: unsent messages go up, new messages
 * come down and pending attachments are uploaded. The loop starts in onCreate, so repeated
 * startService calls do not start a second one.
 */
public class SyncService extends Service {

    private static final long SYNC_INTERVAL = 5 * 1000;

    private Handler handler;
    private SyncManager syncManager;

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncManager.syncMultiMessage();
            syncManager.getServerMessages();
            syncManager.uploadFiles();
            handler.postDelayed(this, SYNC_INTERVAL);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        syncManager = new SyncManager(this);
        handler = new Handler(Looper.getMainLooper());
        handler.post(syncRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(syncRunnable);
        super.onDestroy();
    }
}
