/*
 * Collects form fields and files through chained setters, then sends them as one streamed POST on
 * a background thread. upload() wraps send() in the retry loop. send() measures the whole body
 * before opening the connection, so it can declare an exact fixed length. Progress percentages,
 * the response and the last IOException go out as local broadcasts. The same points update a
 * notification whose builder is created by the progress call upload() makes before any attempt,
 * and is reused by the final one.
 */
package com.dorvevia.shaktichatapp.uploadservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A multipart/form-data POST of parameters and files. startUpload() sends it on its own thread,
 * retrying up to maxRetries times on an IOException, and reports progress, completion (any HTTP
 * response) or error as local broadcasts keyed by the upload id; see
 * UploadServiceBroadcastReceiver. With a notification config, the upload also shows a
 * notification.
 */
public class MultipartUploadRequest {
    private static final String TAG = "MultipartUploadRequest";
    private static final String CHANNEL_ID = "uploads";
    /**
     * Multipart bodies use CRLF line endings throughout.
     */
    private static final String NEW_LINE = "\r\n";

    /**
     * The action and extras below are package-private and read by UploadServiceBroadcastReceiver,
     * where a missing status reads as 0 and matches no case.
     */
    static final String BROADCAST_ACTION = "com.dorvevia.shaktichatapp.uploadservice.STATUS";
    static final String EXTRA_UPLOAD_ID = "id";
    static final String EXTRA_STATUS = "status";
    static final String EXTRA_PROGRESS = "progress";
    static final String EXTRA_RESPONSE_CODE = "responseCode";
    static final String EXTRA_RESPONSE_BODY = "responseBody";
    static final String EXTRA_ERROR = "error";
    static final int STATUS_IN_PROGRESS = 1;
    static final int STATUS_COMPLETED = 2;
    static final int STATUS_ERROR = 3;

