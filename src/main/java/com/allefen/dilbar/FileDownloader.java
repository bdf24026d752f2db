/*
 * Turns start intents into Request objects, queues them under a lock, and schedules one runNext
 * per queued request on a single-thread executor, so downloads run strictly one after another.
 * runNext marks a request as running and hands it to download, which uses connect to follow
 * redirects, streams the body into a ".part" file, renames it over the target and broadcasts the
 * outcome. Cancellation comes in on the main thread: it sets the request's volatile cancelled flag
 * and closes its open connection, and the worker checks the flag between steps. After each
 * request, the main thread checks whether the service can stop.
 */
package com.allefen.dilbar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP(S), one at a time on a worker thread, and reports through local
 * broadcasts. A request without an action downloads FROM_URI to TO_PATH through a temporary file
 * beside it; the action CANCEL ends queued and running requests for FROM_URI at once. Every
 * broadcast carries FROM_URI and the request's AUDIO_CACHE_FILENAME. The service stops itself when
 * idle.
 */
public class FileDownloader extends Service {

    /**
     * A start intent with this action cancels requests. A start intent with no action queues a
     * download, and any other action only triggers the idle check.
     */
    private static final String ACTION_CANCEL = "com.allefen.dilbar.FileDownloader.action.CANCEL";

    /**
     * These broadcast actions report the download's state: DOWNLOADING when it starts, PROGRESS
     * during the transfer, and one of DOWNLOADED, CANCELLED or ERROR at the end.
     */
    private static final String BROADCAST_DOWNLOADING = "com.allefen.dilbar.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.allefen.dilbar.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.allefen.dilbar.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.allefen.dilbar.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.allefen.dilbar.FileDownloader.broadcast.ERROR";

    /**
     * These keys are shared by the start intents and the reply broadcasts. FROM_URI and
     * AUDIO_CACHE_FILENAME identify the request in every reply.
     */
    private static final String EXTRA_FROM_URI = "com.allefen.dilbar.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.allefen.dilbar.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.allefen.dilbar.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.allefen.dilbar.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.allefen.dilbar.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.allefen.dilbar.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.allefen.dilbar.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.allefen.dilbar.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.allefen.dilbar.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.allefen.dilbar.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.allefen.dilbar.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.allefen.dilbar.extra.ERROR_MESSAGE";

    /**
     * Both timeouts make a stalled connection or read fail with an IOException, which is reported
     * as an error.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_REDIRECTS = 5;
    /**
     * This is the shortest gap between two PROGRESS broadcasts, so a fast transfer doesn't flood
     * receivers.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * One download. cancelled and connection are shared between the main thread, which cancels,
     * and the worker.
     */
    private static final class Request {
        String uri;
        String toPath;
        /**
         * The tag is not used here other than being echoed back in every broadcast.
         */
        String tag;
        String accept;
        /**
         * This is when the request was made; it defaults to the time the intent arrived. A CANCEL
         * with a timestamp ends only requests made at or before it.
         */
        long timestamp;
        boolean autoplay;
        PendingIntent autoplayIntent;
        boolean overwrite;
        List<String> unacceptableTypes;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
    }

    /** Thrown inside the worker when a request was cancelled. */
    private static final class CancelledException extends IOException {
    }

    /**
     * The lock guards queue and running, which are touched by both the main thread and the worker.
     */
    private final Object lock = new Object();
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    /**
     * This is the request the worker is handling, or null. It is set and cleared only by runNext.
     */
    private Request running;

