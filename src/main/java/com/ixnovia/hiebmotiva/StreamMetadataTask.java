/*
 * Runs in the background on the first uri. It points a MediaMetadataRetriever at the uri with an
 * empty header map and hands it to readTags. Any RuntimeException, such as an unreadable source,
 * leaves the tags unread.
 */
package com.ixnovia.hiebmotiva;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class StreamMetadataTask extends AudioTrackInfoTask<String> {

    public StreamMetadataTask(Runnable onDone) {
        super(onDone);
    }

    @Override
    protected Void doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            readTags(retriever);
        } catch (RuntimeException e) {
            // The info is shown without tags
        }
        return null;
    }
}
