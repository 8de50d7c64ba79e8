/*
 * Table of cache entries for one file. Each entry is a CacheItem holding the downloaded file's
 * name, a downloaded flag, a state, a download status, progress and playback position. Setters
 * create entries on demand through obtain, while readers return an empty CacheItem for unknown
 * keys, so lookups never add entries. setStatus keeps state in step with status and notifies
 * statusListener. write and read give the binary form used by AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater, and merge folds a second map in.
 */
package com.ixnovia.hiebmotiva;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by the track's URI. It is read on the main thread and by
 * the cache's workers, so it is safe for concurrent use.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Null by default, and read creates maps with no listeners, so a loaded map reports nothing
     * until a listener is set.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the key, made when it is missing. A null key gets an entry that is not
     * kept.
     */
    private CacheItem obtain(String key) {
        // ConcurrentHashMap rejects null keys, so a null key gets a throwaway entry whose writes
        // are lost.
        if (key == null) {
            return CacheItem.empty();
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the track has been downloaded.
     */
    public boolean isCached(String key) {
        // hasItem rules out a null key before get, which would reject it.
        return hasItem(key) && items.get(key).downloaded;
    }

    /**
     * The entry for the key, or an empty one that is not kept.
     */
    public CacheItem getItem(String key) {
        return hasItem(key) ? items.get(key) : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.ixnovia.hiebmotiva/audio_cache").getPath();
    }

    /**
     * The path of the track's file in the cache folder; "" when it has no file name.
     */
    public String getPath(String key) {
        String filename = getItem(key).filename;
        // An unknown key gets an empty entry, so the entry's file name decides; AudioService tests
        // the result with isEmpty before opening it.
        return filename.isEmpty() ? "" : new File(getDirectory(), filename).getPath();
    }

    /**
     * A file name for the track: its URI's last segment, made unique by the URI's hash, e.g.
     * "http://host/a/b.mp3?x=1" gives "<hash>_b.mp3".
     */
    public String makeFileName(String key) {
        String path = AudioItem.stripQuery(key);
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. "my song.mp3" becomes "my_song.mp3".
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the full key with its query, so URIs that differ only in the query get
        // different names.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public void setFileName(String key, String filename) {
        obtain(key).filename = filename;
    }

    /**
     * A track no longer downloaded leaves the DOWNLOADED state.
     */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        item.downloaded = downloaded;
        // Only DOWNLOADED falls back; a QUEUED or DOWNLOADING state is kept when the flag is
        // cleared.
        if (!downloaded && item.state == CacheItem.State.DOWNLOADED) {
            item.state = CacheItem.State.NONE;
        }
    }

    /**
     * Sets the download status, moves the state with it and tells the status listener.
     */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        CacheItem item = obtain(key);
        item.status = status;
        switch (status) {
            case QUEUED:
                item.state = CacheItem.State.QUEUED;
                break;
            case DOWNLOADING:
                item.state = CacheItem.State.DOWNLOADING;
                break;
            case DOWNLOADED:
                item.state = CacheItem.State.DOWNLOADED;
                break;
            // Any status other than these three resets the state to NONE.
            default:
                item.state = CacheItem.State.NONE;
                break;
        }
        if (statusListener != null) {
            // The listener runs on whichever thread changed the status, after the entry has been
            // updated.
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setState(String key, CacheItem.State state) {
        obtain(key).state = state;
    }

    public void setProgress(String key, int pct) {
        obtain(key).progress = pct;
    }

    public void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    /**
     * Takes the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // Entries already here win. Taken entries are the other map's own objects, so later
        // changes to one show in both maps.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // A copy is taken first so the count written matches the records that follow, even if the
        // live map changes meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Status and progress are not stored, so a reloaded entry keeps only its file name,
            // flag, state and position.
            out.writeUTF(item.filename);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // Records are read in the order write produced them: key, file name, flag, state name,
        // position; e.g. a count of 2 reads two such records.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtain(in.readUTF());
            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // An unknown state name means the data doesn't match this format, so it surfaces
                // as an IOException like any other read failure.
                item.state = CacheItem.State.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.position = in.readInt();
        }
        return map;
    }
}