    private final Context context;
    private final String uploadId;
    private final URL url;
    /**
     * Insertion order is the order of the parts in the body; adding a name again replaces its
     * value in place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();
    /** Each entry is {parameter name, file path}. */
    private final List<String[]> files = new ArrayList<>();
    private UploadNotificationConfig notificationConfig;
    private String userAgent;
    /**
     * Counts retries after the first attempt: 0 means a single send, 2 means up to three.
     */
    private int maxRetries = 0;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notification;

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) throws MalformedURLException {
        // The request outlives the caller on its own thread, so it keeps the application context.
        this.context = context.getApplicationContext();
        this.uploadId = uploadId;
        this.url = new URL(serverUrl);
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        // Existence is checked only here; the size is read later, in send().
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path);
        }
        files.add(new String[]{parameterName, path});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        this.notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setCustomUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * Each call starts another thread and another full upload.
     */
    public void startUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        }, TAG + "-" + uploadId).start();
    }

    private void upload() {
        showProgressNotification(0);
        // Example with maxRetries 2: attempts 0, 1 and 2 each call send(), and after the third
        // IOException attempt equals 2, so the error is broadcast. Only IOException is caught and
        // retried here.
        for (int attempt = 0; ; attempt++) {
            try {
                send();
                return;
            } catch (IOException e) {
                Log.e(TAG, "Upload " + uploadId + " attempt " + (attempt + 1) + " failed", e);
                if (attempt >= maxRetries) {
                    showFinalNotification(false);
                    Intent intent = statusIntent(STATUS_ERROR);
                    intent.putExtra(EXTRA_ERROR, e);
                    broadcast(intent);
                    return;
                }
                try {
                    // One second between attempts. An interrupt ends only the pause: the flag is
                    // restored and the next attempt still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** One attempt: writes the body, then broadcasts the server's response code and body. */
    private void send() throws IOException {
        // Each attempt builds a new boundary from the clock.
        String boundary = "-------UploadService" + System.currentTimeMillis();
        byte[] boundaryLine = ("--" + boundary + NEW_LINE).getBytes(StandardCharsets.UTF_8);
        byte[] closing = ("--" + boundary + "--" + NEW_LINE).getBytes(StandardCharsets.UTF_8);
        byte[] newLine = NEW_LINE.getBytes(StandardCharsets.UTF_8);

        // Parameter parts are buffered first so their exact byte count joins the total.
        ByteArrayOutputStream paramBytes = new ByteArrayOutputStream();
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            paramBytes.write(boundaryLine);
            paramBytes.write(("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + NEW_LINE + NEW_LINE
                    + param.getValue() + NEW_LINE).getBytes(StandardCharsets.UTF_8));
        }
        List<byte[]> fileHeaders = new ArrayList<>();
        // total must equal every byte written below. Example: no parameters, one 1,000-byte file
        // with a 150-byte header and a 40-byte closing line give 150 + 1000 + 2 + 40 = 1192.
        long total = paramBytes.size() + closing.length;
        for (String[] file : files) {
            File f = new File(file[1]);
            // Guessed from the file name's extension; an unknown one falls back to
            // application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(f.getName());
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            byte[] header = ("--" + boundary + NEW_LINE
                    + "Content-Disposition: form-data; name=\"" + file[0] + "\"; filename=\"" + f.getName() + "\"" + NEW_LINE
                    + "Content-Type: " + contentType + NEW_LINE + NEW_LINE).getBytes(StandardCharsets.UTF_8);
            fileHeaders.add(header);
            // f.length() is read now and the file is streamed later; if its size changes in
            // between, the bytes sent no longer match the declared length.
            total += header.length + f.length() + newLine.length;
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // The body is streamed without being buffered, so the declared length has to be exact.
            connection.setFixedLengthStreamingMode(total);

            long sent = 0;
            int lastPercent = 0;
            OutputStream out = connection.getOutputStream();
            paramBytes.writeTo(out);
            sent += paramBytes.size();
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.size(); i++) {
                out.write(fileHeaders.get(i));
                sent += fileHeaders.get(i).length;
                InputStream in = new FileInputStream(files.get(i)[1]);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        sent += read;
                        // Integer percent of the total, reported only when it changes. Continuing
                        // the example, after the header and the whole file sent is 1150, and 1150
                        // * 100 / 1192 = 96. Progress is computed only while file bytes are read,
                        // so the trailing line breaks and closing keep it below 100, an empty file
                        // reports nothing, and an initial 0 is never broadcast.
                        int percent = (int) (sent * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            showProgressNotification(percent);
                            Intent intent = statusIntent(STATUS_IN_PROGRESS);
                            intent.putExtra(EXTRA_PROGRESS, percent);
                            broadcast(intent);
                        }
                    }
                } finally {
                    in.close();
                }
                // Ends the file part before the next boundary or the closing line.
                out.write(newLine);
            }
            out.write(closing);
            out.close();

            int responseCode = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for codes of 400 and up, so the error
            // stream is read there; it can be null, leaving the body empty.
            InputStream responseStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (responseStream != null) {
                int read;
                while ((read = responseStream.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                responseStream.close();
            }

            // Any HTTP response, a 500 included, counts as completed, so receivers must check the
            // code.
            showFinalNotification(true);
            Intent intent = statusIntent(STATUS_COMPLETED);
            intent.putExtra(EXTRA_RESPONSE_CODE, responseCode);
            intent.putExtra(EXTRA_RESPONSE_BODY, new String(body.toByteArray(), StandardCharsets.UTF_8));
            broadcast(intent);
        } finally {
            // Runs after success and after an IOException alike, before upload() retries.
            connection.disconnect();
        }
    }

    private Intent statusIntent(int status) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_STATUS, status);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Equal upload ids share one notification, and so do different ids whose hashes collide.
     */
    private int notificationId() {
        return uploadId.hashCode();
    }

    private void showProgressNotification(int percent) {
        if (notificationConfig == null) {
            return;
        }
        if (notification == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from Android O; creating an existing channel again
            // leaves it unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        "Uploads", NotificationManager.IMPORTANCE_LOW));
            }
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(notificationConfig.icon)
                    .setContentTitle(notificationConfig.title)
                    .setContentText(notificationConfig.inProgress)
                    .setOngoing(true);
            if (notificationConfig.clickIntent != null) {
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // FLAG_IMMUTABLE is only available from M, hence the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                // The notification id as request code keeps separate PendingIntents for different
                // uploads that use the same click intent.
                notification.setContentIntent(PendingIntent.getActivity(context, notificationId(),
                        notificationConfig.clickIntent, flags));
            }
        }
        // A maximum of 100 matches the percent scale computed in send().
        notification.setProgress(100, percent, false);
        notificationManager.notify(notificationId(), notification.build());
    }

    /**
     * Relies on notification and notificationManager being set by the showProgressNotification(0)
     * call that upload() makes first.
     */
    private void showFinalNotification(boolean completed) {
        if (notificationConfig == null) {
            return;
        }
        // A successful upload with autoClearOnSuccess only removes the notification; the message
        // and sound below are skipped.
        if (completed && notificationConfig.autoClearOnSuccess) {
            notificationManager.cancel(notificationId());
            return;
        }
        // A zero maximum removes the progress bar, and ending ongoing lets the user dismiss it.
        notification.setContentText(completed ? notificationConfig.completed : notificationConfig.error)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(notificationConfig.clearOnAction);
        if (notificationConfig.ringToneEnabled) {
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        notificationManager.notify(notificationId(), notification.build());
    }
}
