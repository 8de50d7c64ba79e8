/*
 * Drives the rows' context menu through the steps around setting a sound: the write-settings
 * app-op and its settings page, the storage permission, a live stream, and missing storage. It
 * checks the files in the public directories and the system's default sound URIs. The track info
 * tests serve a stream's statistics page from a LoopbackServer and follow the progress dialog to
 * the info dialog, across a cancel and a recreation. The statistics parser is also checked on its
 * own.
 */
package com.ixnovia.hiebmotiva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Setting a track as a sound, and the track info dialog, from the rows' context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndTrackInfoTest {
    private final AppHost host = new AppHost();
    private Audio446384 activity;

    private void choose(int position, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling and settling first make sure the row is laid out, since PlayerTest.choose
        // needs its view holder.
        list.scrollToPosition(position);
        host.settle();
        PlayerTest.choose(activity, position, group);
    }

    /**
     * The system's permission dialog answers the last request.
     */
    private void answerPermission(boolean granted) {
        // The grant comes before the callback, so it is already in place when the result arrives;
        // the request code is taken from the activity's last request.
        if (granted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        host.settle();
    }

    private String infoText(int id) {
        return AppHost.text(ShadowDialog.getLatestDialog().findViewById(id).getRootView(), id);
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() {
        activity = host.launch();
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, the first choice must pass through a dialog whose
        // positive button opens the system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The user allows it on the settings page that opened
        Intent settingsPage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settingsPage, Activity.RESULT_OK, null);
        answerPermission(true);
        // The chosen track is copied into the public Ringtones folder as morning_tone.wav, and the
        // default ringtone must point into MediaStore's external audio table.
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_tone.wav");
        assertTrue(ringtone.exists());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
                .toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));

        // Both permissions are held now, so the next two choices need no prompts; row 1's file
        // lands in the Notifications folder.
        choose(1, 2);
        host.settle();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "evening_tone.wav").exists());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
        choose(0, 3);
        host.settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void liveStreamsMissingStorageAndADeniedPermissionSetNothing() {
        activity = host.launch();
        // Denying the storage request leaves the notification default unset.
        choose(0, 2);
        answerPermission(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream and is refused with a toast. After that, unmounted external
        // storage is refused too, and the alarm default stays unset.
        choose(3, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackInfoShowsProgressThenTitleAndDescription() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            activity = host.launch();
            String stream = server.url("/live");
            server.serve("/7.html", "text/html", "<html><body>5,1,9,100,4,128,Song, Title</body></html>"
                    .getBytes(StandardCharsets.ISO_8859_1), null);
            // Row 3's address is pointed at this server, whose 7.html page holds the statistics
            // line that the info dialog's live title comes from.
            ScreenTest.playlist(activity).getItem(3).uri = stream;
            // A live stream's title is followed by the one its statistics page gives
            String sep = System.lineSeparator();
            // Each entry holds the row, the expected title and the expected description; the live
            // row's title has the statistics title after two line separators.
            String[][] expected = { { "0", "Morning Tone", "A short tone in A." },
                    { "2", "City Walk", "Sounds of a city walk." }, { "3", "Example Radio" + sep + sep + "Song, Title", "A live stream." } };
            for (String[] track : expected) {
                choose(Integer.parseInt(track[0]), 6);
                // Before settling, a ProgressDialog stands in for the info.
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
                host.settle();
                Dialog info = ShadowDialog.getLatestDialog();
                assertTrue(info instanceof AlertDialog);
                assertEquals(track[1], AppHost.text(info.getWindow().getDecorView(), R.id.title_text));
                assertEquals(track[2], AppHost.text(info.getWindow().getDecorView(), R.id.description_text));
                if (track[0].equals("3")) {
                    // In the served line, 128 is the sixth field, and it is shown as Bitrate: 128
                    // kbps.
                    assertTrue(AppHost.text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
                }
                ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Robolectric prepares a managed dialog only as it creates it
                activity.removeDialog(2);
            }

            // A rotation keeps the dialog
            choose(0, 6);
            host.settle();
            // Recreating the activity through the controller stands in for a rotation.
            host.controller.recreate();
            host.settle();
            assertEquals("Morning Tone", AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        }
    }

    @Test
    public void cancellingTheProgressShowsNoInfo() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            activity = host.launch();
            // 3000 zero bytes with 300 ms pauses take about 900 ms, long enough to cancel the
            // progress dialog while the page is still loading.
            server.serve("/7.html", "text/html", new byte[3000], 300L);
            ScreenTest.playlist(activity).getItem(3).uri = server.url("/live");
            choose(3, 6);
            ShadowDialog.getLatestDialog().cancel();
            host.settle();
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // Cancelling must also clear the activity's task reference.
            assertNull(activity.trackInfoTask);
        }
    }

    @Test
    public void theStatisticsLineIsReadOnlyWhenWhole() {
        // The fields come in order as current listeners, status, peak, maximum, unique listeners
        // and bitrate; everything after the sixth comma, commas included, is the title.
        StreamMetadata metadata = StreamMetadata.parse("<HTML><body>5,1,9,100,4,128,Song, Title</body></html>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, Title", metadata.getTitle());
        // A line with only three fields, or with a field that isn't a number, yields the shared
        // empty instance, compared here by identity.
        assertTrue(StreamMetadata.parse("<body>5,1,9</body>") == StreamMetadata.empty());
        assertTrue(StreamMetadata.parse("5,1,x,100,4,128,Song") == StreamMetadata.empty());
    }
}
