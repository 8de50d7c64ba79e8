/*
 * Foreground service that saves a cache map. Each request names a file, and the map registered
 * with AudioCacheService under that name is written to private app storage in AudioCacheMap's
 * format. A local broadcast ending in SAVED or ERROR then reports the result with the file name.
 * Its startForeground and write helpers are also used by AudioCacheUpdater.
 */
package com.ixnovia.hiebmotiva;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app file and broadcasts SAVED, or ERROR when
 * no map is registered or the file can't be written. It runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows its notification at once.
     */
    static void startForeground(Service service) {
        // Uses the audio_cache notification channel, and every service calling this posts under
        // the same notification id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the service is in the foreground before the first request is
        // handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A file name with no registered map leaves nothing to write and is reported as ERROR.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        Intent broadcast = new Intent("com.ixnovia.hiebmotiva.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
