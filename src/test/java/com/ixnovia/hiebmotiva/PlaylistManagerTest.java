/*
 * Works on the saved playlist file in the app's files directory and on the manager service's
 * worker. The tests edit or damage the file between two launches, trigger refresh from the options
 * menu, and start load or expand jobs together with a cancel. Row 1's title tells which list was
 * used: it reads Renamed only when the saved file was loaded.
 */
package com.ixnovia.hiebmotiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Refreshing, saving, loading and cancelling the playlist through Audio446384_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Start of the action and broadcast names; the extras use a different prefix, so they are
     * spelled out in full.
     */
    private static final String PREFIX = "com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.";
    private final AppHost host = new AppHost();

    /**
     * Renames the saved list's second track and dates the file ageMillis back.
     */
    private void editSavedList(Context context, long ageMillis) throws Exception {
        File file = new File(context.getFilesDir(), "Audio446384_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(1).put("title", "Renamed");
        // Ages are in milliseconds counted back from now. 3600000 is one hour, under the 86400000
        // of a day; 90000000 is 25 hours, over it.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSavedListUnderADayOldIsLoadedAtTheNextStart() throws Exception {
        host.launch();
        // The first launch writes the saved list, and the host is closed before that file is
        // changed.
        host.close();
        editSavedList(host.app, 3600000L);
        assertEquals("Renamed", ScreenTest.playlist(host.launch()).getItem(1).title);
    }

    @Test
    public void aListOverADayOldOrDamagedIsExpandedAgain() throws Exception {
        host.launch();
        host.close();
        editSavedList(host.app, 90000000L);
        assertEquals("Evening Tone", ScreenTest.playlist(host.launch()).getItem(1).title);

        host.close();
        // A JSON array that is cut off can't be parsed. The list must then be expanded again and
        // saved anew, as the status read afterwards shows.
        Files.write(new File(host.app.getFilesDir(), "Audio446384_playlist.json").toPath(),
                "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals("Evening Tone", ScreenTest.playlist(host.launch()).getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, Audio446384_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshExpandsAgainShowingProgressMeanwhile() throws Exception {
        Audio446384 activity = host.launch();
        editSavedList(activity, 0);
        // With the file fresh and renamed, a plain load would give Renamed, so Evening Tone can
        // only come from a real expansion; the list held in memory is cleared first.
        Audio446384_PlaylistManager.setCurrentPlaylist(null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Right after the click, before settling, the refresh item shows a ProgressBar in place of
        // its icon; it is removed once the work is done.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("Evening Tone", ScreenTest.playlist(activity).getItem(1).title);
        assertEquals(PlaylistStatus.SAVED, Audio446384_PlaylistManager.readStatus(activity));
    }

    @Test
    public void cancelStopsALoadAndAnExpansionWithAnError() throws Exception {
        Audio446384 activity = host.launch();
        List<Intent> errors = host.broadcasts(PREFIX + "broadcast.ERROR");
        for (String action : new String[] { "LOAD", "EXPAND" }) {
            // The manager's worker is held busy, so the cancel comes while the job waits its turn
            Looper worker = ReflectionHelpers.getField(host.service(Audio446384_PlaylistManager.class.getName()), "mServiceLooper");
            CountDownLatch busy = new CountDownLatch(1);
            new Handler(worker).post(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
            Intent job = new Intent(PREFIX + "action." + action, null, activity, Audio446384_PlaylistManager.class);
            job.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.FILENAME", "Audio446384_playlist.json");
            activity.startService(job);
            activity.startService(new Intent(PREFIX + "action.CANCEL", null, activity, Audio446384_PlaylistManager.class));
            // Both starts are handled while the worker is held, and only then is the latch
            // released; without countDown the worker would stay blocked.
            host.settleStarts();
            busy.countDown();
            host.settle();
            // Errors build up over both passes, so the newest broadcast is the one for this
            // action.
            assertEquals(action.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING", errors.get(errors.size() - 1)
                    .getStringExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.STATUS"));
        }
    }
}
