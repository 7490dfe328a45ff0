package com.dorvevia.shaktichatapp.uploadservice;

import android.content.Intent;

/**
 * What the notification of an upload shows. The fields are read by MultipartUploadRequest.
 */
public class UploadNotificationConfig {

    int icon = android.R.drawable.ic_menu_upload;
    String title = "File Upload";
    String inProgress = "Uploading...";
    String completed = "Upload completed";
    String error = "Upload error";
    boolean autoClearOnSuccess = false;
    Intent clickIntent;
    boolean clearOnAction = false;
    boolean ringToneEnabled = false;

    public UploadNotificationConfig setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public UploadNotificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public UploadNotificationConfig setInProgressMessage(String message) {
        this.inProgress = message;
        return this;
    }

    public UploadNotificationConfig setCompletedMessage(String message) {
        this.completed = message;
        return this;
    }

    public UploadNotificationConfig setErrorMessage(String message) {
        this.error = message;
        return this;
    }

    /** Removes the notification once the upload completes. */
    public UploadNotificationConfig setAutoClearOnSuccess(boolean autoClearOnSuccess) {
        this.autoClearOnSuccess = autoClearOnSuccess;
        return this;
    }

    /** Activity opened when the notification is tapped. */
    public UploadNotificationConfig setClickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
        return this;
    }

    /** Removes the finished notification when it is tapped. */
    public UploadNotificationConfig setClearOnAction(boolean clearOnAction) {
        this.clearOnAction = clearOnAction;
        return this;
    }

    /** Plays the default notification sound when the upload ends. */
    public UploadNotificationConfig setRingToneEnabled(boolean ringToneEnabled) {
        this.ringToneEnabled = ringToneEnabled;
        return this;
    }
}
