// Small stand-in replacement for the ThinDownloadManager library (not served by Maven Central),
// written from the app's calls. Only the members the app uses.
package com.thin.downloadmanager;

/**
 * How long one attempt may wait and how often a failed attempt is repeated: a 5 s connect/read
 * timeout, one retry, the timeout doubled for each retry.
 */
public class DefaultRetryPolicy {

    static final int TIMEOUT_MS = 5000;
    static final int MAX_RETRIES = 1;
    static final float BACKOFF_MULTIPLIER = 2f;

    private int currentTimeoutMs = TIMEOUT_MS;
    private int retriesDone;

    public DefaultRetryPolicy() {
    }

    int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /** Records a failed attempt; false when no retry is left. */
    boolean retry() {
        if (retriesDone >= MAX_RETRIES) {
            return false;
        }
        retriesDone++;
        currentTimeoutMs = (int) (currentTimeoutMs * BACKOFF_MULTIPLIER);
        return true;
    }
}