    private ExecutorService worker;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(int) stops the service only if this is the newest start id, so a start that arrives
     * before the stop keeps the service alive.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        // A null intent or an unknown action queues nothing; it only checks whether the service
        // can stop.
        if (intent == null) {
            stopIfIdle();
        } else if (ACTION_CANCEL.equals(action)) {
            cancel(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            stopIfIdle();
        } else if (action == null) {
            Request request = toRequest(intent);
            // Missing extras have already been turned into "" by toRequest, so this check also
            // catches intents that lack them.
            if (request.uri.length() == 0 || request.toPath.length() == 0) {
                sendError(request, "Nothing to download");
                stopIfIdle();
            } else {
                synchronized (lock) {
                    queue.add(request);
                }
                // The request is queued before the runnable is submitted. A runnable whose request
                // was cancelled from the queue finds it empty and returns.
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        runNext();
                    }
                });
            }
        } else {
            stopIfIdle();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The running request is only flagged here; shutdownNow then interrupts the worker. Queued
        // requests are dropped without any broadcast.
        synchronized (lock) {
            queue.clear();
            if (running != null) {
                running.cancelled = true;
            }
        }
        if (worker != null) {
            worker.shutdownNow();
        }
        super.onDestroy();
    }

    private static Request toRequest(Intent intent) {
        Request request = new Request();
        request.uri = nonNull(intent.getStringExtra(EXTRA_FROM_URI));
        request.toPath = nonNull(intent.getStringExtra(EXTRA_TO_PATH));
        request.tag = nonNull(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        request.accept = nonNull(intent.getStringExtra(EXTRA_ACCEPT_HEADER));
        // A missing timestamp becomes the time of receipt, so a later CANCEL with a timestamp
        // still matches this request.
        request.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        request.autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        request.autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        request.overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> types = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // The unacceptable types default to an empty list, so download can loop over them without
        // checking for null.
        request.unacceptableTypes = types != null ? types : new ArrayList<String>();
        return request;
    }

    /**
     * Ends the requests for uri made at or before timestamp (0: all). Queued ones are answered at
     * once; the running one is stopped and answered by the worker.
     */
    private void cancel(String uri, long timestamp) {
        // An empty or missing uri cancels nothing.
        if (uri == null || uri.length() == 0) {
            return;
        }
        List<Request> removed = new ArrayList<>();
        HttpURLConnection connection = null;
        synchronized (lock) {
            // Queued matches are removed while holding the lock, but they are answered after it is
            // released, so no broadcast is sent while the lock is held.
            for (Iterator<Request> it = queue.iterator(); it.hasNext(); ) {
                Request request = it.next();
                if (matches(request, uri, timestamp)) {
                    it.remove();
                    removed.add(request);
                }
            }
            // The !cancelled test keeps a repeated CANCEL from closing the connection a second
            // time.
            if (running != null && !running.cancelled && matches(running, uri, timestamp)) {
                running.cancelled = true;
                // The connection is read under the lock. It can be null during the gap before
                // connect stores it; in that case only the flag stops the worker, at its next
                // checkCancelled.
                connection = running.connection;
            }
        }
        for (Request request : removed) {
            request.cancelled = true;
            broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
        }
        if (connection != null) {
            // Closing the connection unblocks a read that waits for the server. It may touch the
            // network, so it runs off the main thread.
            final HttpURLConnection toClose = connection;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    toClose.disconnect();
                }
            }, "FileDownloader-cancel").start();
        }
    }

    private static boolean matches(Request request, String uri, long timestamp) {
        // For example, a request made at 1000 matches a cancel at 1500 or at 0, but not one at
        // 900.
        return uri.equals(request.uri) && (timestamp <= 0 || request.timestamp <= timestamp);
    }

    private void stopIfIdle() {
        synchronized (lock) {
            if (!queue.isEmpty() || running != null) {
                return;
            }
        }
        // lastStartId is written and read only on the main thread; runNext posts this check there.
        stopSelf(lastStartId);
    }

    private void runNext() {
        Request request;
        synchronized (lock) {
            // Each call takes exactly one request, which keeps the number of runnables equal to
            // the number of requests queued.
            request = queue.poll();
            if (request == null) {
                return;
            }
            running = request;
        }
        try {
            download(request);
        } finally {
            synchronized (lock) {
                running = null;
            }
            // The idle check is posted even when download threw, so the service can still stop
            // afterwards.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopIfIdle();
                }
            });
        }
    }

    private void download(Request request) {
        Intent downloading = reply(BROADCAST_DOWNLOADING, request);
        downloading.putExtra(EXTRA_TO_PATH, request.toPath);
        broadcastManager.sendBroadcast(downloading);

        File target = new File(request.toPath);
        // A non-empty file already at the target counts as downloaded without any network access,
        // unless overwrite is set.
        if (!request.overwrite && target.isFile() && target.length() > 0) {
            sendDownloaded(request);
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Bytes go to the ".part" file first, so the target never holds a half-written file; any
        // failure deletes the temp file.
        File temp = new File(request.toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = connect(request);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                String message = connection.getResponseMessage();
                throw new DownloadException("Server replied " + code
                        + (message != null && message.length() > 0 ? " " + message : ""));
            }
            String type = connection.getContentType();
            if (type != null) {
                int semicolon = type.indexOf(';');
                // Parameters and case are stripped before comparing: "Text/HTML; charset=utf-8"
                // becomes "text/html".
                String mime = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.ROOT);
                for (String unacceptable : request.unacceptableTypes) {
                    if (unacceptable != null && mime.equals(unacceptable.trim().toLowerCase(Locale.ROOT))) {
                        throw new DownloadException("The server sent " + mime + " instead of a file");
                    }
                }
            }
            // A missing or unparsable length becomes -1, which turns off the short-download check
            // and is sent as 0 in progress broadcasts.
            long total = parseLength(connection.getHeaderField("Content-Length"));
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            long lastProgress = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The flag is checked after each read, so a cancel takes effect within one buffer
                // or read timeout, or sooner once disconnect makes the read throw.
                checkCancelled(request);
                out.write(buffer, 0, read);
                done += read;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always reports. After that, reports
                // come at least 500 ms apart.
                if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    sendProgress(request, done, total);
                }
            }
            checkCancelled(request);
            out.close();
            out = null;
            // With a 1000-byte Content-Length, a stream that ends after 600 bytes fails here
            // instead of leaving a truncated file.
            if (total >= 0 && done < total) {
                throw new DownloadException("The download ended after " + done + " of " + total + " bytes");
            }
            // This final report always goes out, so receivers see the full count even when the
            // last throttled report was earlier.
            sendProgress(request, done, total);
            // If the first rename fails, the old target is deleted and the rename is tried once
            // more.
            if (!temp.renameTo(target)) {
                target.delete();
                if (!temp.renameTo(target)) {
                    throw new DownloadException("Unable to write " + target.getPath());
                }
            }
            sendDownloaded(request);
        } catch (IOException | RuntimeException e) {
            closeQuietly(out);
            out = null;
            temp.delete();
            // The flag decides, not the exception type, so an IOException caused by a cancel's
            // disconnect is reported as CANCELLED rather than ERROR.
            if (request.cancelled) {
                broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
            } else {
                // A DownloadException's message is shown as it is. Other exceptions fall back to
                // their class name when they have no message.
                String message = e instanceof DownloadException ? e.getMessage()
                        : e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                sendError(request, "Unable to download " + request.uri + ": " + message);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing the field stops a late cancel from disconnecting a connection that is
            // already finished.
            request.connection = null;
        }
    }

    /**
     * Opens the connection and follows redirects, also between http and https, which
     * HttpURLConnection does not follow itself.
     */
    private static HttpURLConnection connect(Request request) throws IOException {
        URL url = new URL(request.uri);
        // The redirects counter starts at 0 on the first response. A redirect seen with the
        // counter at 5 throws, so at most five redirects are followed.
        for (int redirects = 0; ; redirects++) {
            checkCancelled(request);
            URLConnection opened = url.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new DownloadException("Not an http or https address");
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            // The connection is stored for each hop, so cancel can close whichever connection is
            // open at that moment.
            request.connection = connection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Asking for no compression keeps Content-Length equal to the number of bytes the
            // worker reads.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (request.accept.length() > 0) {
                connection.setRequestProperty("Accept", request.accept);
            }
            int code = connection.getResponseCode();
            checkCancelled(request);
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || redirects >= MAX_REDIRECTS) {
                    throw new DownloadException("Too many redirects");
                }
                // The Location is resolved against the current URL, so a relative Location such as
                // "/file.mp3" keeps the same host.
                url = new URL(url, location);
                continue;
            }
            return connection;
        }
    }

    private static void checkCancelled(Request request) throws CancelledException {
        if (request.cancelled) {
            throw new CancelledException();
        }
    }

    private void sendProgress(Request request, long done, long total) {
        Intent progress = reply(BROADCAST_PROGRESS, request);
        progress.putExtra(EXTRA_TO_PATH, request.toPath);
        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
        // An unknown length (-1) is sent as 0.
        progress.putExtra(EXTRA_TOTAL_BYTES, total >= 0 ? total : 0L);
        broadcastManager.sendBroadcast(progress);
    }

    private void sendDownloaded(Request request) {
        Intent downloaded = reply(BROADCAST_DOWNLOADED, request);
        downloaded.putExtra(EXTRA_TO_PATH, request.toPath);
        // The autoplay flag and PendingIntent are passed back untouched, so the receiver decides
        // what to do with them.
        downloaded.putExtra(EXTRA_AUTOPLAY, request.autoplay);
        if (request.autoplayIntent != null) {
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, request.autoplayIntent);
        }
        broadcastManager.sendBroadcast(downloaded);
    }

    private void sendError(Request request, String message) {
        Intent error = reply(BROADCAST_ERROR, request);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }

    private static Intent reply(String action, Request request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.uri);
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.tag);
        return broadcast;
    }

    /**
     * Returns -1 for null or non-numeric input. The header is trimmed first, so " 1024 " parses as
     * 1024.
     */
    private static long parseLength(String value) {
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /**
     * Close failures are ignored, because the outcome has already been decided by the time this
     * runs.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    /** A failure with a message fit for the user. */
    private static final class DownloadException extends IOException {
        /**
         * Its message is shown as it is in the ERROR broadcast, after "Unable to download <uri>:
         * ".
         */
        DownloadException(String message) {
            super(message);
        }
    }
}
