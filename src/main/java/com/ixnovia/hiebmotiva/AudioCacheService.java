/*
 * Runs as an Android service that keeps a map of cached audio items for one current cache file and
 * coordinates helper services that download audio, save the map, load it and update other cache
 * files. Requests arrive through onStartCommand or the AudioCacheApi methods. The service starts
 * worker services with intents and learns their outcome from local broadcasts caught by four inner
 * receivers. Those receivers update item status in cacheMap, count active downloads, track pending
 * URIs and re-broadcast results under the service's own AudioCache actions. A static registry maps
 * cache file names to maps across service instances, and while any download is active the service
 * stays in the foreground with a progress notification.
 */
package com.ixnovia.hiebmotiva;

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
 * Implements AudioCacheApi by forwarding to the current cacheMap. Most API methods return a
 * default or do nothing when cacheMap is null, which is the state onDestroy() leaves it in.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles FileDownloader broadcasts. An event is acted on only when its AUDIO_CACHE_FILENAME
     * names the current cache file or its URI is already an item of cacheMap. A DOWNLOADED event
     * whose AUDIO_CACHE_FILENAME names a different file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.AUDIO_CACHE_FILENAME");
            // A missing filename never matches, so such events depend on cacheMap.hasItem(fromUri)
            // alone.
            final boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            // This branch has no return, so control continues through the later action checks,
            // none of which match DOWNLOADING.
            if ("com.ixnovia.hiebmotiva.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // Recording the URI as pending lets the later DOWNLOADED, CANCELLED and
                        // ERROR events decrement activeDownloads even when they do not name the
                        // current file.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.ixnovia.hiebmotiva.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        // Autoplay fires only when this broadcast carries both AUTOPLAY true and a
                        // PendingIntent. If that PendingIntent was cancelled, send() throws, the
                        // exception is swallowed and the event is otherwise handled as usual.
                        boolean autoplay = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // The decision has to be made before the URI is removed from
                        // pendingDownloads below, because isPendingDownload returns false once it
                        // is gone.
                        boolean decrementActiveDownloads = isCurrentFile;
                        if (!decrementActiveDownloads) {
                            decrementActiveDownloads = isPendingDownload(fromUri);
                        }

                        // The set is reset to null when it empties. isPendingDownload and
                        // addPendingDownload both accept null, so every removal site follows this
                        // same pattern.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // The count is clamped at zero, so an extra completion cannot push it
                        // negative. Reaching zero saves the current map if there was activity
                        // after the last save, then removes the foreground notification.
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater
                    if (!isCurrentFile) {
                        // This also runs when the URI was an item of cacheMap, so such a download
                        // is recorded in both maps. An intent with no AUDIO_CACHE_FILENAME, URI or
                        // path is never forwarded.
                        String toPath = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // All extras of the broadcast are copied first and the three named
                            // extras are put afterwards. KEY, PATH and AUDIO_CACHE_FILENAME
                            // therefore override any same-named extras the broadcast carried.
                            Intent updaterIntent = new Intent("com.ixnovia.hiebmotiva.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixnovia.hiebmotiva.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.ixnovia.hiebmotiva.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixnovia.hiebmotiva.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Progress only updates the notification; item status in cacheMap is left as it is.
            if ("com.ixnovia.hiebmotiva.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ixnovia.hiebmotiva.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixnovia.hiebmotiva.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.TO_PATH");
                        // Only the last path segment is shown. For "/data/cache/a1.mp3",
                        // lastIndexOf('/') is 11, which gives "a1.mp3". A backslash is searched
                        // only when no slash exists, and a path with neither is shown whole.
                        String toFilename = "";
                        if (toPath != null) {
                            toFilename = toPath;
                            int slashPos = toFilename.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toFilename.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                toFilename = toFilename.substring(slashPos+1);
                            }
                        }
                        // The builder is shared, so each update overwrites the text and progress
                        // left by the previous one. Both byte counts are narrowed to int before
                        // being passed as max and current progress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id that doDownload passes to startForeground, so it
                        // replaces the foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Cancellation sends no AudioCache broadcast of its own here, only the status change
            // and the download accounting.
            if ("com.ixnovia.hiebmotiva.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        // An event for the current file always counts against activeDownloads,
                        // even if its URI was never recorded as pending.
                        boolean pendingDownload = isCurrentFile;
                        if (!pendingDownload) {
                            pendingDownload = isPendingDownload(fromUri);
                        }

                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.ixnovia.hiebmotiva.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                        // The message names the item in FILE and carries its text in
                        // ERROR_MESSAGE. A missing or empty message falls back to the generic
                        // error, whose FILE is "".
                        String error = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorFor(fromUri, error);
                        } else {
                            broadcastGenericError();
                        }

                        // The accounting matches CANCELLED: the pending entry is removed and the
                        // active count is dropped. When the count reaches zero, the map is saved
                        // and the service leaves the foreground.
                        boolean pendingDownload = isCurrentFile;
                        if (!pendingDownload) {
                            pendingDownload = isPendingDownload(fromUri);
                        }

                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result whose FILENAME equals savingFileName is acted
     * on. Each of the three outcomes clears savingFileName and then starts a load waiting in
     * queuedFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixnovia.hiebmotiva.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only SAVED records lastSaveTime. After CANCELLED or ERROR, isSaveNeeded
                    // stays true, so the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    // Clearing the name reopens startSave for this file, since startSave refuses a
                    // save for the file already being saved.
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.ixnovia.hiebmotiva.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if ("com.ixnovia.hiebmotiva.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastGenericError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal load installs the loaded map as current. A
     * MERGE_AND_DELETE load makes the loaded map serve the current file after merging, then
     * deletes the loaded file and forgets its name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then delete its file
                        boolean ok = false;
                        // A file is never merged into itself, so the current file cannot be
                        // deleted through this path.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry. If no map is
                            // registered under the name, nothing changes and no LOADED broadcast
                            // is sent.
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                otherMap.deleteListener = mapListener;
                                otherMap.statusListener = statusChangeListener;
                                if (otherMap != cacheMap && cacheMap != null) {
                                    otherMap.merge(cacheMap);
                                }
                                // The merged map now serves the current file: it becomes cacheMap
                                // and is registered under currentFileName, while its registry
                                // entry under filename is removed further down.
                                cacheMap = otherMap;
                                registerMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs as a task whose result is
                                // ignored.
                                File otherMapFile = getFileStreamPath(filename);
                                final String path = otherMapFile.getAbsolutePath();
                                if (otherMapFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean ok) { }
                                    });
                                    task.execute(path);
                                }

                                // The merged-away file is flagged in preferences, so isNotFound
                                // reports it from now on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                ok = true;
                            }
                        }

                        if (ok) {
                            // Bumping lastActivityTime makes isSaveNeeded true, so the merged map
                            // is written at the next saveCurrent.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored, apart from
                        // clearing loadingFileName.
                        if (filename.equals(currentFileName)) {
                            // When the registry holds a map for this name, setCurrentFile attaches
                            // this service's listeners, calls its merge with the previous map and
                            // makes it current. Otherwise it installs an empty map, and its
                            // startLoading call does nothing, because loadingFileName still equals
                            // filename until it is cleared below.
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Marking activity makes the next saveCurrent write the merged result.
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                        // A later request for the file loads it again, even if it was no longer
                        // current when this load ended.
                        if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            // For a merge load, the missing file is only remembered as not found. For a normal
            // load of the file in progress, a generic error is broadcast instead. A null filename
            // is ignored by markNotFound.
            if ("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            // Errors from merge loads are dropped without changing any state.
            if ("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. Pending URIs
     * get the same active-download accounting as in FileDownloaderReceiver. A SAVED result still
     * broadcasts DOWNLOADED for a URI that is not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixnovia.hiebmotiva.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.PATH");

                    // The autoplay handling matches FileDownloaderReceiver: the PendingIntent is
                    // sent only with AUTOPLAY true, and a cancelled one is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // FileDownloaderReceiver leaves a URI pending when its DOWNLOADED event
                    // neither named the current file nor matched an item of cacheMap. Such a
                    // download is therefore settled here, when the updater reports back.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancellation and error from the updater only settle the pending entry and the active
            // count. Nothing is broadcast for them.
            if ("com.ixnovia.hiebmotiva.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.ixnovia.hiebmotiva.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Local, in-process channel used both to receive worker results and to publish AudioCache
     * events. It is set in onCreate, and every broadcast method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static registry of maps by cache file name, created lazily by registerMap as a
     * ConcurrentHashMap. Being static, it outlives each service instance, which is why onDestroy
     * detaches listeners from its maps.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile runs. Downloads
     * carry it so that their results can be matched back to this file.
     */
    String currentFileName = "";

    /**
     * Name of the file a save is running for, or empty; it is null only before onCreate. startSave
     * sets it, and the saver receiver clears it on any outcome for that name.
     */
    private String savingFileName;
    /**
     * Name of the file a load is running for, or empty. startLoading sets it, and the loader
     * receiver clears it when a result for that name arrives.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends. startLoading and the receivers clear it when they
     * start or finish that load.
     */
    private String queuedFileName = "";

    /**
     * Number of downloads started by doDownload that have not yet finished, been cancelled or
     * failed. The service stays foreground while it is above zero, and every decrement clamps it
     * at zero.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds compared by isSaveNeeded with lastSaveTime. Activity newer than the
     * last successful save means the map has unsaved changes.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * URIs with a download in flight, or null when there are none. Every removal site resets it to
     * null once it is empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Reports the outcome of deletions done by a map: success as DELETED, failure as an ERROR that
     * names the key and carries a localized message. onDestroy also uses this listener's identity
     * to find maps still bound to this service.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                String error = getString(R.string.unable_to_delete_file, path);
                broadcastErrorFor(key, error);
            }
        }
    };

    /**
     * Map of the current file. It is replaced by setCurrentFile and by merge loads, and is null
     * after onDestroy, which is why the API methods check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change counts as activity for isSaveNeeded, is broadcast as STATUS_CHANGE, and
     * is passed on to statusListener when one is set.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty names are ignored, and a null map removes the entry. For example,
     * registerMap("a", m) followed by registerMap("a", null) leaves no entry for "a".
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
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
     * Returns null for a null or empty name, before any map has been registered, and for an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores a per-file flag under "notfound_" + filename in the service's private preferences.
     * apply() updates the in-memory preferences at once and writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null, since length() is called on it directly.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        // An empty name is never reported as not found, and unknown names default to false.
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Both times start at 0, so nothing needs saving until some activity is recorded. A save that
     * ends with SAVED sets lastSaveTime to a later time and clears the need.
     */
    private boolean isSaveNeeded() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Called whenever the active download count returns to zero and on destroy. startSave then
     * skips an empty currentFileName or a save already running for it.
     */
    private void saveCurrent() {
        if (isSaveNeeded()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Built once and reused, on the "audio_cache" channel that onCreate creates on Android O and
     * later. Callers set the content text and progress on this shared builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present still leaves a single
     * entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Each broadcast method publishes an AudioCache action with CATEGORY_DEFAULT through the local
     * broadcast manager. Items are identified by FROM_URI or FILE, and cache files by FILENAME.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", key);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", key);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", key);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, so a receiver can turn it back with
     * ItemStatus.valueOf.
     */
    final void broadcastStatus(String key, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnovia.hiebmotiva.extra.STATUS", status.name());
        intent.putExtra("com.ixnovia.hiebmotiva.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance. Because onUnbind returns true,
     * the system calls onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets things up in this order: broadcast manager, notification channel, a usable cacheMap
     * with its status listener, then the four receivers. The broadcast manager must exist before
     * the receivers, because they are registered with it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel. Low importance, with lights,
        // vibration and badge off, keeps the download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY map is replaced with a new one, so the status listener
        // below is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusChangeListener;

        // Each receiver is created and registered at most once per instance. The null checks pair
        // with onDestroy, which unregisters the receivers and sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixnovia.hiebmotiva.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixnovia.hiebmotiva.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixnovia.hiebmotiva.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixnovia.hiebmotiva.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixnovia.hiebmotiva.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixnovia.hiebmotiva.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixnovia.hiebmotiva.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixnovia.hiebmotiva.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFileName, so startSave starts
                // from a state with no save running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixnovia.hiebmotiva.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixnovia.hiebmotiva.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixnovia.hiebmotiva.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
        
    }

    /**
     * Unregisters every receiver before saving. The saver started by saveCurrent therefore reports
     * to no receiver of this instance, and savingFileName has already been cleared.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // Detach listeners because the maps stay reachable through the static registry and would
        // otherwise keep calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Matching on mapListener selects only maps whose delete listener belongs to this
        // instance, and leaves maps bound to another instance untouched.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.deleteListener == mapListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }

        // With cacheMap null, the API methods fall back to defaults: false, an empty path or
        // CacheItem.empty().
        cacheMap = null;
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.ixnovia.hiebmotiva.AudioCache.action.START")) {

        } else if (action.equals("com.ixnovia.hiebmotiva.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSave ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // isSaveNeeded is true.
            if (!onlyIfChanged || (onlyIfChanged && isSaveNeeded())) {
                saveToCache(filename);
            }
        } else if (action.equals("com.ixnovia.hiebmotiva.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Uses the same fallback as SAVE_CACHE. startLoading ignores an empty name or a load
            // already running for it.
            startLoading(filename);
        } else if (action.equals("com.ixnovia.hiebmotiva.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixnovia.hiebmotiva.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY_INTENT");
            // OVERWRITE only skips the already-cached check in doDownload; the request sent to the
            // downloader always carries OVERWRITE false.
            doDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixnovia.hiebmotiva.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FROM_URI");
            // Goes through delete(), whose boolean result is dropped here.
            deleteFromCache(key);
        } 
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves the current map under filename, which may differ from currentFileName. startSave then
     * registers the map under that name as well.
     */
    final void saveToCache(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Registers the map before starting AudioCacheSaver, so the registry holds it by the time the
     * saver runs. A second save for the name already being saved is dropped, not queued. A save
     * for a different name replaces savingFileName, so the receiver then matches only the newer
     * save's result.
     */
    private void startSave(final String filename, final AudioCacheMap whichCache) {
        if (filename != null && filename.length() > 0) {
            if (whichCache != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, whichCache);
                intent.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A plain download with no overwrite and no autoplay; it returns doDownload's result.
     */
    @Override
    public final boolean download(String key) {
        final boolean overwrite = false;
        final boolean autoplay = false;
        final PendingIntent autoPlayIntent = null;
        return doDownload(key, overwrite, autoplay, autoPlayIntent);
    }

    /**
     * Returns true when the key is cached and the item has no path, has no file on disk, or had a
     * delete task started for it. Returns false when there is no map, the key is empty or not
     * cached, or caching is disabled.
     */
    @Override
    public final boolean delete(final String key) {
        boolean ok = false;

        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled()) {
            boolean known = cacheMap.isCached(key);
            if (known) {
                final String path = cacheMap.getPath(key);
                // A cached item with no path is reported as deleted, with no change to the map.
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The callback keeps the map, as onDestroy() may clear cacheMap first.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean ok) {
                                if (ok) {
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.ItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    String error = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorFor(key, error);
                                }
                            }
                        });
                        // ok is set when the task is started, so true means the deletion began,
                        // not that it succeeded. The outcome arrives later as DELETED or ERROR.
                        ok = true;
                        task.execute(path);
                    } else {
                        // A file that is already gone still resets the item to not downloaded and
                        // READY, but no DELETED broadcast is sent.
                        ok = true;
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                    }
                } else {
                    ok = true;
                }
            }
        }

        return ok;
    }

    @Override
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Loads use startService, whereas saves use a foreground start. A load already running for the
     * same name is not restarted. Starting a different name replaces loadingFileName, so
     * CANCELLED, ERROR and FILE_NOT_FOUND results for the earlier name no longer match.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            // Starting the queued name removes it from the queue.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * This accessor and the ones below forward to cacheMap. When it is null they return false or
     * "", or do nothing.
     */
    public final boolean hasItem(String key) {
        boolean ok = false;
        if (cacheMap != null) {
            ok = cacheMap.hasItem(key);
        }
        return ok;
    }

    @Override
    public final void setProgress(String key, int pct) {
        if (cacheMap != null) cacheMap.setProgress(key, pct);
    }

    @Override
    public final boolean isCached(String key) {
        boolean ok = false;
        if (cacheMap != null) {
            ok = cacheMap.isCached(key);
        }
        return ok;
    }

    @Override
    public final String getPath(String key) {
        String file = "";
        if (cacheMap != null) {
            file = cacheMap.getPath(key);
        }
        return file;
    }

    @Override
    public final void setStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(key, downloaded);
    }

    @Override
    public final void setState(String key, CacheItem.State state) {
        if (cacheMap != null) cacheMap.setState(key, state);
    }

    @Override
    public final void setPosition(String key, int position) {
        if (cacheMap != null) cacheMap.setPosition(key, position);
    }

    /**
     * Switches cacheMap to the map registered for filename; if none is registered, it creates and
     * registers an empty map and starts loading it. With mergeCache, the incoming map's merge is
     * called with the outgoing one. An empty filename finds no map and is ignored by registerMap
     * and startLoading, leaving a fresh unregistered map with currentFileName "".
     */
    final void setCurrentFile(final String filename, final boolean mergeCache) {
        AudioCacheMap whichCache = getCacheMap(filename);
        if (whichCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap);
            startLoading(filename);
        } else {
            // Listeners are reattached because a registered map may still point to another
            // instance's listeners, or have had them cleared by onDestroy.
            whichCache.deleteListener = mapListener;
            whichCache.statusListener = statusChangeListener;
            if (mergeCache && cacheMap != null && whichCache != cacheMap) {
                whichCache.merge(cacheMap);
            }
            cacheMap = whichCache;
        }
        currentFileName = filename;
    }

    /**
     * An already pending URI returns true without starting again. The service counts the download
     * and goes foreground only when it starts one. Returns false when there is no map, the URI
     * is empty, or caching is disabled and the file is not already cached.
     */
    public final boolean doDownload(String key, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok = false;

        // A pending URI returns true before the null-map and empty-key checks are reached.
        if (isPendingDownload(key)) {
            ok = true;
        } else {
            if (cacheMap != null) {
                if (key != null && key.length() > 0) {
                    // A cached entry counts only if its file still exists. Otherwise the item
                    // falls through to a fresh download when caching is enabled.
                    if (!overwrite && cacheMap.isCached(key)) {
                        String path = cacheMap.getPath(key);
                        File checkFile = new File(path);
                        if (checkFile.exists()) {
                            // The item is reset to READY and ALREADY_IN_CACHE is broadcast with
                            // its path instead of DOWNLOADED. The autoplay intent is not sent on
                            // this path.
                            cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.ixnovia.hiebmotiva.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", key);
                            intent.putExtra("com.ixnovia.hiebmotiva.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(intent);
                            ok = true;
                        }
                    }

                    if (!ok && CacheSettings.isEnabled()) {
                        cacheMap.setStatus(key, CacheItem.ItemStatus.QUEUED);
                        // Creates the cache directory if it is missing. mkdirs also returns false
                        // when the directory already exists, and its result is not checked.
                        File directory = new File(cacheMap.getDirectory());
                        directory.mkdirs();
                        // A new file name is made and stored for the key before getPath is called,
                        // so TO_PATH points at the new file rather than an earlier one.
                        String filename = cacheMap.makeFileName(key);
                        cacheMap.setFileName(key, filename);
                        String path = cacheMap.getPath(key);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", key);
                        intent.putExtra("com.ixnovia.hiebmotiva.extra.TO_PATH", path);
                        intent.putExtra("com.ixnovia.hiebmotiva.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY", autoplay);
                        // FileDownloaderReceiver reads this same extra from results to decide
                        // whether they belong to the current file or should go to
                        // AudioCacheUpdater.
                        intent.putExtra("com.ixnovia.hiebmotiva.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.ixnovia.hiebmotiva.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.ixnovia.hiebmotiva.extra.OVERWRITE", false);
                        ArrayList<String> notAcceptableMimes = new ArrayList<String>();
                        notAcceptableMimes.add("text/html");
                        intent.putStringArrayListExtra("com.ixnovia.hiebmotiva.extra.UNACCEPTABLE_MIME_TYPES", notAcceptableMimes);
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // Each started download adds one to activeDownloads and (re)enters the
                        // foreground with the shared notification. The receivers reverse both once
                        // the count returns to zero.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        startService(intent);

                        addPendingDownload(key);
                        ok = true;
                    }

                }
            }
        }

        return ok;
    }

    /**
     * Returns false for a null key or a null set.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Wraps delete() for the DELETE action and ignores its result.
     */
    private void deleteFromCache(String key) {
        delete(key);
    }

}
