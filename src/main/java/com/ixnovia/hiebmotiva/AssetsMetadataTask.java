/*
 * Background task that points a MediaMetadataRetriever at an asset's region of the app package and
 * hands it to the base class's readTags; the onDone callback goes to AudioTrackInfoTask.
 */
package com.ixnovia.hiebmotiva;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the assets.
 */
public class AssetsMetadataTask extends AudioTrackInfoTask<AssetFileDescriptor> {

    public AssetsMetadataTask(Runnable onDone) {
        super(onDone);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used. Try-with-resources closes it whether the tags were
        // read or reading failed.
        try (AssetFileDescriptor file = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // The info is shown without tags
        }
        return null;
    }
}
