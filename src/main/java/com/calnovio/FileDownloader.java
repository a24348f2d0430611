/*
 * A background service that downloads a URI to a file path and reports each stage to in-process
 * receivers through LocalBroadcastManager. IntentService handles requests one at a time:
 * onHandleIntent reads the request extras on the worker thread, and downloadFile holds a Wi-Fi
 * lock while DownloadManager.download writes the file. The inner listener turns progress callbacks
 * into PROGRESS broadcasts, and each broadcast carries the request's extras. A CANCEL intent is
 * handled in onStartCommand on the main thread, which sets cancel flags shared with the running
 * download; onDestroy sets the same flags.
 */
package com.calnovio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.calnovio.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.calnovio.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.calnovio.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.calnovio.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.calnovio.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.calnovio.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.calnovio.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.calnovio.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.calnovio.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.calnovio.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.calnovio.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.calnovio.extra.TIMESTAMP";
    public static final String EXTRA_TOTAL_BYTES = "com.calnovio.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.calnovio.extra.TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calnovio.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * The listener for the current download, replaced on each download and flagged from the main
     * thread by the cancel paths.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns so that
     * CANCELLED is broadcast instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the request being handled, written on the worker thread and
     * compared against cancel requests in onStartCommand.
     */
    private volatile String downloadUri;
    private volatile long timestamp;

    /**
     * Handed to DownloadManager: it stores the total size, picks the buffer size and forwards
     * progress as broadcasts tagged with a copy of the request intent.
     */
    final class DownloadProgressListener implements DownloadManager.ProgressListener {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        /**
         * Set by the cancel handling or onDestroy; once it is true, no further progress broadcasts
         * are sent.
         */
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size, but at least 2097152 bytes. A total of
            // 100,000,000 gives 5,000,000, while 10,000,000 gives 500,000 and so 2097152; an unset
            // total of 0 also gives 2097152.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.sourceIntent);
            }
            // Reports the cancel flag back to DownloadManager after each progress step.
            return this.cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        // A missing source or target returns null without any broadcast; onHandleIntent rejects
        // both cases before calling this.
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI. A null guess throws
        // IllegalArgumentException, which neither this method nor onHandleIntent catches.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file is returned without downloading, and onHandleIntent
        // then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If the lock cannot be acquired, the failure is logged and the download goes
                    // ahead without it.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toUri = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcastIntent.putExtras(sourceIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toUri);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            // The listener is stored in the field so the cancel paths can flag it. A cancel that
            // arrives before this point only sets the service flag.
            this.progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
            DownloadManager.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, this.progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // This runs on success, on IOException and on any other exception, so the lock is not
            // left held after the call.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * The request extras are copied first, so the URI and byte counts below overwrite any request
     * extras with the same names.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download, so its listener stops broadcasting and onHandleIntent
        // reports CANCELLED.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent sourceIntent) {
        // Overwrite defaults to true. A missing timestamp defaults to 0, which makes any cancel
        // for this URI pass the timestamp test.
        this.downloadUri = sourceIntent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = sourceIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = sourceIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = sourceIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = sourceIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = sourceIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.downloadUri == null || toPath == null) {
            // A missing URI or path is reported as ERROR, and the URI in that broadcast may be
            // null.
            broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters), sourceIntent);
            return;
        }
        File toFile = downloadFile(this.downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, sourceIntent);
        // Cancellation takes priority even when a file was returned. A null file without
        // cancellation here only follows an ERROR broadcast from downloadFile.
        if (this.cancelled) {
            broadcastCancelled(this.downloadUri, sourceIntent);
        } else if (toFile != null) {
            String fromUri = this.downloadUri;
            String toUri = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcastIntent.putExtras(sourceIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toUri);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent sourceIntent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a
        // download that is already running on the worker thread.
        if (sourceIntent != null) {
            String action = sourceIntent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = sourceIntent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = sourceIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean matchByTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running; otherwise the URI must be non-empty,
                // equal the current one and pass the timestamp test. With a current timestamp of
                // 1000, a cancel stamped 900 is ignored, while one stamped 1000, 1200 or 0
                // cancels.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.downloadUri) && matchByTimestamp) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.downloadUri, sourceIntent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed to super, which queues it like any other request.
        return super.onStartCommand(sourceIntent, flags, startId);
    }
}
