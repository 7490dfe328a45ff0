// Small stand-in replacement for the ThinDownloadManager library (not served by Maven Central),
// written from the app's calls. Only the members the app uses.
package com.thin.downloadmanager;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** One file to fetch: where from, where to, with which headers, and whom to tell. */
public class DownloadRequest {

    /** Failure codes other than HTTP statuses, passed to onDownloadFailed. */
    public static final int ERROR_NETWORK = 1001;
    public static final int ERROR_FILE = 1002;
    public static final int ERROR_TOO_MANY_REDIRECTS = 1003;

    /** Queue order when more downloads are waiting than there are workers. */
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    final Uri uri;
    final Map<String, String> headers = new LinkedHashMap<>();
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    Uri destination;
    Priority priority = Priority.NORMAL;
    DownloadStatusListenerV1 listener;
    int id;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** The file to write; a plain path parsed as a Uri or a file:// Uri. */
    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 listener) {
        this.listener = listener;
        return this;
    }
}
