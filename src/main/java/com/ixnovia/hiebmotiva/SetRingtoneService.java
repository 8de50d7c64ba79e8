/*
 * Handles each request on the IntentService worker thread. It reads the item, folder and sound
 * type from extras, copies the audio through open into a file, and registers that file in the
 * MediaStore. It then sets the file as the default and reports the outcome by local broadcast. An
 * IOException or RuntimeException at any step ends in the ERROR broadcast.
 */
package com.ixnovia.hiebmotiva;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder for its sound kind, adds it to the MediaStore as that
 * kind and makes it the default sound; broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixnovia.hiebmotiva.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            // Alarm and notification get their own public folders; any other type value goes to
            // Ringtones.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked: if the folder cannot be made, opening the output file
            // throws and the result is ERROR.
            dir.mkdirs();
            String path = AudioItem.stripQuery(item.uri);
            // The name is the text after the last slash. For example, "tone.wav" has no slash, so
            // lastIndexOf gives -1 and the whole string is kept.
            File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
            // Both streams are closed before the MediaStore entry is made, so the file is complete
            // when it is registered.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            // From Android 10 the MediaStore takes a folder, no longer a path
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Each flag is true only for its own type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri becomes an IOException so that it ends in the same ERROR path.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A receiver's filter must list CATEGORY_DEFAULT, since every category on the intent has
        // to match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset track comes from the playlist's folder in the assets, any other from the web.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "tones" and uri "bell.wav" the asset path is "tones/bell.wav"; a null or
            // empty folder uses the uri alone.
            return getAssets().open((folder != null && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri);
        }
        // Any non-asset uri is opened as a URL; its IOException reaches onHandleIntent and becomes
        // ERROR.
        return new URL(item.uri).openStream();
    }
}
