/*
 * Holds one track's cache entry: its file name, download status and progress, and its play state
 * and saved position. The two enums split play state from download status.
 */
package com.ixnovia.hiebmotiva;

/**
 * A track's entry in the download cache.
 */
public class CacheItem {

    /**
     * What the track is doing: being downloaded, downloaded, or being played.
     */
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Where the track's download stands.
     */
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The file's name in the cache folder; "" before a download was started.
     */
    public String filename = "";
    public boolean downloaded;
    /**
     * State covers download and play; status follows only the download, from READY through to
     * DOWNLOADED, CANCELLED or ERROR.
     */
    public State state = State.NONE;
    public ItemStatus status = ItemStatus.READY;
    public int progress;
    /**
     * Where play of the track was left, in milliseconds.
     */
    public int position;

    /**
     * A new entry for a track the cache does not know.
     */
    public static CacheItem empty() {
        // Every field keeps its default: empty filename, not downloaded, NONE, READY, progress and
        // position 0.
        return new CacheItem();
    }
}
