/*
 * Each test builds a fresh AppHost and LoopbackServer and opens the screen with row 2 pointed at a
 * served copy of track. It drives the cache through PlayerTest.choose on a row or through intents,
 * then checks the cache service, the files on disk and the collected broadcasts. The service is
 * always fetched through host.service, so checks see the instance the app bound to. Most tests
 * act, settle and assert; the cancel test instead hands over starts without settling, so its
 * downloads stay in flight.
 */
package com.ixnovia.hiebmotiva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache, from the audio screen and from other callers' intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String CACHE = "com.ixnovia.hiebmotiva.AudioCache.";
    /**
     * JUnit builds a new instance per test, so each test starts with reset statics and no
     * services.
     */
    private final AppHost host = new AppHost();
    private final LoopbackServer server;
    /**
     * 300000 bytes whose values are the index cast to a byte (byte 300 holds 44), so a chunk out
     * of place changes the content.
     */
    private final byte[] track = new byte[300000];
    private Audio446384 activity;
    private String uri;

    public CacheTest() throws Exception {
        server = new LoopbackServer();
        for (int index = 0; index < track.length; index++) {
            track[index] = (byte) index;
        }
    }

    /**
     * Closes the server after every test, whether it passed or failed.
     */
    @After
    public void stopServer() {
        server.close();
    }

    private AudioCacheService cache() {
        // A cache service that settle stopped and removed is rebuilt on the next call here.
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    /**
     * Opens the screen with the web track (row 2) served at the path.
     */
    private void open(String path, String contentType, Long pauseMillis) {
        activity = host.launch();
        // The served uri replaces row 2's uri after launch has settled, so the playlist object
        // already exists to change.
        uri = server.serve(path, contentType, track, pauseMillis);
        ScreenTest.playlist(activity).getItem(2).uri = uri;
    }

    private List<Intent> cacheBroadcasts() {
        List<String> actions = new ArrayList<String>();
        // Only broadcasts sent after this call are collected.
        for (String event : new String[] { "DOWNLOADED", "SAVED", "LOADED", "DELETED", "ERROR", "CANCELLED" }) {
            actions.add(CACHE + "broadcast." + event);
        }
        return host.broadcasts(actions.toArray(new String[0]));
    }

    private static boolean saw(List<Intent> broadcasts, String event) {
        return broadcasts.stream().anyMatch(intent -> intent.getAction().equals(CACHE + "broadcast." + event));
    }

    private static AudioCacheMap mapWith(String key, String filename, boolean downloaded) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(key, filename);
        map.setDownloaded(key, downloaded);
        return map;
    }

    @Test
    public void downloadWritesTheFileAndSavesTheCache() throws Exception {
        open("/city_walk.mp3", "audio/mpeg", null);
        // A download refused for want of storage leaves no count that would keep the save back
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PlayerTest.choose(activity, 2, 12);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PlayerTest.choose(activity, 2, 12);
        // Checked before any settle, while the download is still pending.
        assertEquals(R.id.audio_download_notification, shadowOf(cache()).getLastForegroundNotificationId());
        // A download already pending is not started twice
        assertTrue(cache().download(uri));
        // Counts every recorded start whose class name ends in FileDownloader, the refused attempt
        // included.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().endsWith(".FileDownloader")).count());
        host.settle();
        assertTrue(cache().isCached(uri));
        // The downloaded file must match the served bytes exactly.
        assertArrayEquals(track, Files.readAllBytes(new File(cache().getPath(uri)).toPath()));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // The cache file saved to disk, read back, also records the download.
        assertTrue(AudioCacheLoader.read(activity, "audio_cache.dat").isCached(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        open("/city_walk.mp3", "audio/mpeg", null);
        PlayerTest.choose(activity, 2, 11);
        host.settle();
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(uri, player.getCurrentItem().uri);
        // After choice 11 and a settle, the player holds the row's uri and is not streaming.
        assertFalse(player.isStreaming());
    }

    @Test
    public void aPlayForAPlaylistThePlayerLacksLoadsItFirst() {
        open("/city_walk.mp3", "audio/mpeg", null);
        AudioService player = (AudioService) host.service(AudioService.class.getName());
        // Leaves the player without a playlist, so the play must load one.
        player.setPlaylist(null);
        PlayerTest.choose(activity, 2, 11);
        host.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("City Walk", player.getNowPlayingText());
        // isSame ties the player's list to the screen's list.
        assertTrue(player.getPlaylist().isSame(ScreenTest.playlist(activity)));

        // Without a saved list the load gives way to an expansion, which plays the waiting track
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        player.setPlaylist(null);
        assertTrue(new File(activity.getFilesDir(), "Audio446384_playlist.json").delete());
        // A new path, so the track is not already cached from the first half of the test.
        ScreenTest.playlist(activity).getItem(2).uri = server.serve("/other.mp3", "audio/mpeg", track, null);
        PlayerTest.choose(activity, 2, 11);
        host.settle();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("City Walk", player.getNowPlayingText());
    }

    @Test
    public void cancelStopsAQueuedOrARunningDownload() throws Exception {
        // Row 2 gets /slow.mp3 and row 1 a second served path.
        open("/slow.mp3", "audio/mpeg", 20L);
        List<Intent> seen = cacheBroadcasts();
        String queued = server.serve("/queued.mp3", "audio/mpeg", track, null);
        ScreenTest.playlist(activity).getItem(1).uri = queued;
        PlayerTest.choose(activity, 2, 12);
        PlayerTest.choose(activity, 1, 12);
        // settleStarts only hands the intents over; the downloads run on without a settle.
        host.settleStarts();
        // Polls up to 500 times at 20 ms, about 10 s, idling the main looper each round so that
        // state changes posted there reach the map.
        for (int wait = 0; cache().cacheMap.getState(uri) != CacheItem.State.DOWNLOADING; wait++) {
            assertTrue("no download started: " + cache().cacheMap.getState(uri), wait < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Choice 13 on row 1 must cancel the queued download while the running one goes on.
        PlayerTest.choose(activity, 1, 13);
        host.settleStarts();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getItem(queued).status);
        assertEquals(CacheItem.State.DOWNLOADING, cache().cacheMap.getState(uri));

        // The same choice on row 2, then a settle, must cancel the running download, leave neither
        // file, and send no DOWNLOADED.
        PlayerTest.choose(activity, 2, 13);
        host.settle();
        assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getItem(uri).status);
        assertFalse(new File(cache().getPath(uri)).exists());
        assertFalse(new File(cache().getPath(queued)).exists());
        assertFalse(saw(seen, "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        open("/city_walk.mp3", "audio/mpeg", null);
        PlayerTest.choose(activity, 2, 12);
        host.settle();
        File file = new File(cache().getPath(uri));
        assertTrue(file.exists());
        // Choice 19 on the downloaded row must delete the file and reset its state to NONE.
        PlayerTest.choose(activity, 2, 19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
        assertEquals(CacheItem.State.NONE, cache().cacheMap.getState(uri));

        // A deletion that ends after the service is gone is still recorded in the map
        PlayerTest.choose(activity, 2, 12);
        host.settle();
        PlayerTest.choose(activity, 2, 19);
        // The service is destroyed while the deletion is still pending, before settle runs it.
        cache().onDestroy();
        host.settle();
        assertFalse(file.exists());
        // Read through the static getCacheMap, since the destroyed instance no longer counts.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
    }

    @Test
    public void anHtmlAnswerA404AndAnUnreachableHostEndInError() throws Exception {
        open("/page.html", "text/html; charset=utf-8", null);
        int closedPort;
        // Port 0 picks a free port. Closing the socket leaves nothing listening there, so a
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three failures: a page typed text/html, a path never passed to serve, and the closed
        // port.
        for (String failing : new String[] { uri, server.url("/missing.mp3"), "http://127.0.0.1:" + closedPort + "/a.mp3" }) {
            ScreenTest.playlist(activity).getItem(2).uri = failing;
            PlayerTest.choose(activity, 2, 12);
            host.settle();
            // The failing uri is the assertion message, so it names the case that broke.
            assertEquals(failing, CacheItem.ItemStatus.ERROR, cache().getItem(failing).status);
            // No partial file may be left.
            assertFalse(new File(cache().getPath(failing)).exists());
        }
    }

    @Test
    public void aDamagedCacheFileIsAnErrorAndTheCacheStillWorks() throws Exception {
        File damaged = host.app.getFileStreamPath("audio_cache.dat");
        damaged.getParentFile().mkdirs();
        // Five bytes that the loader cannot take as a cache map.
        Files.write(damaged.toPath(), new byte[] { 0, 0, 0, 9, 1 });
        // Registered before the launch so that the load's ERROR broadcast is caught.
        List<Intent> seen = cacheBroadcasts();
        open("/city_walk.mp3", "audio/mpeg", null);
        assertTrue(saw(seen, "ERROR"));
        PlayerTest.choose(activity, 2, 12);
        host.settle();
        // A download after the error is still saved.
        assertTrue(AudioCacheLoader.read(activity, "audio_cache.dat").isCached(uri));
    }

    @Test
    public void theScreenMergesTheOldCacheOnceAndClearsVanishedFiles() throws Exception {
        Context context = host.app;
        String web = "https://media.example.com/audio/city_walk.mp3";
        // The web track's file vanished; the asset track's file is there
        AudioCacheMap shared = mapWith(web, "city.mp3", true);
        shared.setFileName("shared-only", "s.mp3");
        AudioCacheSaver.write(context, "audio_cache.dat", shared);
        AudioCacheMap old = mapWith("morning_tone.wav", "morning.mp3", true);
        old.setFileName("old-only", "o.mp3");
        // This older cache file is the one the screen must merge.
        AudioCacheSaver.write(context, "Audio446384_cache.dat", old);
        // Only this file exists on disk; the web entry's city.mp3 does not.
        File downloaded = new File(old.getDirectory(), "morning.mp3");
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), track);

        // With a network the playlist arrives after the bind
        activity = host.launch();
        // After launch the shared file is current and holds keys from both maps.
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertTrue(cache().hasItem("shared-only"));
        assertTrue(cache().hasItem("old-only"));
        // A merged entry whose file is gone is no longer cached.
        assertFalse(cache().isCached(web));
        assertTrue(cache().isCached("morning_tone.wav"));
        // The old file is deleted and marked not found, so a later launch does not merge it again.
        assertFalse(context.getFileStreamPath("Audio446384_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(context, "Audio446384_cache.dat"));

        downloaded.delete();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network, the restart must still notice that the file is gone and drop the
        // entry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = host.restart();
        assertFalse(cache().isCached("morning_tone.wav"));
    }

    @Test
    public void otherCallersLoadSaveDownloadAndDeleteByIntent() throws Exception {
        open("/city_walk.mp3", "audio/mpeg", null);
        List<Intent> seen = cacheBroadcasts();
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, activity, AudioCacheService.class);
        // With ONLY_IF_CHANGED on an unchanged cache nothing is written, so no SAVED arrives.
        save.putExtra("com.ixnovia.hiebmotiva.extra.ONLY_IF_CHANGED", true);
        activity.startService(save);
        host.settle();
        assertFalse(saw(seen, "SAVED"));

        Intent download = new Intent(CACHE + "action.DOWNLOAD", null, activity, AudioCacheService.class);
        download.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", uri);
        activity.startService(download);
        host.settle();
        assertTrue(cache().isCached(uri));
        // After the download, the same save intent does write.
        activity.startService(save);
        host.settle();
        assertTrue(saw(seen, "SAVED"));

        Intent delete = new Intent(CACHE + "action.DELETE", null, activity, AudioCacheService.class);
        delete.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", uri);
        activity.startService(delete);
        host.settle();
        assertFalse(cache().isCached(uri));
        assertTrue(saw(seen, "DELETED"));

        // A separate cache file, loaded by intent into the static map for that name.
        AudioCacheSaver.write(activity, "other.dat", mapWith("k", "k.mp3", false));
        Intent load = new Intent(CACHE + "action.LOAD_CACHE", null, activity, AudioCacheService.class);
        load.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", "other.dat");
        activity.startService(load);
        host.settle();
        assertTrue(AudioCacheService.getCacheMap("other.dat").hasItem("k"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        open("/city_walk.mp3", "audio/mpeg", null);
        List<Intent> seen = cacheBroadcasts();
        // The download is queued while audio_cache.dat is current, and the service switches files
        // before it runs.
        cache().download(uri);
        cache().setCurrentFile("elsewhere.dat", false);
        host.settle();
        // The result lands in the file that was current when the download began, not in the new
        // current map.
        assertTrue(AudioCacheLoader.read(activity, "audio_cache.dat").isCached(uri));
        assertFalse(cache().isCached(uri));
        assertTrue(saw(seen, "DOWNLOADED"));
        // The foreground notification still ends after the switch.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
