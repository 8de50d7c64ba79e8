/*
 * Describes a playlist track by URI, title, description, source and tag fields, and decides how it
 * is fetched and compared. Source.of picks the source from a playlist type string and the URI.
 * isAsset, isDownloadable and stripQuery let the player and the cache choose between an asset, a
 * cached file and the network. isSameTrack matches tracks loosely, while equals compares every
 * field; parcel fields are written and read in one fixed order.
 */
package com.ixnovia.hiebmotiva;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: a file in the playlist's assets folder, a file on the web, or a
     * live stream.
     */
    public enum Source {
        ASSET, WEB, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The source for a track type from the playlist resources ("asset", "web", "live"). A
         * web URI is never an asset, whatever its type says.
         */
        static Source of(String trackType, String uri) {
            if ("live".equalsIgnoreCase(trackType)) {
                return LIVE;
            }
            return (isWebUri(uri) || "web".equalsIgnoreCase(trackType)) ? WEB : ASSET;
        }
    }

    /**
     * Every call to empty() returns this one instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    /**
     * Tags default to empty strings rather than null, and the constructor leaves them to be
     * assigned later.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean hasWebUri() {
        return isWebUri(uri);
    }

    public boolean isAsset() {
        // A track marked ASSET but holding a web URI is still not treated as an asset.
        return source == Source.ASSET && !hasWebUri();
    }

    /**
     * Only files on the web can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return hasWebUri();
    }

    /**
     * The URI without its query, e.g. "a.mp3?t=1" gives "a.mp3".
     */
    public static String stripQuery(String uri) {
        int queryPos = uri.indexOf('?');
        // A URI without '?' comes back unchanged.
        return (queryPos >= 0) ? uri.substring(0, queryPos) : uri;
    }

    /**
     * Two items are the same track when their URIs match, ignoring query and case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && stripQuery(a.uri).equalsIgnoreCase(stripQuery(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashes only the URI, which equal items always share, so the hash stays consistent with
        // equals.
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The write order must match createFromParcel exactly. The source travels as its name, so
        // it must not be null here.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
