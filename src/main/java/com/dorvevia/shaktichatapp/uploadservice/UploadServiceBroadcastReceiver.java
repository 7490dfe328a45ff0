package com.dorvevia.shaktichatapp.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the local broadcasts MultipartUploadRequest sends for every upload and hands them to
 * the three callbacks, on the main thread.
 */
public abstract class UploadServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Registers for the upload broadcasts. Calling it again does not register twice, so each
     * broadcast still reaches this receiver once.
     */
    public void register(Context context) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.unregisterReceiver(this);
        manager.registerReceiver(this, new IntentFilter(MultipartUploadRequest.BROADCAST_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String uploadId = intent.getStringExtra(MultipartUploadRequest.EXTRA_UPLOAD_ID);
        switch (intent.getIntExtra(MultipartUploadRequest.EXTRA_STATUS, 0)) {
            case MultipartUploadRequest.STATUS_IN_PROGRESS:
                onProgress(uploadId, intent.getIntExtra(MultipartUploadRequest.EXTRA_PROGRESS, 0));
                break;
            case MultipartUploadRequest.STATUS_COMPLETED:
                onCompleted(uploadId, intent.getIntExtra(MultipartUploadRequest.EXTRA_RESPONSE_CODE, 0),
                        intent.getStringExtra(MultipartUploadRequest.EXTRA_RESPONSE_BODY));
                break;
            case MultipartUploadRequest.STATUS_ERROR:
                onError(uploadId, (Exception) intent.getSerializableExtra(MultipartUploadRequest.EXTRA_ERROR));
                break;
        }
    }

    public abstract void onProgress(String uploadId, int progress);

    public abstract void onError(String uploadId, Exception exception);

    public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage);
}
