/*
 * Playback service that drives one MediaPlayer at a time, controlled by start intents for play,
 * pause, stop, next and previous and by bound screens. It binds AudioCacheService to play
 * downloaded copies and to keep and resume per-track positions; otherwise it opens the track from
 * the playlist's asset folder or streams its URI. Every state change is mirrored into the playlist
 * and announced as a local broadcast. A PLAY for a playlist it doesn't hold waits until
 * onPlaylistLoaded reports that playlist, then runs on the main thread.
 */
package com.ixnovia.hiebmotiva;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. Screens bind it and hand it their playlist, then start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it tells them what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared, and only then is the player queried.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.ixnovia.hiebmotiva.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixnovia.hiebmotiva.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixnovia.hiebmotiva.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixnovia.hiebmotiva.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixnovia.hiebmotiva.audio.action.PREVIOUS";
    private static final String EXTRA = "com.ixnovia.hiebmotiva.extra.";
    private static final String BROADCAST = "com.ixnovia.hiebmotiva.broadcast.";

    /**
     * The running service, for the playlist manager's calls from its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Main-thread handler that brings worker-thread callbacks onto the thread where the player and
     * state are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * The track the player has, null when stopped.
     */
    private AudioItem currentItem;
    /**
     * True only when the current track plays from its URI over the network rather than from a
     * cached file or an asset.
     */
    private boolean streaming;
    /**
     * Where the current track resumes when auto-resume is on.
     */
    public int resumePosition;
    private boolean autoResume = true;
    /**
     * Where onPrepared seeks before starting, worked out in play; 0 starts at the beginning.
     */
    private int startPosition;
    private AudioCacheApi cache;
    /**
     * Set by a PLAY for a playlist not yet held; onPlaylistReady plays pendingTrackIndex once a
     * playlist with this id arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache stays null until this connection completes, so every use is guarded, and
            // without it there is no saved position and no cached file.
            cache = (AudioCacheApi) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Plays the track a PLAY request waited for, once its playlist has been loaded. Called on the
     * playlist manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistReady(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist is handled exactly as a freshly loaded one.
        onPlaylistLoaded(expanded);
    }

    private void onPlaylistReady(Playlist loaded) {
        // Ignores playlists that are not the awaited one or lack the awaited index; e.g. a pending
        // index of 5 on a 3-track playlist plays nothing and stays pending.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)
                && loaded.isValidIndex(pendingTrackIndex)) {
            int trackIndex = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(loaded);
            // The awaited track starts at its beginning rather than at a saved position.
            autoResume = false;
            play(trackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Binding creates the cache service if needed; the binding is released in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first so onPlaylistLoaded stops posting work to this instance.
        instance = null;
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Next and previous are ignored until a playlist is set; the playlist picks the index,
            // and skipTo decides whether to play it.
            skipTo(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            skipTo(playlist.previous());
        }
        // The system does not restart the service after killing it, so playback is not restored.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or the current track without it. A PLAYLIST_ID this service doesn't
     * hold sends PLAYLIST_LOAD_INTENT, and the track plays once that playlist is loaded.
     */
    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
        // Without TRACK_INDEX it plays the current track, or track 0 when there is no playlist or
        // no current index; e.g. a current index of -1 gives 0.
        int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", Math.max(currentIndex, 0));
        // A PLAY with no PLAYLIST_ID, or with the id already held, plays at once on the current
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            return;
        }
        play(trackIndex);
    }

    /**
     * A paused track resumes where it was; a track already playing goes on. Any other starts at
     * resumePosition, or else where it was left last, unless auto-resume was turned off for it.
     */
    private void play(int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // The same track on a live player only moves the index, so another entry with the same URI
        // doesn't restart playback.
        if (AudioItem.isSameTrack(item, currentItem) && state != State.Stopped) {
            playlist.setCurrentIndex(trackIndex);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        // Saves the outgoing track's position before currentItem is replaced; it reads the old
        // player, so it must come before releasePlayer.
        keepPosition();
        playlist.setCurrentIndex(trackIndex);
        currentItem = item;
        // E.g. with auto-resume on, resumePosition 0 and a cached position of 42000, playback
        // starts at 42000 ms; with auto-resume off it always starts at 0.
        startPosition = !autoResume ? 0 : (resumePosition > 0) ? resumePosition
                : (cache != null) ? cache.getItem(item.uri).position : 0;
        // Both overrides apply to one start only, so the next track gets the default unless a
        // caller sets them again.
        resumePosition = 0;
        autoResume = true;
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached copy is used only while its file still exists; otherwise the asset or the
            // network source is used.
            String cachedPath = (cache != null && cache.isCached(item.uri)) ? cache.getPath(item.uri) : "";
            streaming = false;
            if (!cachedPath.isEmpty() && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one; e.g. folder
                // "music" and URI "a.mp3" open "music/a.mp3".
                try (AssetFileDescriptor file = getAssets().openFd(
                        (folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri)) {
                    // The descriptor is closed as soon as the data source has been set.
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(State.Preparing);
            // Preparation ends in onPrepared, or in onError when it fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            resumePosition = player.getCurrentPosition();
            keepPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (state != State.Stopped) {
            // The position is saved while the player is still prepared, before it is released.
            keepPosition();
            releasePlayer();
            currentItem = null;
            setState(State.Stopped);
        }
    }

    /**
     * After next or previous: a stopped player only moves its current track, any other plays it.
     */
    private void skipTo(int trackIndex) {
        if (state == State.Stopped) {
            // Re-sends Stopped so listeners can refresh for the moved index without playback
            // starting.
            setState(State.Stopped);
        } else {
            autoResume = false;
            play(trackIndex);
        }
    }

    /**
     * Keeps where the current track was left in its cache entry.
     */
    private void keepPosition() {
        // Only a prepared player has a position worth keeping; nothing is saved while Preparing.
        if (cache != null && currentItem != null && isPrepared()) {
            cache.setPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The track can't be played: the player stops and says why.
     */
    private void fail() {
        // The title is read before currentItem is cleared so the message can name the track.
        String title = getNowPlayingText();
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        send(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so holders of the playlist alone can show it.
            playlist.playerState = newState;
        }
        if (newState == State.Preparing) {
            // Preparing marks a new track, so listeners get TRACK_CHANGED and the new now-playing
            // text before the state change.
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
            Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
            send(text);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Seeks before starting so playback begins at the chosen position.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the repeat and shuffle modes choose what plays next; nothing does after
     * the last track with repeat off.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (cache != null && currentItem != null) {
            // A finished track starts from the beginning next time.
            cache.setPosition(currentItem.uri, 0);
        }
        // The next index is taken before the player is released; a negative index ends playback.
        int nextIndex = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        releasePlayer();
        currentItem = null;
        if (nextIndex >= 0) {
            autoResume = false;
            play(nextIndex);
        } else {
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes the player's current state at once.
            playlist.playerState = state;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True once the track is loaded: playing or paused.
     */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        // streaming is not reset when playback stops, so the state check keeps a stopped player
        // from reporting it.
        return streaming && state != State.Stopped;
    }

    public int getCurrentPosition() {
        // Gives -1 when no track is loaded, since the player may not exist then.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast is sent only when the seek was applied.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        }
    }

    /**
     * The title of the track the player has, its URI when it has no title, "" for none.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Turning it off makes the next play start at 0, and play turns it back on.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
