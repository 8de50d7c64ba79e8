/*
 * Builds small playlists directly with Playlist.Builder or Playlist.Expander, with no activity. It
 * checks the values next and previous return and the current index they leave behind. The
 * remote-list case gets its M3U and PLS files from a LoopbackServer.
 */
package com.ixnovia.hiebmotiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The playlist rules that playback rests on: indexes, play order and expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three asset names under one folder, with empty title, description and type arrays; getUri
     * later returns the bare names, not joined to the folder.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.assetPath = "folder";
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[0], new String[0], new String[0]);
        return builder.build();
    }

    @Test
    public void indexesOutsideTheListHaveNoItem() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertEquals("c.wav", playlist.getUri(2));
        assertFalse(playlist.isCurrent(-1));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.isCurrent(1));
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsAFinishedTrack() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        // With repeat off on the last track, completion gives -1 and keeps index 2, while a manual
        // next wraps to 0 and makes it current.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The index is now 0 from the manual step, so one-track repeat gives 0 again on
        // completion, while a manual next still moves on to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void previousWrapsFromTheFirstToTheLast() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        // Previous moves the current index: from 0 it wraps to 2, then steps back to 1.
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());
    }

    @Test
    public void shuffledPlayFollowsTheOrderFromTheCurrentTrack() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling puts the current track first in the order, so next follows the order from
        // there.
        assertEquals(1, playlist.shuffleOrder.get(0).intValue());
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(playlist.shuffleOrder.get(2).intValue(), playlist.next(Playlist.AdvanceReason.MANUAL));
        // At the end of the order with repeat off, completion gives -1 and leaves the last entry
        // current, so previous returns the second entry of the order.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.previous());
    }

    @Test
    public void expansionFillsEmptyEntriesWithTheDefaults() {
        Playlist.Expander expander = new Playlist.Expander("list", "List");
        expander.basePath = "folder";
        expander.defaultTitle = "Untitled";
        expander.defaultDescription = "No description";
        expander.defaultTrackType = "asset";
        // Empty strings take the expander's defaults. The first entry gets the default title,
        // description and asset type, while the second keeps Radio and its live type.
        Playlist playlist = expander.expand(new String[] { "a.wav", "http://host/live" },
                new String[] { "", "Radio" }, new String[] { "", "" }, new String[] { "", "live" }).build();
        assertEquals("list", playlist.id);
        assertEquals("folder", playlist.folder);
        AudioItem asset = playlist.getItem(0);
        assertEquals("Untitled", asset.title);
        assertEquals("No description", asset.description);
        assertTrue(asset.isAsset());
        assertTrue(playlist.getItem(1).source.isLive());
        assertEquals(Playlist.Expander.State.DONE, expander.state);
    }

    @Test
    public void remotePlaylistsAreReplacedByTheirTracks() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            String m3u = server.serve("/lists/one.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:120,First Song\nfirst.mp3\nhttp://other.host/second.mp3\n"
                            .getBytes(StandardCharsets.UTF_8), null);
            String pls = server.serve("/two.pls", "audio/x-scpls",
                    "[playlist]\nFile2=b.mp3\nTitle1=Song A\nFile1=a.mp3\nNumberOfEntries=2\n"
                            .getBytes(StandardCharsets.UTF_8), null);
            Playlist.Expander expander = new Playlist.Expander("list", "List");
            Playlist playlist = expander.expand(new String[] { m3u, "local.wav", pls, server.url("/missing.m3u") },
                    new String[4], new String[4], new String[] { "m3u", "asset", "pls", "m3u" }).build();
            // Five items: two from the M3U, the local file, two from the PLS, and none from the
            // missing list, which answers 404.
            assertEquals(5, playlist.size());
            // A relative entry is resolved against the list's own folder, /lists/, while an
            // absolute entry is kept as it is.
            assertEquals(server.url("/lists/first.mp3"), playlist.getUri(0));
            assertEquals("First Song", playlist.getItem(0).title);
            assertEquals("http://other.host/second.mp3", playlist.getUri(1));
            assertEquals("local.wav", playlist.getUri(2));
            // PLS entries go by their File number, not by line order, so a.mp3 comes before b.mp3,
            // and Title1 names File1.
            assertEquals(server.url("/a.mp3"), playlist.getUri(3));
            assertEquals("Song A", playlist.getItem(3).title);
            assertEquals(server.url("/b.mp3"), playlist.getUri(4));
        }
    }

    @Test
    public void aCancelledExpansionStopsBetweenEntries() {
        Playlist.Expander expander = new Playlist.Expander("list", "List");
        expander.cancel();
        // Cancelled before it starts, the expander adds no entry; null title, description and type
        // arrays are passed, and the result is empty all the same.
        Playlist playlist = expander.expand(new String[] { "a.wav" }, null, null, null).build();
        assertEquals(0, playlist.size());
        assertTrue(expander.isCancelled());
    }
}
