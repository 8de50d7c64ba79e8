/*
 * Base for background tasks that read a track's title, artist, album and year with
 * MediaMetadataRetriever. A subclass supplies doInBackground, which hands its prepared retriever
 * to readTags. The four fields are then read by the Runnable given at construction, which
 * onPostExecute runs on the main thread.
 */
package com.ixnovia.hiebmotiva;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread, then runs its Runnable, whether the fetch
 * worked or failed. A cancelled task runs nothing.
 */
public abstract class AudioTrackInfoTask<Source> extends AsyncTask<Source, Void, Void> {
    /**
     * Runs once, on the main thread, after doInBackground returns or throws nothing.
     */
    private final Runnable onDone;
    /**
     * Each tag field stays null when the track has no such tag, since extractMetadata returns null
     * for a missing key.
     */
    String title;
    String artist;
    String album;
    String year;

    AudioTrackInfoTask(Runnable onDone) {
        this.onDone = onDone;
    }

    /**
     * Reads the tags of the file the retriever was given, then releases it.
     */
    void readTags(MediaMetadataRetriever retriever) {
        try {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            try {
                // Release sits in finally so the retriever is freed even when a read throws; its
                // own failure is swallowed so it can't replace that exception.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        onDone.run();
    }
}
