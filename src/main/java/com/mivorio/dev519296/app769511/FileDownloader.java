/*
 * Handles each request on the worker thread. A cancelled uri is answered at once; otherwise the
 * connection is opened, status and media type are checked, and the body is copied with throttled
 * PROGRESS broadcasts. The cancelled set is shared: the main thread adds uris as CANCEL intents
 * arrive, and the worker polls it per buffer and removes the uri when that CANCEL intent is
 * handled. Non-2xx codes, a listed content type, exceptions and a failed rename each end as ERROR
 * with a message.
 */
package com.mivorio.dev519296.app769511;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread. The body is
 * written to TO_PATH + ".part" and renamed when complete, so a cancelled or failed download leaves
 * no partial file and does not touch an older copy. Replies DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR by local broadcast, carrying the request's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * Handled twice: onStartCommand records the uri at once, and onHandleIntent clears it when the
     * intent's turn comes.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev519296.app769511.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev519296.app769511.extra.FROM_URI";

    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download does not flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private LocalBroadcastManager broadcastManager;

    /**
     * Uris cancelled by CANCEL requests. An entry lasts until the CANCEL request itself reaches the
     * worker queue, so downloads of that uri queued before it are cancelled and later ones are not.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, also while onHandleIntent is copying on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The uri is added here because the worker is busy with the current download and would
            // see the cancel only after it.
            this.cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The CANCEL intent is still queued, so its later handling removes the entry.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled.remove(fromUri);
            return;
        }
        // A download queued before a CANCEL of its uri replies CANCELLED without connecting.
        if (this.cancelled.contains(fromUri)) {
            reply(intent, "com.mivorio.dev519296.app769511.FileDownloader.broadcast.CANCELLED");
            return;
        }
        reply(intent, "com.mivorio.dev519296.app769511.FileDownloader.broadcast.DOWNLOADING");

        File file = new File(intent.getStringExtra("com.mivorio.dev519296.app769511.extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        String error = null;
        boolean wasCancelled = false;
        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException and a non-HTTP one throws
            // ClassCastException; both end as ERROR below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev519296.app769511.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type counts, e.g. "text/html" of "text/html; charset=utf-8".
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev519296.app769511.extra.UNACCEPTABLE_MIME_TYPES");

            // A 2xx code is required; for example, a 404 gives "HTTP 404 Not Found" when the
            // server sends that message.
            if ((code < 200) || (code > 299)) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if ((unacceptable != null) && unacceptable.contains(type)) {
                error = "Unacceptable content type: " + type;
            } else {
                long total = Math.max(connection.getContentLengthLong(), 0);//0 when unknown
                long done = 0;
                long lastProgressTime = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        // Checked after each read, so a cancel stops within one buffer of at most
                        // 16384 bytes, and that buffer is not written.
                        if (this.cancelled.contains(fromUri)) {
                            wasCancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always reports. After
                        // that there is at most one PROGRESS per 500 ms: chunks at 0, 200 and 600
                        // ms report at 0 and 600.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                            lastProgressTime = now;
                            Intent progress = replyIntent(intent, "com.mivorio.dev519296.app769511.FileDownloader.broadcast.PROGRESS");
                            progress.putExtra("com.mivorio.dev519296.app769511.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.mivorio.dev519296.app769511.extra.TOTAL_BYTES", total);
                            this.broadcastManager.sendBroadcast(progress);
                        }
                    }
                }
                // The rename runs after try-with-resources has closed the part file, so the
                // renamed file is complete.
                if ((! wasCancelled) && (! part.renameTo(file))) {
                    error = "Unable to write " + file.getPath();
                }
            }
        } catch (IOException | RuntimeException e) {
            // toString keeps the exception class name ahead of its message.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (wasCancelled || (error != null)) {
            // After success the part file has been renamed away, so only failures and cancels need
            // this cleanup; a missing part file just makes delete return false.
            part.delete();
        }
        if (wasCancelled) {
            reply(intent, "com.mivorio.dev519296.app769511.FileDownloader.broadcast.CANCELLED");
        } else if (error != null) {
            Intent errorIntent = replyIntent(intent, "com.mivorio.dev519296.app769511.FileDownloader.broadcast.ERROR");
            errorIntent.putExtra("com.mivorio.dev519296.app769511.extra.ERROR_MESSAGE", error);
            this.broadcastManager.sendBroadcast(errorIntent);
        } else {
            reply(intent, "com.mivorio.dev519296.app769511.FileDownloader.broadcast.DOWNLOADED");
        }
    }

    private Intent replyIntent(Intent request, String action)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied into every reply so receivers can tell which download it
        // concerns.
        broadcastIntent.putExtras(request.getExtras());
        return broadcastIntent;
    }

    private void reply(Intent request, String action)
    {
        this.broadcastManager.sendBroadcast(replyIntent(request, action));
    }
}
