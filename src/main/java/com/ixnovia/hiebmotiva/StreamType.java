/*
 * Has the single value STREAM, which PodcastPreferences always returns.
 */
package com.ixnovia.hiebmotiva;

/**
 * How audio reaches the player.
 */
public enum StreamType {
    STREAM
}
