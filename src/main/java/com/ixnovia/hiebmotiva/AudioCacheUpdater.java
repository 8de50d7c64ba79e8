/*
 * Foreground service that marks one track as downloaded in a named cache file. It uses the map
 * registered with AudioCacheService when there is one; otherwise it reads the file, or starts an
 * empty map, and registers that. It then records the file name, flag and status and writes the
 * whole file back.
 */
package com.ixnovia.hiebmotiva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the one in use, saves that file and broadcasts SAVED with the extras it got, or
 * ERROR. It runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.KEY");
        String path = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that doesn't exist yet starts as an empty map, so the first download
                    // recorded for it creates the file.
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.registerMap(filename, map);
            }
            // Only the file name is kept, and getPath later resolves it inside the cache folder;
            // e.g. ".../audio_cache/ab12_x.mp3" keeps "ab12_x.mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setStatus also moves the state to DOWNLOADED and tells the map's status listener, if
            // it has one.
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixnovia.hiebmotiva.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, are copied so the receiver knows which track
        // was recorded.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
