// Small stand-in replacement for the ThinDownloadManager library (not served by Maven Central),
// written from the app's calls. Downloads over HttpURLConnection on worker threads and reports
// to the request's listener on the main thread.
package com.thin.downloadmanager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each added request as a Job on a pool of three daemon threads, and jobs left waiting are
 * ordered HIGH priority first, then by the order they were added. A job opens the connection
 * itself and follows up to five redirects by hand. It then copies the body to the destination path
 * and deletes that file if the copy does not finish. Network errors, runtime errors and 5xx
 * statuses are retried as far as the request's DefaultRetryPolicy allows, using that policy's
 * growing timeout. File errors and any other status fail at once. Completion, failure and progress
 * (progress only when the whole percentage changes) reach the listener through a Handler on the
 * main looper, and ids come from a counter shared by all managers.
 */
public class ThinDownloadManager {

    private static final int WORKERS = 3;
    private static final int MAX_REDIRECTS = 5;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final AtomicInteger NEXT_SEQ = new AtomicInteger();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;

    public ThinDownloadManager() {
        executor = new ThreadPoolExecutor(WORKERS, WORKERS, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, "ThinDownloadManager");
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true); // idle managers hold no threads
    }

    /** Queues the request and returns its download id. */
    public int add(DownloadRequest request) {
        request.id = NEXT_ID.getAndIncrement();
        executor.execute(new Job(request));
        return request.id;
    }

    /** A queued download; higher priority first, then in order of adding. */
    private final class Job implements Runnable, Comparable<Job> {
        private final DownloadRequest request;
        private final int seq = NEXT_SEQ.getAndIncrement();
        private int lastProgress = -1;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public int compareTo(Job other) {
            int byPriority = other.request.priority.compareTo(request.priority);
            return byPriority != 0 ? byPriority : Integer.compare(seq, other.seq);
        }

        @Override
        public void run() {
            DefaultRetryPolicy policy = request.retryPolicy != null
                    ? request.retryPolicy : new DefaultRetryPolicy();
            while (true) {
                try {
                    attempt(policy.getCurrentTimeout());
                    post(l -> l.onDownloadComplete(request));
                    return;
                } catch (HttpError e) {
                    boolean retriable = e.code >= 500 && e.code < 600;
                    if (!retriable || !policy.retry()) {
                        fail(e.code, e.getMessage());
                        return;
                    }
                } catch (FileError e) {
                    fail(DownloadRequest.ERROR_FILE, e.getMessage());
                    return;
                } catch (IOException | RuntimeException e) {
                    if (!policy.retry()) {
                        fail(DownloadRequest.ERROR_NETWORK, String.valueOf(e));
                        return;
                    }
                }
            }
        }

        private void attempt(int timeoutMs) throws IOException {
            File dest = destinationFile();
            URL url = new URL(request.uri.toString());
            HttpURLConnection conn = null;
            try {
                for (int redirects = 0; ; redirects++) {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.setInstanceFollowRedirects(false);
                    for (Map.Entry<String, String> h : request.headers.entrySet()) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                    int code = conn.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String location = conn.getHeaderField("Location");
                        conn.disconnect();
                        if (location == null) {
                            throw new HttpError(code, "Redirect without Location");
                        }
                        if (redirects >= MAX_REDIRECTS) {
                            throw new HttpError(DownloadRequest.ERROR_TOO_MANY_REDIRECTS,
                                    "Too many redirects");
                        }
                        url = new URL(url, location);
                        continue;
                    }
                    if (code < 200 || code >= 300) {
                        throw new HttpError(code, "HTTP " + code + " " + conn.getResponseMessage());
                    }
                    break;
                }
                copy(conn, dest);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private void copy(HttpURLConnection conn, File dest) throws IOException {
            long total = conn.getContentLengthLong();
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new FileError("Cannot create folder " + parent);
            }
            OutputStream out;
            try {
                out = new FileOutputStream(dest);
            } catch (IOException e) {
                throw new FileError("Cannot write " + dest + ": " + e.getMessage());
            }
            boolean done = false;
            try (InputStream in = conn.getInputStream(); OutputStream o = out) {
                byte[] buf = new byte[8192];
                long downloaded = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    o.write(buf, 0, n);
                    downloaded += n;
                    progress(total, downloaded);
                }
                if (total >= 0 && downloaded < total) {
                    throw new IOException("Connection closed after " + downloaded + " of "
                            + total + " bytes");
                }
                progress(downloaded, downloaded);
                done = true;
            } finally {
                if (!done) {
                    dest.delete(); // no partial file is left behind
                }
            }
        }

        private File destinationFile() throws FileError {
            Uri d = request.destination;
            String path = d == null ? null : d.getPath();
            if (path == null || path.isEmpty()) {
                throw new FileError("No destination set");
            }
            return new File(path);
        }

        /** Reports progress when the whole percentage changes. */
        private void progress(long total, long downloaded) {
            int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
            if (percent != lastProgress) {
                lastProgress = percent;
                post(l -> l.onProgress(request, total, downloaded, percent));
            }
        }

        private void fail(int code, String message) {
            post(l -> l.onDownloadFailed(request, code, message));
        }

        private void post(Callback callback) {
            DownloadStatusListenerV1 listener = request.listener;
            if (listener != null) {
                mainHandler.post(() -> callback.call(listener));
            }
        }
    }

    private interface Callback {
        void call(DownloadStatusListenerV1 listener);
    }

    private static final class HttpError extends IOException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class FileError extends IOException {
        private static final long serialVersionUID = 1L;
        FileError(String message) {
            super(message);
        }
    }
}
