/*
 * Contract for the download cache service. It covers starting and removing downloads, reading
 * entries and paths, and writing an entry's status, progress, state, downloaded flag and playback
 * position.
 */
package com.ixnovia.hiebmotiva;

/**
 * What players and screens ask of the download cache. Keys are the tracks' URIs.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    boolean download(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    void setProgress(String key, int pct);

    boolean isCached(String key);

    String getPath(String key);

    void setStatus(String key, CacheItem.ItemStatus status);

    void setDownloaded(String key, boolean downloaded);

    void setState(String key, CacheItem.State state);

    void setPosition(String key, int position);
}
