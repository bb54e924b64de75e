/*
 * Runs a long-lived Android service that tracks audio downloads in an in-memory AudioCacheMap,
 * starts worker services to download files and to load, save or update map files, and relays their
 * local broadcasts to the app as its own AudioCache broadcasts. Requests arrive either as
 * start-command actions or as direct calls through the binder, and most of them act on the map
 * that belongs to currentFile. Worker results come back through four receivers registered in
 * onCreate. These receivers update item status, keep a set of pending URIs and a count of active
 * downloads, and save the map and drop the foreground notification when that count reaches zero. A
 * static registry keyed by file name lets maps outlive the service and be found again by name.
 * Comparing a change timestamp with the start time of the last confirmed save decides whether the
 * map needs saving.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map at a time, so code that reads cacheMap assumes it belongs to currentFile;
 * selectCache swaps the two together, and a merge-and-delete load registers its merged map under
 * currentFile to keep them paired.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    
    /**
     * Name of the map file the current cacheMap belongs to. Empty means no file has been selected
     * yet; in that case changeCache merges the unnamed map into the first file chosen instead of
     * saving it.
     */
    private String currentFile = "";
    /**
     * Set only when the saver reports SAVED for the file in savingFile, to the time that save
     * started. Cancelled or failed saves leave it unchanged, so the map stays dirty.
     */
    private long lastSaveTime;
    /**
     * Time the latest saver was started, recorded before the start. It becomes lastSaveTime only
     * when that same save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Stamped by each status report from the map, by each finished load of the current file and by
     * each merge; isDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * File the running saver was started for, or empty when idle. Saver results for any other name
     * are ignored, and a second save of the same name is skipped while this is set.
     */
    private String savingFile;
    /**
     * File the running loader was started for, or empty when idle. loadCache skips a request for
     * this name, and the loader receiver clears it when that load ends.
     */
    private String loadingFile;
    /**
     * Name to load once the running save ends. Each saver result checks it, and loadCache clears
     * it when it starts loading the same name.
     */
    private String queuedFile = "";
    private AudioCacheListener.StatusListener externalListener;
    /**
     * URIs whose download this service is tracking. Holds null instead of an empty set, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of tracked downloads still running; the foreground notification stays up while it is
     * above zero. Every decrement clamps it back to zero if it would go below.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Static registry of maps by file name, shared by every instance of the service and kept after
     * one is destroyed. Created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Assigned in onCreate and used for every broadcast sent and received, so nothing here can
     * broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updateReceiver;
    /**
     * Created on first use by getNotificationBuilder and then reused for every notification
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Receives the result of a delete done by the map. Success becomes a DELETED broadcast with
     * the key and path; failure becomes an ERROR broadcast carrying a localized message that names
     * the path.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String key, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Created with the delete listener but no status listener. onCreate attaches itemListener, and
     * selectCache replaces this object when another file is chosen.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each status report stamps lastChangeTime, which makes isDirty true until a later save is
     * confirmed. It then rebroadcasts the key and status as STATUS_CHANGE and passes the event on
     * to externalListener when one is set.
     */
    private AudioCacheListener.StatusListener itemListener =
            new AudioCacheListener.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The enum constant's name is sent, so a receiver can turn it back into a
                    // status with CacheItem.Status.valueOf.
                    intent.putExtra("com.example.farrukoofflinealbums.extra.STATUS", status.name());
                    intent.putExtra("com.example.farrukoofflinealbums.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (externalListener != null) {
                        externalListener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Register single cache instance
     *
     * @param filename the filename
     * @param cacheMap the cache map
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        // Null or empty names are ignored. A null map removes the entry instead of storing it,
        // which also keeps nulls out of the ConcurrentHashMap, since that class rejects null
        // values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Gets single cache instance
     *
     * @param filename the filename
     * @return the cache instance
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        // Returns null for an empty name, before any map has been registered, or when nothing is
        // registered under the name; selectCache takes null as the cue to create and load a fresh
        // map.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Saves the current map under currentFile only if a change came after the start of the last
     * confirmed save. Example: a change at 1000 and a save started at 1200 and confirmed leave
     * lastSaveTime at 1200, so nothing is saved until the next change.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in the private AudioCacheService preferences, under notfound_ plus the name, that a
     * merge-and-delete load found no file or has already consumed it. mergeAndDelete reads the
     * same key and skips such names. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips when the same name is already being saved, so repeated requests during one save start
     * only one saver. A different name replaces savingFile, and from then on only the new save's
     * result is matched.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registering first makes this map reachable through getCache under the name
                // before the saver service starts.
                registerCache(filename, cacheMap);
                intent.putExtra("com.example.farrukoofflinealbums.extra.FILENAME", filename);
                savingFile = filename;
                // Stamped before the start so that any change made while the save runs is later
                // than it and keeps the map dirty.
                saveStartTime = System.currentTimeMillis();
                // On Android O and later this starts the saver as a foreground service, which must
                // then call startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map, a fresh empty map takes over, is registered under the name and a
     * load is started; the merge flag is not used on that path. With a registered map, this
     * service's listeners are attached to it and, when merge is set and it is a different object,
     * the current map is merged into it before it becomes current.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap toCache = getCache(filename);
        if (toCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            toCache.deleteListener = mapListener;
            toCache.statusListener = itemListener;
            if (merge && cacheMap != null && toCache != cacheMap) {
                toCache.merge(cacheMap);
            }
            cacheMap = toCache;
        }
        currentFile = filename;
    }

    private boolean isDirty() {
        // Strictly greater, so a change stamped in the same millisecond as the save start counts
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id must match the channel created in onCreate. setOnlyAlertOnce keeps the
        // frequent progress updates from alerting again, and setOngoing keeps the notification
        // from being swiped away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        // Always saves the current map, so the name given only decides where it is written,
        // whatever file the map was loaded from.
        startSaver(filename, cacheMap);
    }

    private void addPending(String fromUri) {
        // A set, so adding a URI twice keeps one entry. The DOWNLOADING handler checks isPending
        // before counting so a repeated start is not counted twice.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /*
     * unbind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    /*
     * onCreate
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. Low importance with no lights,
        // vibration, badge or lockscreen content keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map; it is replaced only if missing or if it is the
        // shared EMPTY instance, so listeners are never attached to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver listens only for its own worker's actions with the default category and is
        // unregistered in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.farrukoofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.farrukoofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.farrukoofflinealbums.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.farrukoofflinealbums.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.farrukoofflinealbums.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A freshly registered saver receiver has no save to wait for, so the saving name
                // starts empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is being waited on, so the loading name starts empty.
                loadingFile = "";
            }
        }
        if (updateReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updateReceiver = new AudioCacheUpdaterReceiver();
            if (updateReceiver != null) {
                broadcastManager.registerReceiver(updateReceiver, filter);
            }
        }
    }

    /*
     * onDestroy
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so the result of the final save started below reaches no
        // receiver in this instance and cannot touch its state.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updateReceiver != null) {
            broadcastManager.unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        // Starts a last save if the map is dirty. The map stays in the static registry after this
        // service is gone.
        saveCurrentCache();
        // Listeners are detached because the map can outlive the service through the static
        // registry and would otherwise keep calling back into it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /*
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance; bound clients use it to call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    /*
     * onLowMemory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only bring the service up; every other action reads its file name or
        // URI from extras.
        String action = intent.getAction();
        if (action.equals("com.example.farrukoofflinealbums.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.farrukoofflinealbums.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty the request
            // does nothing, since startSaver ignores empty names.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save runs regardless of state; with it, only when
            // isDirty reports a change since the last confirmed save.
            if (!intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.farrukoofflinealbums.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                // Same fallback as for saving; loadCache then ignores an empty name or one that is
                // already loading.
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.example.farrukoofflinealbums.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.farrukoofflinealbums.AudioCache.action.DOWNLOAD")) {
            // Absent flags default to false and an absent autoplay PendingIntent to null.
            download(intent.getStringExtra("com.example.farrukoofflinealbums.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.farrukoofflinealbums.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.example.farrukoofflinealbums.extra.FROM_URI"));
        }
        // START_NOT_STICKY: after the system kills the service it is not recreated unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    /*
     * onTaskRemoved
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*
     * Start Cache Load
     */
    final void loadCache(String filename) {
        // Skips an empty name or one that is already loading. loadingFile is cleared when the load
        // ends, is cancelled or fails, but stays set after a LOADED result for a file that is no
        // longer current.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.farrukoofflinealbums.extra.FILENAME", filename);
            loadingFile = filename;
            // Started as a plain service, unlike the saver, which is started as a foreground
            // service.
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /*
     * Select Cache File
     */
    public final void changeCache(String filename) {
        // filename must not be null, since its length is read first. Example: with currentFile "a"
        // and filename "b", the map for "a" is registered and saved, then "b" is selected without
        // merging; with currentFile empty, the unnamed map is merged into "b" instead.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return; // already selected
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // Registering before the save keeps the outgoing map findable by name, so a
                    // later change back to "a" reuses it through selectCache instead of starting a
                    // load.
                    registerCache(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /*
     * Merge and Delete File
     */
    public final void mergeAndDelete(String filename) {
        // Asks the loader to load another map file with the MERGE_AND_DELETE flag. The loader
        // receiver then merges the current map into it, makes it current under currentFile and
        // deletes the file. Names marked not found, and the current file itself, are skipped.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound =
                            prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.farrukoofflinealbums.extra.FILENAME", filename);
                intent.putExtra("com.example.farrukoofflinealbums.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /*
     * Start File Download
     */
    public final boolean downloadFile(String fromUri) {
        // Defaults: no overwrite, no autoplay and no PendingIntent.
        return download(fromUri, false, false, null);
    }

    /*
     * Start File Download with Parameters
     */
    public final boolean download(
            String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // Returns true when the URI is already pending, already on disk or a download was started;
        // false when there is no map, the URI is null or empty, or NetworkUtils reports no
        // network.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item flagged as downloaded whose file is missing on disk falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                // has it already been downloaded?
                String toPath = cacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // The existing file is reused: the item goes back to READY and
                    // ALREADY_IN_CACHE tells listeners where it is.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.farrukoofflinealbums.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.farrukoofflinealbums.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File downloadFolder = new File(cacheMap.getFolder());
                // The result of mkdirs is not checked; it also returns false when the folder
                // already exists.
                downloadFolder.mkdirs(); // create the cache folder if needed
                String fileName = cacheMap.makeFileName(fromUri);
                // The chosen file name is stored in the map before getPath is read for TO_PATH
                // below.
                cacheMap.setFileName(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.farrukoofflinealbums.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.farrukoofflinealbums.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.example.farrukoofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download so its result broadcasts can
                // tell whether they belong to the map that is current when they arrive.
                intent.putExtra("com.example.farrukoofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.farrukoofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader receives OVERWRITE false whatever the argument; overwrite here
                // only decides whether the cache check above is skipped.
                intent.putExtra("com.example.farrukoofflinealbums.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.example.farrukoofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before the download starts, so the count is already raised when any
                // result for this URI comes back.
                ++activeDownloads;
                // Every download shares this one notification id; calling startForeground again
                // just replaces its content.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marked pending so a repeated call returns early and the result handlers know
                // this download raised the count.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /*
     * Cancel File Download
     */
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items are cancelled. Nothing changes locally here; the
        // downloader's CANCELLED broadcast later sets the status and releases the count.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.example.farrukoofflinealbums.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.example.farrukoofflinealbums.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.farrukoofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.example.farrukoofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloaderIntent);
            }
        }
    }

    /*
     * Delete Downloaded File
     */
    public final boolean deleteDownload(final String fromUri) {
        // Returns true whenever the network is reported available and the item is flagged
        // downloaded, even when the path is empty or the deletion fails later. The real outcome
        // arrives as a DELETED or ERROR broadcast.
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task =
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean deleted) {
                                                    if (deleted) {
                                                        // Flags are cleared only after the task reports
                                                        // success, so a failed delete leaves the item marked
                                                        // downloaded.
                                                        cacheMap.setDownloaded(fromUri, false);
                                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                                        broadcastDeleted(fromUri, path);
                                                    } else {
                                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            });
                            task.execute(path);
                        } else {
                            // A file already missing from disk only clears the flags, with no
                            // DELETED broadcast.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /*
     * Set Download Progress
     */
    public final void setProgress(String fromUri, int progress) {
        // Each of these setters does nothing while no map exists, as after onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /*
     * Set Download Flag
     */
    public final void setFlagForUri(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, flag);
        }
    }

    /*
     * Set Download Status
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /*
     * Get Download From URI
     */
    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when no map exists.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /*
     * Item Exists
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            // True when the map has an entry for the URI, whether or not its file has been
            // downloaded.
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    /*
     * Item File Exists
     */
    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            // Reads the map's downloaded flag only; it does not check that the file is still on
            // disk.
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    /*
     * Get Stored File
     */
    public final String getFilePath(String fromUri) {
        // An empty string, not null, when no map exists.
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /*
     * Check if a Download is Pending
     */
    final boolean isPending(String fromUri) {
        // Safe for a null set and a null URI; both give false.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /*
     * Broadcast on Deleting
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // Every broadcast sent here carries the default category, matching the filters this
        // service registers for its own workers.
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.farrukoofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Broadcast on Downloaded
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.farrukoofflinealbums.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Broadcast on Loading End
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Broadcast on Cancel
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Broadcast an Error
     */
    final void broadcastError() {
        // Sends ERROR with an empty FILE and no message, for failures that carry no detail.
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Broadcast an Error with File Details
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.farrukoofflinealbums.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.farrukoofflinealbums.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The type Audio cache updater receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /*
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from the updater, which records a download that finished for a cache
            // file other than the current one.
            String action = intent.getAction();
            if ("com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.farrukoofflinealbums.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.farrukoofflinealbums.extra.PATH");
                    if (intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            // A cancelled PendingIntent is ignored and the result is still
                            // handled.
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // continue
                            }
                        }
                    }
                    // If the DOWNLOADED handler already released this key, it is no longer pending
                    // and only the DOWNLOADED broadcast repeats; otherwise the count is released
                    // here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Example: two tracked downloads give a count of 2; the first result
                        // leaves 1 and the notification stays, and the second reaches 0, saves the
                        // map if dirty and removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.example.farrukoofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.farrukoofflinealbums.extra.KEY");
                // Cancel and error release the count only for pending keys and send no broadcast
                // of their own.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * The type File downloader receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /*
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String forCache = intent.getStringExtra("com.example.farrukoofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // A result counts as current when it carries the current file name; a result for
            // another file is still handled below when the current map already has the key.
            boolean current = forCache != null && forCache.equals(currentFile);
            if ("com.example.farrukoofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        String toPath = intent.getStringExtra("com.example.farrukoofflinealbums.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Downloads started elsewhere also become pending and are counted, so
                        // their result releases only what they raised.
                        if (!isPending(key)) ++activeDownloads;
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.farrukoofflinealbums.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.example.farrukoofflinealbums.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Stays false when the key is not in the current map and the result is for
                    // another file, so the count is left alone in that case.
                    boolean notify = false;
                    if (current || cacheMap.contains(key)) {
                        String toPath = intent.getStringExtra("com.example.farrukoofflinealbums.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay =
                                intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra("com.example.farrukoofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // continue
                                }
                            }
                        }
                        // The count is released only for results of the current file or of a
                        // pending key, so a download this service never counted does not lower it.
                        notify = current || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast before the count drops, so listeners hear about
                        // the file before any save is started.
                        broadcastDownloaded(key, toPath);
                        if (notify) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.example.farrukoofflinealbums.extra.TO_PATH");
                        // Both the other file's name and the destination path are needed; without
                        // them the result is not forwarded. This branch also runs when the key was
                        // just updated above, so one result can update both maps.
                        if (forCache != null && forCache.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent serviceIntent = new Intent(
                                    "com.example.farrukoofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, so AUTOPLAY and its
                                // PendingIntent travel with the forwarded request.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.example.farrukoofflinealbums.extra.AUDIO_CACHE_FILENAME", forCache);
                            serviceIntent.putExtra("com.example.farrukoofflinealbums.extra.KEY", key);
                            serviceIntent.putExtra("com.example.farrukoofflinealbums.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        long downloaded =
                                intent.getLongExtra("com.example.farrukoofflinealbums.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.farrukoofflinealbums.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.farrukoofflinealbums.extra.TO_PATH");
                        // Only the last path segment is shown: /music/cache/track.mp3 becomes
                        // track.mp3. A backslash is used only when no slash is found, and a path
                        // with neither is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }
                        // Missing byte counts default to 0, and both are cast to int for the
                        // progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        // Uses the same id as startForeground, so progress replaces the text of
                        // the one download notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        // The status changes for any matching key; the count changes only for
                        // current or pending ones.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.farrukoofflinealbums.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the key; otherwise a bare ERROR
                        // with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.farrukoofflinealbums.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.farrukoofflinealbums.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The type Audio cache saver receiver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /*
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
                // Only the result for savingFile is used, so the result of an older save that a
                // newer one replaced is ignored.
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save clears the dirty state. Cancel and error leave the
                    // map to be saved again.
                    // A change made after the save started may have missed it, so it keeps the map
                    // dirty.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.farrukoofflinealbums.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.farrukoofflinealbums.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFile lets the same file be saved again.
                    savingFile = "";
                    // A load waiting on the save starts now, whatever the save's outcome.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save reports CANCELLED with the file name; an error below
                    // reports a bare ERROR.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * The type Audio cache loader receiver.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /*
         * onReceive
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED either completes a normal load of the current file or, with MERGE_AND_DELETE,
            // merges the current map into another file's map.
            if ("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap toCache = null;
                        // The merge needs a map registered under the loaded name. If getCache
                        // finds none, or the name is the current file, nothing happens and no
                        // LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            toCache = getCache(filename);
                        }
                        if (toCache != null) {
                            if (toCache != null) {
                                toCache.deleteListener = mapListener;
                                toCache.statusListener = itemListener;
                                // The current map's entries go into the loaded map, which then
                                // becomes current and is registered under currentFile, so the
                                // merged result is saved under the current name.
                                if (toCache != cacheMap && cacheMap != null) {
                                    toCache.merge(cacheMap);
                                }
                                cacheMap = toCache;
                                registerCache(currentFile, cacheMap);
                            }
                            // getFileStreamPath resolves the name in the app's private files
                            // directory; the delete's result is not checked.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task =
                                        new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onDeleted(boolean deleted) {
                                                        // nothing to do
                                                    }
                                                });
                                task.execute(path);
                            }
                            // Marked not found so later merge requests for this name are skipped,
                            // and its registry entry is removed since its entries now live under
                            // currentFile.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamping a change makes the merged map dirty so the next save writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With merge set, entries the current map gathered while loading go into
                        // the registered map for this name when that is a different object.
                        selectCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only here; a LOADED result for a file that is no longer current
                        // leaves loadingFile set.
                        loadingFile = "";
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
                // In merge mode a missing file is only recorded, so later merge requests for it
                // are skipped. Otherwise it is reported as an error if it was the file being
                // loaded.
                if (intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.example.farrukoofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.farrukoofflinealbums.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without any broadcast; other
                // errors are reported only for the file being loaded.
                if (!intent.getBooleanExtra("com.example.farrukoofflinealbums.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
