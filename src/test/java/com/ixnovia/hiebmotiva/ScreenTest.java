/*
 * Robolectric tests that start the audio screen through an AppHost and check its playlist, saved
 * status, shuffle and repeat choices, sharing, the current-track menu item, and state kept across
 * restart and rotation. Each test calls host.launch for an activity, host.settle to let pending
 * work finish after a click, and host.restart or the host's controller to get a rebuilt activity.
 * Persisted choices are read back from that rebuilt activity. The playlist is always read through
 * the recycler's adapter, so the assertions see the same object the screen shows.
 */
package com.ixnovia.hiebmotiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The audio screen's own features, from the launcher activity with the real services.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * JUnit 4 makes a new instance of this class for each test method, so every test gets its own
     * host and nothing carries over between tests.
     */
    private final AppHost host = new AppHost();

    /**
     * Casts the recycler's adapter to PlaylistAdapter to reach its playlist field; this throws if
     * the recycler holds another adapter type.
     */
    static Playlist playlist(Audio446384 activity) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void opensWithTheExpandedPlaylistAndSavesIt() {
        Audio446384 activity = host.launch();
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        assertEquals(4, playlist(activity).size());
        assertEquals("No track", AppHost.text(activity.getWindow().getDecorView(), R.id.track_title));
        // A SAVED status together with the JSON file in the files directory shows that the
        // expanded list of four tracks was written to storage at launch.
        assertEquals(PlaylistStatus.SAVED, Audio446384_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio446384_playlist.json").exists());
    }

    @Test
    public void opensWithoutANetworkBuildingTheListItself() {
        // Clearing the active network through the connectivity shadow must happen before launch,
        // so the screen starts believing it is offline.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Audio446384 activity = host.launch();
        assertEquals("Evening Tone", playlist(activity).getItem(1).title);
        // The status stays UNKNOWN because the list built offline is never saved.
        assertEquals(PlaylistStatus.UNKNOWN, Audio446384_PlaylistManager.readStatus(activity));
        // No refresh without a network
        assertEquals(null, shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void shuffleOrdersNextAndIsKeptAcrossARestart() {
        Audio446384 activity = host.launch();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = playlist(activity);
        activity.findViewById(R.id.next).performClick();
        host.settle();
        activity.findViewById(R.id.next).performClick();
        host.settle();
        // The first next starts at entry 0 of shuffleOrder and the second moves to entry 1, so the
        // current index must match shuffleOrder.get(1) rather than list position 1.
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());

        activity = host.restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the radio items show the restored mode before
        // isChecked is read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist(activity).shuffleMode);
    }

    @Test
    public void repeatButtonCyclesAndTheMenuChoiceIsKept() {
        Audio446384 activity = host.launch();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Only the first step checks the icon, by the resource id the drawable was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu sets the mode directly, and after a restart the same choice comes back as
        // ONE_TRACK.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        activity = host.restart();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(activity).repeatMode);
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesTheScreenAChosenTrackOrWhatIsPlaying() {
        Audio446384 activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // With no track chosen, the share text names the screen title.
        assertEquals("Listening to Audio", shared.getStringExtra(Intent.EXTRA_TEXT));

        PlayerTest.choose(activity, 0, 4);
        assertEquals("Listening to Morning Tone",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // After the row at position 2 is tapped, settle lets it start playing, and the share text
        // then also carries that track's media URL.
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to City Walk https://media.example.com/audio/city_walk.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysSo() {
        Audio446384 activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing chosen, the menu item shows a toast instead of scrolling.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheStatusAndTheListPosition() {
        // The shadow MediaPlayer now throws this IOException when City Walk's source is set, so
        // the tap below ends in the error title; it must be registered before the tap.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example.com/audio/city_walk.mp3"),
                new java.io.IOException("unreachable"));
        Audio446384 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        list.scrollToPosition(3);
        host.settle();
        int firstVisible = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // The position must differ from 0, or the check after recreate could pass without anything
        // being restored.
        assertNotEquals(0, firstVisible);

        host.controller.recreate();
        host.settle();
        // recreate destroys the old activity, so the new instance must be fetched from the
        // controller.
        activity = (Audio446384) host.controller.get();
        list = activity.findViewById(R.id.recycler);
        assertEquals(firstVisible, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Unable to play City Walk", AppHost.text(activity.getWindow().getDecorView(), R.id.track_title));
    }
}
