// Small stand-in replacement for the ThinDownloadManager library (not served by Maven Central),
// written from the app's calls. Only the members the app uses.
package com.thin.downloadmanager;

/** Status callbacks of one download; all of them are called on the main thread. */
public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    /** errorCode is the HTTP status for an HTTP error, else one of DownloadRequest.ERROR_*. */
    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    /** totalBytes is -1 when the server sends no length; progress is 0..100. */
    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
