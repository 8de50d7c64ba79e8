/*
 * Background service that loads a saved cache map from private app storage and hands it to
 * AudioCacheService under its file name. The outcome is reported as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the file name and the
 * MERGE_AND_DELETE flag so the receiver can act on them.
 */
package com.ixnovia.hiebmotiva;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and registers its map under that name before it
 * broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is passed back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the app has no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The file holds the binary form written by AudioCacheMap.write; the stream is closed
        // whether reading succeeds or throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered before the broadcast is sent, so a receiver of LOADED can look
            // it up at once.
            AudioCacheService.registerMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixnovia.hiebmotiva.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", filename);
        broadcast.putExtra("com.ixnovia.hiebmotiva.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixnovia.hiebmotiva.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
