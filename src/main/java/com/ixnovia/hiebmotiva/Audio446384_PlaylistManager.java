/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a stored playlist
 * file and checks its age, an expand intent builds a fuller playlist from four string-array
 * resources, and a save intent writes the current playlist to a private file. Expand and save both
 * work on the static currentPlaylist, so a successful load, an earlier expand or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so the static status queries work from any context. Results
 * go out as local broadcasts, and failures carry the status name. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through shared volatile fields.
 */
package com.ixnovia.hiebmotiva;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist on its worker thread, reporting
 * each result as a local broadcast. The status is also stored in shared preferences so the static
 * status queries work without a service instance.
 */
public class Audio446384_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds only the last status. Both setStatus and readStatus must
     * use it for the static queries to see what the worker wrote.
     */
    private static final String PREFS_NAME = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager";
    private static final String MM_PREFS_STATUS = "STATUS";
    /**
     * Used as the default maximum age when a load intent carries no age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private static final String ACTION_LOAD = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast strings, so getPackagePrefix
     * does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.ixnovia.hiebmotiva.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixnovia.hiebmotiva.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixnovia.hiebmotiva.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixnovia.hiebmotiva.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixnovia.hiebmotiva.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixnovia.hiebmotiva.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixnovia.hiebmotiva.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixnovia.hiebmotiva.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixnovia.hiebmotiva.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever file object is being read or written. onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread so the running read or write can see it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel intent, and never cleared by the shown code. Every later load or expand
     * on this instance therefore reports a cancelled result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. The worker replaces it after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio446384_PlaylistManager() {
        /**
         * The IntentService class creates a worker thread that handles incoming
         * Intents on a separate thread from that of the application's main thread.
         *
         */
        super("Audio446384_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted.
     */
    static Intent createLoadIntent(Context c, String fname) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio446384_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fname);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored value must match a PlaylistStatus
     * constant name, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(MM_PREFS_STATUS))
            status = PlaylistStatus.valueOf(sharedPref.getString(MM_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = readStatus(cw);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field first, so broadcasts built right after this call carry the new status.
     * commit writes synchronously, so a later readStatus from another thread sees the value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPref = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(MM_PREFS_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell apart missing files, load errors, cancellations and save
     * failures. The file name and playlist id are attached only when known.
     */
    private void broadcastError(String fname, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fname != null)
            i.putExtra(EXTRA_FILENAME,fname);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null on every path except a fresh load. In that case status is FRESH and
     * AudioService has already been told about the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before the read, so a slow read does not add to the file's
                // measured age.
                long currentTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // If the read ends cancelled or in ERROR state without throwing, no status is set
                // here, and the caller's LOADING status stays in place.
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.State.ERROR) {
                    long age = currentTime - playlistFile.timestamp;
                    // Example: maxAge is 86400000 and the file timestamp is two days old, so age
                    // is 172800000 and the file is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. No playlist is built in either case.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                    DataOutputStream dos = null;
                    try {
                        // openFileOutput in MODE_PRIVATE replaces any existing file of this name
                        // in the app's private files directory.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    } catch (IOException ioe) {
                        // The file state is marked ERROR before rethrowing, so anything watching
                        // playlistFile sees the failure. The finally block still flushes and
                        // closes the stream.
                        playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                        throw ioe;
                    } finally{
                        if (dos != null) {
                            try {
                                dos.flush();
                                dos.close();
                            } catch (IOException ioe) {
                                throw ioe;
                            }
                        }
                    }
                    // Reached only when both the write and the close succeeded. Any IOException
                    // skips to the catch below and ends in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued. This lets a cancel take effect while a
     * long load or expand is still running on the worker. The cancel intent itself is still queued
     * and is a no-op in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without an age extra, files older than one day count as stale. createLoadIntent
                // always passes 0, which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                Playlist p = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that landed mid-read is
                    // reported as CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        // broadcast to the main thread that the playlist has been loaded
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver calling getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = p;
                        i.putExtra(EXTRA_FILENAME,filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // broadcast to the main thread that the playlist was not loaded
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING when the read stopped without throwing.
                        i.putExtra(EXTRA_STATUS,status.name());
                        i.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = p.id;
                // Missing resource id extras default to 0, which getStringArray cannot resolve.
                int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save runs only when the flag is set and the file name is not empty. A null name
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean afterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {

                    Resources resources = getResources();
                    if (resources != null) {
                        // Published in the volatile field before expand runs, so a cancel intent
                        // arriving on the main thread can stop it.
                        expander = new Playlist.Expander(p.id,p.title);
                        if (expander != null) {
                            String[] playlistItems = resources.getStringArray(playlistFilesResId);
                            String[] items = resources.getStringArray(playlistTitlesResId);
                            String[] itemDescriptions = resources.getStringArray(playlistDescriptionsResId);
                            String[] types = resources.getStringArray(playlistTypesResId);
                            // The expanded playlist inherits base path and defaults from the
                            // current playlist, so entries without their own title, description or
                            // type get those values.
                            expander.basePath = p.basePath;
                            expander.defaultDescription = p.defaultDescription;
                            expander.defaultTitle = p.defaultTitle;
                            expander.defaultTrackType = p.defaultTrackType;
                            playlist = expander.expand(playlistItems, items, itemDescriptions,
                                    types).build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expansion reports
                // CANCELLED_EXPANDING and not ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // broadcast to the main thread that the playlist has been expanded
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one. A later save intent writes
                    // this version.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                    if (afterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, then finishes with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A write still in progress while status is SAVING is left alone, so destroying the
        // service does not cut a save short. Reads and other writes are marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.READING ||
                        playlistFile.state == Playlist.PlaylistFile.State.WRITING))
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING ||
                    expander.state == Playlist.Expander.State.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Common prefix of all action and broadcast strings. Callers can use it to build matching
     * intent filters.
     */
    public static String getPackagePrefix() {
        return "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.";

    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later expand or save intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
