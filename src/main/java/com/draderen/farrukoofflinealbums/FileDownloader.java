/*
 * IntentService that downloads one URL per queued request to a file or directory and reports each
 * stage through local broadcasts that echo the request's extras. onStartCommand runs on the main
 * thread and can mark the running download cancelled, while onHandleIntent works on the worker
 * thread; the volatile fields fromUri, timestamp and cancelled and the listener's flag are the
 * state they share. A download runs from onHandleIntent through downloadFile into
 * DownloadUtils.downloadFile. DownloadProgressListener turns progress into PROGRESS broadcasts and
 * hands the cancel flag back. Once that call returns, onHandleIntent sends DOWNLOADED or
 * CANCELLED.
 */
package com.draderen.farrukoofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action of a cancel request, matched against the running download by EXTRA_FROM_URI and
     * EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.example.farrukoofflinealbums.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.example.farrukoofflinealbums.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.farrukoofflinealbums.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.example.farrukoofflinealbums.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.example.farrukoofflinealbums.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.example.farrukoofflinealbums.FileDownloader.broadcast.CANCELLED";

    /**
     * Request extras; every broadcast copies all extras of the request, then sets its own values
     * over these keys.
     */
    public static final String EXTRA_FROM_URI = "com.example.farrukoofflinealbums.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.farrukoofflinealbums.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.example.farrukoofflinealbums.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.example.farrukoofflinealbums.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.farrukoofflinealbums.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.example.farrukoofflinealbums.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.farrukoofflinealbums.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.example.farrukoofflinealbums.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.farrukoofflinealbums.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Describe the download in progress; written on the worker thread and read by onStartCommand
     * on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, cleared at the start of each handled request.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener too makes its next progress callback stop broadcasting and report
        // the cancel to DownloadUtils.
        cancelled = true;
        if(callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Reset so a cancel aimed at an earlier download does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp, which makes onStartCommand skip the age check.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(fromUri == null || toPath == null) {
            // fromUri may be null here, so this error broadcast can carry a null source.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File dst = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked after the download returns, so a cancel takes precedence over a finished
            // file. This is the one CANCELLED broadcast of a cancelled download.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                // dst is null after an IOException, which has already sent ERROR, so no DOWNLOADED
                // follows.
                if (dst != null) {
                    broadcastDownloaded(fromUri, dst.getAbsolutePath(), intent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // a cancel request older than the running download is ignored
                boolean check = (cancelTimestamp == 0 || timestamp == 0 || !(cancelTimestamp < timestamp));

                // a null URI cancels whatever is being downloaded
                if(cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && check)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    // A null URI also drops the queued downloads: stopSelf leads to onDestroy,
                    // which sets the same flags again.
                    if (cancelFromUri == null) stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, still reaches IntentService and is queued for
        // onHandleIntent, which skips cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Links DownloadUtils to the broadcasts: it sizes the read buffer from the total, turns
     * progress into PROGRESS broadcasts and returns the cancel flag.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        /**
         * Set on the main thread by onStartCommand or onDestroy, read on the worker thread.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but at least 2 MiB; 100,000,000 bytes gives 5,000,000, while a
            // total of 0 or 10,000,000 gives 2,097,152.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesProcessed) {
            // Once cancelled, progress broadcasts stop and the true flag goes back to
            // DownloadUtils.
            if(!cancelled) {
                broadcastProgress(fromUri, bytesProcessed, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long value) {
            this.totalBytes = value;
        }
    }

    /**
     * Listener of the current download; onStartCommand and onDestroy flag it to cancel the
     * transfer in flight. Null until the first download starts.
     */
    DownloadProgressListener callback;

    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent intent) {
        if(from != null && to != null) {
            File dstFile = new File(to);
            // For a directory target, the file name is guessed from the URL and the file is placed
            // inside that directory.
            if(dstFile.isDirectory()) {
                String filename = URLUtil.guessFileName(from, null, null);
                if(filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                dstFile = new File(dstFile, filename);
            }

            // Without overwrite, an existing file is returned as is with no DOWNLOADING broadcast,
            // and onHandleIntent then reports it as DOWNLOADED.
            if(overwriteExisting || !dstFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the one release in finally drops the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch(UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String outputPath = dstFile.getAbsolutePath();

                    // Sent before any bytes arrive, with the resolved absolute path, which differs
                    // from EXTRA_TO_PATH when that named a directory.
                    broadcastDownloading(from, outputPath, intent);

                    // The listener gets its own copy of the request; replacing callback here
                    // points later cancels at this download.
                    callback = new DownloadProgressListener(from, new Intent(intent));

                    DownloadUtils.downloadFile(from, dstFile, acceptHeader, unacceptableMimeTypes, callback);

                    // Reached whenever DownloadUtils returns, cancelled or not; onHandleIntent
                    // then chooses between DOWNLOADED and CANCELLED.
                    return dstFile;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // The method then returns null; a cancel flagged meanwhile still adds a
                    // CANCELLED broadcast in onHandleIntent.
                    broadcastError(from, ex.getMessage(), intent);
                } finally {
                    // Released only if held, since acquiring it may have failed.
                    if(wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return dstFile;
            }
        }
        return null;
    }

    /**
     * Each broadcast helper copies the request's extras first, so the source URI and the event's
     * own values put afterwards replace any same-named request extras.
     */
    private void broadcastDownloading(String from, String to, Intent holdOptions) {
        Intent ret = new Intent();
        ret.setAction(BROADCAST_DOWNLOADING);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        if(holdOptions != null) ret.putExtras(holdOptions);
        ret.putExtra(EXTRA_FROM_URI, from);
        ret.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(ret);
    }

    private void broadcastDownloaded(String from, String to, Intent holdOptions) {
        Intent ret = new Intent();
        ret.setAction(BROADCAST_DOWNLOADED);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        if(holdOptions != null) ret.putExtras(holdOptions);
        ret.putExtra(EXTRA_FROM_URI, from);
        ret.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(ret);
    }

    private void broadcastProgress(String from, long bytesProcessed, long totalBytes, Intent holdOptions) {
        Intent ret = new Intent();
        ret.setAction(BROADCAST_PROGRESS);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        if(holdOptions != null) ret.putExtras(holdOptions);
        ret.putExtra(EXTRA_FROM_URI, from);
        ret.putExtra(EXTRA_PROGRESS_BYTES, bytesProcessed);
        ret.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(ret);
    }

    private void broadcastError(String from, String error, Intent holdOptions) {
        Intent ret = new Intent();
        ret.setAction(BROADCAST_ERROR);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        if(holdOptions != null) ret.putExtras(holdOptions);
        ret.putExtra(EXTRA_FROM_URI, from);
        ret.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(ret);
    }

    private void broadcastCancelled(String from, Intent holdOptions) {
        Intent ret = new Intent();
        ret.setAction(BROADCAST_CANCELLED);
        ret.addCategory(Intent.CATEGORY_DEFAULT);
        if(holdOptions != null) ret.putExtras(holdOptions);
        ret.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(ret);
    }
}
