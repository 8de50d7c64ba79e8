/*
 * Runs HTTP downloads as an IntentService, with cancels handled apart from the queue.
 * onStartCommand runs on the main thread: it records each request in queued, or handles a cancel
 * by dropping the queued entry or disconnecting the running connection. onHandleIntent runs
 * requests one at a time on the worker thread. It claims a request by removing it from queued,
 * calls download, and then sends the final broadcast. The two threads share queued, cancelled,
 * runningUri and connection.
 */
package com.ixnovia.hiebmotiva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of its request. A failed or
 * cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_FROM_URI = "com.ixnovia.hiebmotiva.extra.FROM_URI";
    private static final String ACTION_CANCEL = "com.ixnovia.hiebmotiva.FileDownloader.action.CANCEL";
    /**
     * A PROGRESS broadcast goes out once at least this many bytes have been written since the last
     * one. With full 16384-byte reads, that is every fourth read.
     */
    private static final long PROGRESS_STEP_BYTES = 65536;

    /**
     * Requests waiting their turn, by URI; a cancelled one is dropped from here and skipped.
     */
    private final Map<String, Intent> queued = new ConcurrentHashMap<String, Intent>();
    /**
     * URIs whose cancel has been seen; onHandleIntent removes each one, so a later request for the
     * same URI runs normally.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Both are written on the worker thread and read in onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread, so it stops a queued or running download at
     * once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without FROM_URI is still passed to super below; onHandleIntent then ignores
        // it.
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Removing the entry claims it: ConcurrentHashMap.remove lets only one of this
                // cancel and onHandleIntent get the intent.
                Intent queuedRequest = queued.remove(fromUri);
                if (queuedRequest != null) {
                    // Marked so that onHandleIntent, finding the entry gone, returns quietly and
                    // clears the mark.
                    cancelled.add(fromUri);
                    broadcast(queuedRequest, "CANCELLED");
                } else if (fromUri.equals(runningUri)) {
                    cancelled.add(fromUri);
                    HttpURLConnection running = connection;
                    if (running != null) {
                        // Disconnecting breaks a blocked connect or read with an IOException,
                        // which download reports as a cancel because the URI is now in cancelled.
                        running.disconnect();
                    }
                }
            } else {
                // A repeat request for a URI still waiting keeps one entry, so only the first of
                // its intents to be handled downloads; the other finds the entry gone and returns.
                queued.put(fromUri, intent);
            }
        }
        // super queues every intent, cancels included, for onHandleIntent, which is why that
        // method skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null) {
            return;
        }
        // Set before claiming the entry, so at no moment is the request in neither queued nor
        // runningUri where a cancel would miss it.
        runningUri = fromUri;
        if (queued.remove(fromUri) == null) {
            // Cancelled while queued: CANCELLED has gone out already
            cancelled.remove(fromUri);
            runningUri = null;
            return;
        }
        // The request must carry TO_PATH; the file is made here so that both the failure and the
        // cancel paths can delete it.
        File file = new File(intent.getStringExtra("com.ixnovia.hiebmotiva.extra.TO_PATH"));
        String error;
        try {
            error = download(intent, fromUri, file);
        } catch (IOException e) {
            // An IOException that is not due to a cancel becomes the error text, for example a
            // timeout's message.
            error = getString(R.string.error_download_failed, e.toString());
        } finally {
            // Cleared on every path, so a cancel arriving from now on finds nothing running and is
            // ignored.
            runningUri = null;
            connection = null;
        }
        // Cancel is checked before error, so a cancelled download reports CANCELLED even if it
        // also failed; removing the URI consumes the mark.
        if (cancelled.remove(fromUri)) {
            file.delete();
            broadcast(intent, "CANCELLED");
        } else if (error != null) {
            file.delete();
            // A new intent is built because broadcast copies only extras, and the message has to
            // travel alongside the request's own.
            Intent errorIntent = new Intent();
            errorIntent.putExtras(intent);
            errorIntent.putExtra("com.ixnovia.hiebmotiva.extra.ERROR_MESSAGE", error);
            broadcast(errorIntent, "ERROR");
        } else {
            broadcast(intent, "DOWNLOADED");
        }
    }

    /**
     * Returns null when the file was written or the download cancelled, else what went wrong.
     */
    private String download(Intent request, String fromUri, File file) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
        // Published before any network wait, so a cancel can disconnect during connect and
        // response too.
        connection = http;
        try {
            String accept = request.getStringExtra("com.ixnovia.hiebmotiva.extra.ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            // getResponseCode sends the request; any code but 200 is an error, for example a 404
            // gives the text HTTP 404.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return getString(R.string.error_download_failed, "HTTP " + http.getResponseCode());
            }
            String contentType = http.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra("com.ixnovia.hiebmotiva.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                for (String mimeType : refused) {
                    // Refused types are matched as prefixes of the lowercased header, so they must
                    // be lowercase; a prefix "text/" refuses "text/html; charset=utf-8".
                    if (contentType.toLowerCase(Locale.US).startsWith(mimeType)) {
                        return getString(R.string.error_download_failed, contentType);
                    }
                }
            }
            // -1 when the server sends no length, and passed on that way as TOTAL_BYTES.
            long totalBytes = http.getContentLength();
            // DOWNLOADING goes out only after the response passed the code and type checks.
            broadcast(request, "DOWNLOADING");
            // The mkdirs result is not checked; if the folder is still missing, FileOutputStream
            // throws an IOException.
            file.getParentFile().mkdirs();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                // The read comes before the cancel check, so the buffer read when a cancel lands
                // is dropped; the partial file is then deleted by onHandleIntent.
                while ((count = in.read(buffer)) != -1 && !cancelled.contains(fromUri)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Bytes left over below the step at the end produce no final PROGRESS;
                    // DOWNLOADED follows instead.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
                        reportedBytes = progressBytes;
                        Intent progress = new Intent();
                        progress.putExtras(request);
                        progress.putExtra("com.ixnovia.hiebmotiva.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.ixnovia.hiebmotiva.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress, "PROGRESS");
                    }
                }
            }
            return null;
        } catch (IOException e) {
            // After a cancel, the IOException comes from the disconnect, so it counts as a cancel
            // and not as an error.
            if (cancelled.contains(fromUri)) {
                return null;
            }
            throw e;
        } finally {
            // Runs on every path, including the early error returns before any body is read.
            http.disconnect();
        }
    }

    private void broadcast(Intent request, String event) {
        // The action is the fixed prefix plus the event, for example the prefix plus DOWNLOADED;
        // the broadcast stays inside the app and carries all the request's extras.
        Intent intent = new Intent("com.ixnovia.hiebmotiva.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
