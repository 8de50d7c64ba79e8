/*
 * Drives the launched Audio446384 screen as a user would, by tapping rows and buttons, choosing
 * context-menu entries and moving the main looper's clock. It checks both the text shown and the
 * state AudioService reports. Each helper settles the host after it acts, so the assertions see
 * the outcome of the whole step. The two static helpers are also used by RingtoneAndTrackInfoTest,
 * which needs the same menu handling.
 */
package com.ixnovia.hiebmotiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Playing from the audio screen through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AppHost host = new AppHost();
    /**
     * Set by each test from host.launch(); every helper reads it, so launch must come first.
     */
    private Audio446384 activity;

    /**
     * Works only for rows the list has laid out; for any other position
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int viewId) {
        activity.findViewById(viewId).performClick();
        host.settle();
    }

    private void play(int position) {
        row(position).performClick();
        host.settle();
    }

    /**
     * Moves the main looper's virtual clock forward by the whole span and runs what was posted for
     * it, then settles.
     */
    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    private String shown(int viewId) {
        return AppHost.text(activity.getWindow().getDecorView(), viewId);
    }

    /**
     * Within the second the player's clock may have moved on.
     */
    private static void assertNear(int expected, int actual) {
        // The values must be strictly under one second apart: 5000 against 5999 passes, and 5000
        // against 6000 fails.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 1000);
    }

    private AudioService player() {
        return (AudioService) host.service(AudioService.class.getName());
    }

    /**
     * Opens the row's context menu as a long press does.
     */
    static ContextMenu contextMenu(Audio446384 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The menu is built but never shown, so no real long press or popup is needed.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Chooses the entry of the group in the row's context menu; fails when it is not there.
     */
    static void choose(Audio446384 activity, int position, int group) {
        ContextMenu menu = contextMenu(activity, position);
        for (int index = 0; index < menu.size(); index++) {
            // The first item in the group is taken, and the activity's handler is called directly,
            // as the system would call it on selection.
            if (menu.getItem(index).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(index));
                return;
            }
        }
        throw new AssertionError("no entry " + group + " for row " + position);
    }

    private void choose(int position, int group) {
        choose(activity, position, group);
        host.settle();
    }

    @Test
    public void tappingARowPlaysIt() {
        activity = host.launch();
        play(1);
        assertEquals("Evening Tone", shown(R.id.track_title));
        assertEquals("3:00", shown(R.id.time_total));
        assertEquals("Playing", AppHost.text(row(1), R.id.row_state));
        // After five seconds of clock the seek bar should be near 5000, so its progress is in
        // milliseconds; the current-time label must show that same value formatted.
        wait(5);
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        assertNear(5000, progress);
        assertEquals(TimeFormatter.format(progress), shown(R.id.time_current));
    }

    @Test
    public void pauseBlinksThenPlayResumesAndStopEnds() {
        activity = host.launch();
        play(0);
        wait(10);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        // Half a second into the pause the current time is hidden, and at one second it is back,
        // so the label blinks. These steps idle the looper without settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertNear(10000, player().getCurrentPosition());

        // Stop is reached through the options menu, not a button on the screen.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.State.Stopped, player().getState());
    }

    @Test
    public void nextAndPreviousMoveWhilePlayingAndWhileStopped() {
        activity = host.launch();
        // With nothing played yet, next leaves the current index at 0 and does not start the
        // player.
        tap(R.id.next);
        assertEquals(0, ScreenTest.playlist(activity).getCurrentIndex());
        assertEquals(AudioService.State.Stopped, player().getState());
        play(0);
        tap(R.id.next);
        assertEquals("Evening Tone", shown(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Morning Tone", shown(R.id.track_title));
        assertEquals(AudioService.State.Playing, player().getState());
    }

    @Test
    public void theSeekBarSeeks() {
        activity = host.launch();
        play(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 60000 ms
        // shows as 1:00, and the player's position must match it exactly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();
        assertEquals("1:00", shown(R.id.time_current));
        assertEquals(60000, player().getCurrentPosition());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatAndShuffleModesSay() {
        activity = host.launch();
        // Each tap on the repeat indicator steps the mode. The three blocks below expect, in turn,
        // the same track starting again, row 3 followed by the first track, and playback stopping.
        tap(R.id.indicator_repeat);
        play(1);
        // 181 seconds is one second past the 3:00 shown for row 1, so the track has finished.
        wait(181);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(1, ScreenTest.playlist(activity).getCurrentIndex());

        tap(R.id.indicator_repeat);
        ScreenTest.playlist(activity).setCurrentIndex(3);
        tap(R.id.play);
        wait(181);
        assertEquals("Morning Tone", shown(R.id.track_title));

        tap(R.id.indicator_repeat);
        ScreenTest.playlist(activity).setCurrentIndex(3);
        tap(R.id.play);
        wait(181);
        assertEquals(AudioService.State.Stopped, player().getState());

        // Shuffled, the next track is the next one in the shuffled order
        tap(R.id.indicator_shuffle);
        tap(R.id.play);
        wait(181);
        Playlist playlist = ScreenTest.playlist(activity);
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, player().getState());
    }

    @Test
    public void theContextMenuPausesRewindsResumesAndStopsItsRow() {
        activity = host.launch();
        play(0);
        wait(30);
        // Entries are picked by group id; the assertion after each one shows what it must leave
        // behind: paused, rewound to 0, playing again, stopped, and finally another row's track.
        choose(0, 16);
        assertEquals(AudioService.State.Paused, player().getState());
        choose(0, 18);
        assertEquals(0, player().getCurrentPosition());
        choose(0, 15);
        assertEquals(AudioService.State.Playing, player().getState());
        choose(0, 17);
        assertEquals(AudioService.State.Stopped, player().getState());
        choose(1, 14);
        assertEquals("Evening Tone", shown(R.id.track_title));
    }

    @Test
    public void playResumesWhereTheTrackWasLeftUnlessChosenAnew() {
        activity = host.launch();
        play(0);
        wait(20);
        // Stop keeps the position, so play continues near 20 seconds; tapping the row chooses it
        // anew and starts from 0.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        tap(R.id.play);
        assertNear(20000, player().getCurrentPosition());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        play(0);
        assertNear(0, player().getCurrentPosition());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // Registered before launch, this makes the shadow player throw the IOException when it is
        // given row 2's source. The screen must then show the error in place of the title and stay
        // stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example.com/audio/city_walk.mp3"),
                new java.io.IOException("unreachable"));
        activity = host.launch();
        play(2);
        assertEquals("Unable to play City Walk", shown(R.id.track_title));
        assertEquals(AudioService.State.Stopped, player().getState());
        assertTrue(shown(R.id.time_total).equals("0:00"));
    }
}
