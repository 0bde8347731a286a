/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * as a local broadcast named BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR, each carrying the request's extras. onHandleIntent records the current URI and timestamp,
 * downloadFile resolves the target, holds a Wi-Fi lock and streams through HttpTransfer, and
 * ProgressReporter turns its callbacks into PROGRESS broadcasts. Cancel intents are matched on the
 * main thread in onStartCommand against the running download and stop it through stopRequested and
 * the reporter's cancelled flag.
 */
package net.mivorio.dev459376.app948098;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Please prefix all broadcasts with this prefix!
    public static final String BROADCAST_PREFIX = "net.mivorio.dev459376.app948098.FileDownloader.broadcast.";

    public static final String ACTION_CANCEL_DOWNLOAD = "net.mivorio.dev459376.app948098.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "net.mivorio.dev459376.app948098.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev459376.app948098.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev459376.app948098.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev459376.app948098.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev459376.app948098.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev459376.app948098.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev459376.app948098.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev459376.app948098.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev459376.app948098.extra.ERROR_MESSAGE";

    /**
     * Kept in a field so onStartCommand and onDestroy can set its cancelled flag from the main
     * thread while the worker thread uses it.
     */
    volatile ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or set them on the main thread.
     */
    private volatile boolean stopRequested;
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super so a transfer still running on the worker thread stops
        // at its next progress callback.
        stopRequested = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean cancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current one and pass the timestamp check. Example: with the download
                // stamped 1000, a cancel stamped 900 is ignored, while one stamped 1000, 2000 or 0
                // stops it.
                if (fromUri == null || (fromUri.length() > 0 && cancel && fromUri.equals(this.fromUri))) {
                    stopRequested = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
                // A cancel is never queued as a download; the queued ones run on, and
                // onHandleIntent reports the stopped one.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        stopRequested = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result so a download cut short by a cancel is reported as
            // CANCELLED even when a file was returned.
            if (stopRequested) {
                sendCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                String downloadedPath = downloadedFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                // Replaces the copied TO_PATH with the resolved absolute path, which differs when
                // the request named a directory.
                broadcast.putExtra(EXTRA_TO_PATH, downloadedPath);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        WifiManager.WifiLock wifiLock = null;

        // A directory target gets a file name guessed from the URL; the IllegalArgumentException
        // thrown when none is found is not an IOException, so the catch below does not handle it.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }

        // An existing file with overwrite off is returned untouched, and onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock; if
                // acquire throws, the failure is only logged and the download goes on without the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            String downloadedPath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + "DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originIntent != null) {
                broadcast.putExtras(originIntent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, downloadedPath);
            // DOWNLOADING goes out before the connection is opened, so receivers see it even for
            // requests that then fail.
            broadcastManager.sendBroadcast(broadcast);

            progressListener = new ProgressReporter(fromUri, new Intent(originIntent));
            ProgressReporter listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // With no connection nothing is written, yet the file is still returned as if
            // downloaded.
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpTransfer.matchesContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this ends in the catch below and
                    // an ERROR broadcast carrying this message.
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpTransfer.downloadToFile(connection, file, listener);
            }

            return file;
        } catch (final IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originIntent);
        } finally {
            // Runs after success and after every exception, so a held lock is released before this
            // method returns.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Called from onHandleIntent on the worker thread once a cancelled transfer has stopped.
     */
    private void sendCancelled(String fromUri, Intent originIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            broadcast.putExtras(originIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for missing request parameters and for IOExceptions in downloadFile; the message may be
     * null when the exception has none.
     */
    private void sendError(String fromUri, String message, Intent originIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            broadcast.putExtras(originIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    final class ProgressReporter implements HttpTransfer.DownloadListener {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MiB total gives 5 MiB, 10 MiB gives 0.5 MiB so the 2 MiB floor
            // (2097152) wins, and a total of 0 also gives 2 MiB; the int cast caps very large
            // results at Integer.MAX_VALUE.
            return (int) Math.max((double) totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent and the caller only receives
            // true.
            if (!cancelled) {
                FileDownloader.this.reportProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }
    }

    private void reportProgress(String fromUri, long progressBytes, long totalBytes, Intent originIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            broadcast.putExtras(originIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
