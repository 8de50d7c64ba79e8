/*
 * Ignores the context and returns STREAM, the only StreamType value.
 */
package com.ixnovia.hiebmotiva;

import android.content.Context;

/**
 * Playback preferences. Tracks are always streamed: no other stream type is offered.
 */
public class PodcastPreferences {
    static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
