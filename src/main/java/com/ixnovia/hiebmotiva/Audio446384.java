/*
 * Shows one audio playlist in a RecyclerView above a playback control panel, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * comes from the Audio446384_PlaylistManager service: it is loaded from a saved file, expanded
 * from resource arrays when that fails, and results come back as local broadcasts; a playlist that
 * is not expandable is built in onCreate instead. Each new playlist is reconciled with the
 * service's playlist, handed to the list adapter, and checked against the cache by a background
 * CacheSyncTask. Receivers and bindings are set up in onStart and released in onStop. Shuffle and
 * repeat modes persist in a named preferences file and are reapplied to every loaded playlist.
 */
package com.ixnovia.hiebmotiva;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control panel buttons, and as the row tap and row context
 * menu listener for the PlaylistAdapter it creates in refreshList.
 */
public class Audio446384 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean analyticsEventsEnabled = true;

	/**
	 * Shared checker used by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	// Playlist option flags
	private static final boolean RINGTONE_ENABLED = true;
	private static final boolean NOTIFICATION_ENABLED = true;
	private static final boolean ALARM_ENABLED = true;
	private static final boolean SHARE_ENABLED = true;
	
	// Should we enable the Share action item?
	private static final boolean SHARE_ACTION_ENABLED = true;
	
	// Playlist persistence
	private static final String PLAYLIST_FILENAME = "Audio446384_playlist.json";
	/**
	 * Older cache file for this activity only; when the cache service connects and the file is
	 * present, its entries are merged into the shared cache and the file is deleted.
	 */
	private static final String CACHE_FILENAME = "Audio446384_cache.dat";
	/**
	 * Cache file that the cache service is switched to on every connection, so all audio screens
	 * read and write the same entries.
	 */
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
	
	// Timeouts
	private static final long MAX_LOAD_AGE_MILLISECS = 86400000;	
	
	// Matches classes array
	int activityIndex = -1;
	
	/**
	 * The playlist the list shows. After the player service connects with a matching playlist,
	 * this field points at the service's own Playlist object, so index and shuffle changes made
	 * here are then seen by the service too.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheClient;
	
	/**
	 * True when the playlist comes from the manager service rather than resources; it selects the
	 * load path in onCreate, saving in onStop and reloading in onRestart, and is kept across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is started once both the playlist and the player service are available;
	 * refreshList and onServiceConnected clear it after acting.
	 */
	private boolean autoPlayPending;

	/**
	 * The refresh action item, held only while needRefresh is true; the spinner is placed on it as
	 * an action view.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
	 * later; it is cleared once the spinner is applied or hidden.
	 */
	private boolean refreshProgressShown;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefresh;
	
	// Configuration change (rotation) flag
	private boolean configChanging;

	/**
	 * Swatch color applied as the control panel background.
	 */
	private int toolbarColor;

	/**
	 * Last text placed in the title view. Several places compare it with the no_track string to
	 * decide whether a new title may replace it, so an error message stays visible until playback
	 * changes.
	 */
	private String statusText;

	/**
	 * One toast is reused, so a new mode message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	
	// Track info
	private View trackInfoView;
	
	/**
	 * Tint for enabled controls; applyThemeColors replaces both defaults from the theme or toolbar
	 * swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Service management
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and cleared in onStop, so onStart does not bind again while a
	 * connection is still pending; serviceBound only becomes true once onServiceConnected runs.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder's serviceRef when connected; stays null until then and is cleared in
	 * onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	// Cache service management
	private boolean cacheBound;
	/**
	 * Cache service instance taken from its binder; CacheSyncTask and the context menu read its
	 * cacheMap and entries.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * At most one sync is kept: startCacheSync cancels the previous task before starting another,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Every receiver in this class is registered through this local manager, so only broadcasts
	 * sent inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Ringtone options menu
	private boolean ringtoneEnabled = RINGTONE_ENABLED;
	/**
	 * Instance copies of the option flags; they decide which context menu entries are added and
	 * whether their handlers act.
	 */
	private boolean notificationEnabled = NOTIFICATION_ENABLED;
	private boolean alarmEnabled = ALARM_ENABLED;
	private boolean shareEnabled = SHARE_ENABLED;
	private boolean shareMenuEnabled = SHARE_ACTION_ENABLED;
	/**
	 * Ringtone type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission flow;
	 * pendingPermissionArg holds the track index. Both are -1 when nothing is pending, and
	 * onActivityResult only resumes when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionArg = -1;

	// Playlist display
	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row in savePlaybackState and to scroll back to it in
	 * refreshList.
	 */
	protected LinearLayoutManager layoutManager;	
	
	// Control panel
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Its maximum is set to the service's track duration, and progress uses the same units as
	 * getCurrentPosition. The field is looked up again in updateControls and cleared in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Current phase of the pause blink; each tick of the blinker flips it.
	 */
	private boolean blinkState = false;

	// Receivers
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;	
	
	// Other
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;

	// Track Info
	int trackInfoScrollY;
	/**
	 * Content of the track info dialog (id 2). It is saved in the instance state so the dialog can
	 * be filled again after recreation; onSaveInstanceState refreshes the scroll value from the
	 * dialog's scroll view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; a saved non-null
	 * value makes onCreate treat track info as reopening.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	AudioTrackInfoTask trackInfoTask;
	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared with a live item's URI by hasNewHtml: a match skips the remote metadata fetch.
	 * Saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	// Track to automatically play
	private int autoPlayTrack = -1;

	// Blinks the current time while playback is paused
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		// Each call flips the current time label once; the first call after startBlink hides it,
		// because blinkState starts false.
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Flip between INVISIBLE and VISIBLE
				currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Copies the service position into the seek bar and time label, then reposts itself one
		// second later only while the service is still playing. The chain therefore ends by itself
		// on pause or stop, and updateControls starts it again.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none, and the label shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//
	// Private methods
	//
	
	private Playlist.RepeatMode 
	getRepeatMode() {
		// The stored name wins; the stored default is OFF. Enum.valueOf either returns a constant
		// or throws for an unknown name, so the playlist, service and OFF fallbacks are reached
		// only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}			
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the
	 * stored default.
	 */
	private Playlist.ShuffleMode 
	getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * getPreferences file that holds the list scroll position, so the modes are shared with other
	 * code that uses this name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixnovia.hiebmotiva.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the local playlist first, then to the service's playlist, then updates
	 * the indicator, persists the mode and shows the optional toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE){ 
				playlist.shuffle();
			}						
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE){ 
				// The service reuses the local shuffle order when the lengths agree (or the
				// service has no items), so the list and playback follow the same order. Example:
				// a local order of 5 indices with a 5-item service list is copied; with 6 service
				// items the service shuffles on its own.
				boolean needShuffle = true;
				if (playlist != null) {
					if (playlist.shuffleOrder != null && 
       			    // check playlist size
					    (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
             				 playlist.shuffleOrder.size() == servicePlaylist.items.size())) {	
						servicePlaylist.shuffleOrder = new ArrayList<>(
								playlist.shuffleOrder);
						needShuffle = false;
					} 
				} 
				if (needShuffle) { 
				    servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * SHUFFLE keeps whatever icon is on the button and tints it active; SEQUENTIAL and any other
	 * mode restore the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = activeColor;
			Drawable sequentialDrawable = null;
			switch (playlistMode) {
				case SHUFFLE:
					color = activeColor;
					break;
					
				case SEQUENTIAL:
				default:
					color = inactiveColor;
					sequentialDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					break;
			}
			if (sequentialDrawable != null) {
				button.setImageDrawable(sequentialDrawable);				
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);			
		}
	}
	
	/**
	 * Pushes the mode to the service, then the local playlist, the indicator, the preferences and
	 * the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon inactive, ONE_TRACK shows the repeat-one
	 * icon active, and ALL_TRACKS shows the plain icon active; the final SRC_IN filter sets the
	 * tint that appears.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = activeColor;
			Drawable repeatDrawable = null;
			switch (repeatMode) {
				case OFF:
					color = inactiveColor;
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					break;

				case ONE_TRACK:
					color = activeColor;
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					break;
					
				case ALL_TRACKS:
					color = activeColor;
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					break;

				default:
					color = inactiveColor;
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					break;
			}
			if (repeatDrawable != null) {
				view.setImageDrawable(repeatDrawable);
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the first fully visible row in the activity's own preferences for refreshList to
	 * scroll back to, and the player state and current index when a playlist exists. No fully
	 * visible row gives NO_POSITION, which is stored as 0.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The running flag stops repeated Paused broadcasts from posting extra blink ticks; the first
	 * tick waits one interval.
	 */
	private void startBlink() {
		if (progressBlinker != null) {
			if (!progressBlinker.running) {
				progressBlinker.handler.postDelayed(progressBlinker.runnable, progressBlinker.interval);
				progressBlinker.running = true;
			}
		}
	}

	/**
	 * Forces the label back to VISIBLE so a blink stopped while hidden does not leave the time
	 * missing. Nothing is done when the time view has not been found yet.
	 */
	private void stopBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.handler.removeCallbacks(progressBlinker.runnable);
			progressBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds the control panel from the service. Duration, position and the progress updater are
	 * set only when the service is on this playlist and prepared; when the service is on another
	 * playlist or absent, everything is reset to zero with the saved status or the no_track text.
	 */
	private void updateControls() {
		// Looked up again on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status exists,
					// or the status is the no_track placeholder; playTrack clears titleView so a
					// newly started track always refreshes the title.
					if (titleView == null || statusText == null ||
					    statusText.equals(getString(R.string.no_track))) {
						String newTitle = audioService.getNowPlayingText();
						setTrackTitle(newTitle);
					}
					String currentTimeText = "0:00";
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTimeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTimeText);
					String totalTimeText = "0:00";
					int total = audioService.getDuration();
					if (total != -1) {
						totalTimeText = TimeFormatter.format(total);
					}
					setTotalTimeText(totalTimeText);

					// Start the progress updater
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}
				// Set change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {															   						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progressValue);
									}
									setCurrentTimeText(TimeFormatter.format(progressValue));
								}
							}
						}
					    @Override
						public void onStartTrackingTouch(SeekBar seekBar) { }
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle((statusText != null && statusText.length() > 0) ? statusText : getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The service counts as playing this playlist when Playlist.isSame accepts the service's
	 * playlist, which is not necessarily the same object.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 (M) changing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean hasPhone() {
		boolean result = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return result;
	}

	/**
	 * Second stage of setting a sound: request codes 1, 2 and 3 stand for ringtone, notification
	 * and alarm, matching the context menu groups and onRequestPermissionsResult. The pending
	 * values are stored first so the dialog and permission callbacks can use them; when storage
	 * write permission is missing the method returns after asking, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void handleSetPermissionRequest(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionArg = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, OK requests the permission with the pending code; cancel,
			// dismissal or any other button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio446384.this, new String[] {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionArg = -1;
								break;
								
							default:
								pendingRequestCode = -1;
								pendingPermissionArg = -1;
								break;
						}
					}						
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionArg = -1;						
					}
				});				
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}
		// Permission is already granted, so the sound is set now and the pending request is
		// cleared.
		switch (requestCode) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionArg = -1;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that the item is not a live stream and,
	 * for ringtones only, that the device has a phone. The copy itself runs in SetRingtoneService,
	 * which gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {		
		// See if we can write to external storage
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getSoundTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();  
		} else {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) { 
					// Get selected item
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Run set ringtone service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixnovia.hiebmotiva.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						intent.putExtra("com.ixnovia.hiebmotiva.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.ixnovia.hiebmotiva.SetRingtoneService.RINGTONE_TYPE",			      				
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}			
		return getString(stringId);
	}

	/**
	 * First stage on API 23 and later: OK opens the system write-settings screen for this package
	 * with request code 50, and onActivityResult checks the grant and moves on to
	 * handleSetPermissionRequest with the stored pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionArg = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixnovia.hiebmotiva"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionArg = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionArg = -1;
					}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reconciles the cache entries with the files on disk once the playlist and the loaded cache
	 * are both there. A sync still running is cancelled first.
	 */
	private void startCacheSync() {
		// cancel(true) also interrupts the old task, and its onPostExecute checks isCancelled, so
		// a stale pass cannot refresh the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the activity's playlist and services from its background thread through
		// this reference, so it has to be set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then starts a
	 * cache sync, scrolls back to the saved row and handles any pending auto-play. Without a list
	 * view nothing happens.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));			
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}					
		startCacheSync();

		// Restore list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// See if we need to automatically get playing
		if (playlist != null && audioService != null) {
			// See if the service has the playlist we expect
			if (autoPlayTrack >= 0) {
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so a track already playing here is not restarted. The requested track
				// is used up either way.
				boolean playlistsEqual = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsEqual)) {
					playTrack(autoPlayTrack);	
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsEqual = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistsEqual)) {
					playTrack(0);	
				}
			} else {
				// No auto-play was requested, so there is no flag to clear. With no playlist or no
				// service yet, both flags are kept for onServiceConnected.
				return;
			}		
			autoPlayPending = false;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)"; an item with a web URI gets the URI appended after a space, and an item with no
	 * title uses its URI alone. The result is always wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem currentItem) {
		String trackDescription = "";
		if (currentItem != null) {
			String trackTitle = currentItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String title = trackTitle + " (";
					if (hasArtist) {
						title += artist;
						title = (hasAlbum) ? title + ", " + album : title;
						title = (hasYear) ? title + ", " + year : title;
					} else if (hasAlbum) {
						title += album;
						title = (hasYear) ? title + ", " + year : title;
					} else if (hasYear){
						title += year;
					}
					trackTitle = title + ")";
				}
				if (currentItem.hasWebUri()) {
					trackDescription = trackTitle.length() > 0 ? trackTitle + " ": trackTitle;
					trackDescription = trackDescription + currentItem.uri;
				} else {
					trackDescription = trackTitle;				
				}
			} else if (currentItem.uri != null && currentItem.uri.length() > 0) {
				trackDescription = currentItem.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Hands the manager a template playlist (asset path, automatic update, current modes, owner
	 * class) through its static setCurrentPlaylist, plus the resource array ids for files, titles,
	 * descriptions and types. The manager saves the expanded playlist itself and replies with
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner stays up until one arrives.
	 */
	private void expandPlaylist() {
		// Run playlist expander service
		Intent intent = new Intent("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio446384_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.assetPath = "Audio446384/playlist_871484_595773_446384" ;
		expander.updateType = Playlist.UpdateType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio446384_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio446384_track_files);			      				
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio446384_track_titles);    				
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio446384_track_descriptions);    				
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio446384_track_types);    				
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The manager reads the playlist to write from its static current playlist, so that is set
	 * before the service starts.
	 */
	private void savePlaylist() {
		// Run playlist saver service
		Intent intent = new Intent("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.action.SAVE", null, this,
				Audio446384_PlaylistManager.class);
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio446384_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the saved file is
	 * missing or older than the given age.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// Run playlist loader service
		Intent intent = new Intent("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.action.LOAD", null, this,
				Audio446384_PlaylistManager.class);
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				Playlist currentPlaylist = playlist;
				// The playlists count as identical when the activity already holds the service's
				// object or every listed field is equal; then only the player state is copied
				// below.
				boolean identical = true;
				if (currentPlaylist != servicePlaylist) {
					if (currentPlaylist == null
							|| !ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
							|| !ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
							|| !ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
							|| !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
							|| !ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
							|| !ObjectUtils.equal(servicePlaylist.updateType, currentPlaylist.updateType)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName)
							|| !ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
							|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
						identical = false;
					}
				}
				if (!identical) {
					// The service is on an unrelated playlist, so it is left alone.
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// Preserve the current track
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 ||
					    !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Get current AudioItem so we can get its index in the new playlist
						AudioItem currentAudioItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentAudioItem != null && newPlaylist.items != null) {
							// Search for an exact match
							currentIndex = newPlaylist.items.indexOf(currentAudioItem);
						}
						if (currentIndex == -1) {
							if (currentAudioItem != null) {
								// Search for a match by URI only
								String currentUri = currentAudioItem.uri;
								if (newPlaylist.items != null && currentUri != null) {
									int trackIndex;
									int numTracks = newPlaylist.items.size();
									for (trackIndex = 0; trackIndex < numTracks; trackIndex++) {
										AudioItem testItem = newPlaylist.items.get(trackIndex);
										if (currentUri.equalsIgnoreCase(testItem.uri)) {
											currentIndex = trackIndex;
											break;
										}
									}
								}
							}
						}
					}
					// A not-found index (-1) leaves the new playlist's own current index as it is.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Preserve player state
				newPlaylist.playerState = audioService.getState();
			}
			// Runs whenever the service exists, including when it had no playlist; the resume
			// position is reset for the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Moves the local cursor, then reads the item through the adapter's playlist. Playback starts
	 * with a play intent carrying the index, through startService, so it continues when the
	 * activity unbinds. With no service bound nothing plays; the index change is kept.
	 */
	private void playTrack(int trackIndex) {
		AudioItem trackItem = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null && adapter.playlist != null) {
			trackItem = adapter.playlist.getItem(trackIndex);
		}
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixnovia.hiebmotiva.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);			
				// Clearing the cached title view makes updateControls replace the title with the
				// new now-playing text.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					// Binding here lets onServiceConnected refresh the controls; an already bound
					// service gets an immediate refresh instead.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}		
		}
	}

	/**
	 * The status text is recorded even when the title view is missing, so the title can be
	 * restored and saved later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		} 
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		} 
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		} 
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Exactly one of play and pause is shown; playback only counts as playing when it belongs to
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		} 
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		} 
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	// Check for change in remote metadata
	private boolean hasNewHtml(String newHtml) {
		// A null URI counts as having no new metadata.
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	// Update track info dialog
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Can be called from a metadata task's callback, so the view work is posted to the handler
		// created with the activity on its main thread; the fetch state is cleared first.
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog before showing the info dialog.
					removeDialog(3);
					String sep = System.getProperty("line.separator");
					String shoutcast = "";
			        if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";				        	
					} else {
						
						// The stream title is appended after two line separators; the other
						// metadata fields fill the shoutcast section, one per line.
						trackInfoTitle = ((metadata.getTitle().length() > 0) ?
									item.title + sep + sep + metadata.getTitle() : item.title);
						shoutcast = 
							getString((metadata.status != 0) ?
									R.string.metadata_status_online : R.string.metadata_status_offline) + sep + 
							getString(R.string.metadata_current_listeners, metadata.currentListeners,
									metadata.uniqueListeners) + sep + 
						 	getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep + 
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep + 
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}		
	}
	

	//
	// Inner classes
	//
	
	/**
	 * Simple class for binding AudioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder and refreshes the controls, resuming the blink when
		// this playlist is paused. An empty service playlist receives ours; a matching one
		// replaces ours, so both share a single Playlist object. Auto-play waits for this point
		// when refreshList ran before the bind.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingThisPlaylist() && 
				audioService.getState() == AudioService.State.Paused) {				
				startBlink();
			}					
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSame(servicePlaylist)) {
					// Use the service's playlist instead
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}				
				}	
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);	
					autoPlayPending = false;
				}				
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding for AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is made the open one. A cache open under another name is saved
			// first. If data is loaded with no filename, the shared file is opened with true instead
			// of false.
			if (SHARED_CACHE_FILENAME.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!SHARED_CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
						if (audioCacheService.currentFileName == null
								|| audioCacheService.currentFileName.length() <= 0) {
							audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME, true);
						} else {
							audioCacheService.saveToCache(audioCacheService.currentFileName);
							audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME, false);
						}
					}
				} else {
					audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME, false);
				}
			}
			// The merge runs in AudioCacheLoader with MERGE_AND_DELETE. It starts only when the
			// service does not report the old file as not found and the old file is not the one
			// currently open.
			if (CACHE_FILENAME.length() > 0
					&& !AudioCacheService.isNotFound(audioCacheService, CACHE_FILENAME)
					&& !CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
				// Merge the old per-activity cache into the shared one
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.ixnovia.hiebmotiva.extra.FILENAME", CACHE_FILENAME);
				intent.putExtra("com.ixnovia.hiebmotiva.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			// Reconcile the cache entries with the files on disk
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The activity will bind again from onStart if needed.
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Ignores every broadcast unless the service is on this playlist, so events from another
	 * screen's playback leave these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixnovia.hiebmotiva.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.ixnovia.hiebmotiva.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));				
				}
			} else if ("com.ixnovia.hiebmotiva.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.STATE");
				intent.getIntExtra("com.ixnovia.hiebmotiva.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					// The new title is taken while preparing; the pause button is shown before
					// playback begins and the time is reset.
					case Preparing:
						// This is when we set the new title
						if (audioService != null) {
							String newTitle = audioService.getNowPlayingText();
							setTrackTitle(newTitle);
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						String currentTimeText = "0:00";
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText(currentTimeText);
						updatePlayPauseButtons(false);
						stopBlink();
						// Clears a real status text on stop; the no_track placeholder is left in
						// place.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// Clear status text
							setTrackTitle("");
						}
						break;
						
					case Playing:
						// updateControls reads the duration and restarts the once-a-second
						// progress updater.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();				
						break;						

					case Paused:
						updatePlayPauseButtons(false);					
						startBlink();
						break;

					default:
						break;				
				}		
				// Update playlist icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}			
			} else if ("com.ixnovia.hiebmotiva.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text shows the no_track placeholder. A non-empty one is
				// cleared to "" when the service is stopped and a real status is already shown.
				String nowPlaying = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// See if we're stopped
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						// see if we have a valid status
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if ("com.ixnovia.hiebmotiva.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.ixnovia.hiebmotiva.broadcast.ERROR".equals(action)) {
				// Service errors replace the title so they stay visible.
				String errorMessage = intent.getStringExtra("com.ixnovia.hiebmotiva.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}				
			}
		}
	}

	/**
	 * Registered for the cache LOADED broadcast; a fresh cache is checked against the files on
	 * disk again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}
	
	/**
	 * Handles results from the playlist manager: a loaded or expanded playlist replaces the
	 * current one, a missing one triggers expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistsEqual;
			
			if ("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it compares the service with the old
				// playlist: true when the service has none or had ours. A true value means the
				// service is given the new playlist below.
				playlistsEqual = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSame(Audio446384.this.playlist));
				
				// Save modes so we can restore them
				Playlist.RepeatMode savedRepeatMode = getRepeatMode(); 
				Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();
				Playlist playlist;

				playlist = Audio446384_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Copy the playlist we loaded
					Audio446384.this.playlist = playlist;
					
					// Apply saved repeat and playlist modes
					Audio446384.this.playlist.repeatMode = savedRepeatMode;
					Audio446384.this.playlist.shuffleMode = savedPlaylistMode;
					
					syncServicePlaylist(Audio446384.this.playlist);
					refreshList();

					// Update modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save it so we'll find it on restart
					savePlaylist();

					// Update the service if we have one
					if (playlistsEqual) {
						audioService.setPlaylist(Audio446384.this.playlist);
						audioService.resumePosition = 0;
					}

					updateControls();
					if (audioService != null && isPlayingThisPlaylist() && 
							audioService.getState() == AudioService.State.Paused) {				
						startBlink();
					}
				}
			} else if ("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We don't have a playlist or it was too old, so expand it from the resources
				expandPlaylist();

			} else if ("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playlistsEqual = audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().isSame(Audio446384.this.playlist));

				// Save modes so we can restore them
				Playlist.RepeatMode savedRepeatMode = getRepeatMode(); 
				Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();
				Playlist playlist;

				playlist = Audio446384_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Copy the playlist we loaded
					Audio446384.this.playlist = playlist;
					
					// Apply saved repeat and playlist modes
					Audio446384.this.playlist.repeatMode = savedRepeatMode;
					Audio446384.this.playlist.shuffleMode = savedPlaylistMode;

					syncServicePlaylist(Audio446384.this.playlist);
					refreshList();

					// Update modes
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update the service if we have one
					if (playlistsEqual) {
						audioService.setPlaylist(Audio446384.this.playlist);
						audioService.resumePosition = 0;
					}

				}
				hideRefreshProgress();

			} else if ("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.ixnovia.hiebmotiva.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
							break;
							
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							// Only an expansion failure affects the screen, by removing the
							// refresh spinner.
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}					
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixnovia.hiebmotiva.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixnovia.hiebmotiva.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass that brings each playlist item's cache entry in line with the files on disk
	 * and, when a service is bound, with the player. An entry marked downloaded whose file is gone
	 * is cleared; an entry in DOWNLOADED state is marked downloaded when its file exists,
	 * otherwise reset to NONE. The result reports whether anything changed so the list refreshes
	 * only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio446384 activity;
		
		@Override
		protected final Object doInBackground(Object[] objs) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				// See if we can read external storage
				boolean storageAvailable = false;
				String state = Environment.getExternalStorageState();

				// A read-only mount is enough, because only file existence is checked. When
				// storage is not mounted, every downloaded entry of the playlist is cleared.
				if (Environment.MEDIA_MOUNTED.equals(state) ||
			     	Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					storageAvailable = true;
				}

				int trackIndex;
				int numTracks;
				boolean isPlayingThisPlaylist = false;
				boolean autoDownload = DownloadPreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// Check if we're playing
					isPlayingThisPlaylist =
							(activity.playlist.isSame(activity.audioService.getPlaylist()));
					AudioItem currentItem;
					if (isPlayingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// isCurrentTrack only matters together with isPlayingThisPlaylist, so the
						// empty item's URI has no effect.
						currentItem = AudioItem.empty();
					}
					numTracks = activity.playlist.size();
					for (trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);

						// Compare without query parameters
						boolean isCurrentTrack = false;
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (currentItem != null && audioItem.uri != null && 
								currentItem.uri != null) {
								// URIs are compared without query parameters and ignoring letter
								// case.
								isCurrentTrack =
									(AudioItem.stripQuery(audioItem.uri).
									equalsIgnoreCase(AudioItem.stripQuery(currentItem.uri)));
							}
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable && 
										activity.audioCacheService != null &&
										cacheItem.filename != null && 
										cacheItem.filename.length() > 0) {
										File file = 
											new File(activity.audioCacheService.getPath(fromUri));
										fileExists = file.exists();
									}
									if (!fileExists) {
										// Remove entry
										activity.audioCacheService.setDownloaded(fromUri, false);
										changed = true;
									} 
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileOk = false;
									if (storageAvailable && 
										activity.audioCacheService != null &&
										cacheItem.filename != null && 
										cacheItem.filename.length() > 0) {
										File file = 
											new File(activity.audioCacheService.getPath(fromUri));
										fileOk = file.exists();
									}
									if (fileOk) {
										activity.audioCacheService.setDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setState(fromUri,
												CacheItem.State.NONE);
									}
									changed = true;
								} 
								CacheItem.State currentState = cacheItem.state;
								// Queued entries start downloading only with auto-download on, and
								// only for downloadable, non-live items.
								if (autoDownload && currentState == CacheItem.State.QUEUED) {
									if (audioItem.isDownloadable() && 
										!audioItem.source.isLive()) {
										// Start the download
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if (currentState == CacheItem.State.PLAYING || 
										 currentState == CacheItem.State.STREAMING) {
									// An entry left in PLAYING or STREAMING from an earlier track
									// is set to STOPPED unless it is the track now playing here.
									if (!isPlayingThisPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setState(fromUri,
											CacheItem.State.STOPPED);
										changed = true;
									}									
								}
							}
							if (isPlayingThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {				
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(fromUri, 
											CacheItem.State.STREAMING);
									} else {
										activity.audioCacheService.setState(fromUri, 
											CacheItem.State.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {				
									activity.audioCacheService.setState(fromUri, 
											CacheItem.State.PAUSED);									
								} else { 
									// A current track that is neither playing nor paused keeps its
									// state and does not mark the pass as changed.
									continue;
								}
								changed = true;
							}
						}
					}
				} else { 
					// No AudioService, truly stopped
					numTracks = activity.playlist.size();
					for (trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.downloaded) {
									boolean fileOk = false;
									if (storageAvailable && 
										activity.audioCacheService != null &&
										cacheItem.filename != null && 
										cacheItem.filename.length() > 0) {
										File file = 
											new File(activity.audioCacheService.getPath(fromUri));
										fileOk = file.exists();
									}
									if (!fileOk) {
										// Remove the entry
										activity.audioCacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// See if file is there
									boolean fileOk = false;
									if (storageAvailable && 
										activity.audioCacheService != null &&
										cacheItem.filename != null && 
										cacheItem.filename.length() > 0) {
										File file = 
											new File(activity.audioCacheService.getPath(fromUri));
										fileOk = file.exists();
									}
									if (fileOk) {
										activity.audioCacheService.setDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setState(fromUri,
												CacheItem.State.NONE);
									}
									changed = true;
								} 
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the main thread; the list is left alone when the task was cancelled, nothing
			// changed or the list is gone.
			boolean changed = ((Boolean) result).booleanValue();
			if (isCancelled() || !changed || activity.recyclerView == null) {
				return;
			}			
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	//
	// Public methods
	//
	
    @Override
    public void onItemClick(int position) {
    	// A negative position, such as NO_POSITION from a detached row, is ignored.
    	if (position < 0) {
    		return;
    	}
    	playTrack(position);
    	getEventName();
    	getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Get current item
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, 
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}

			// The ringtone entry is left out on devices without a phone, matching the check in
			// setAsRingtone.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, position, Menu.NONE, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, 
						R.string.audio_context_menu_share);
			}
			if (item != null) {
				addPlaybackContextItems(menu, position, item);
			}
		}
    }

	/**
	 * Adds the download and playback entries (groups 11 to 19), each only where its handler in
	 * onContextItemSelected can act on the item.
	 */
	private void addPlaybackContextItems(ContextMenu menu, int position, AudioItem item) {
		// Only entries that onContextItemSelected can act on are added. Example: the current track
		// of this playlist playing and already downloaded gets pause, stop, rewind and delete
		// download, but not the download entries; exactly one of pause, resume or play is always
		// added.
		CacheItem.State cacheState = CacheItem.State.NONE;
		boolean downloaded = false;
		boolean hasPosition = false;
		if (audioCacheService != null && audioCacheService.cacheMap != null) {
			cacheState = audioCacheService.cacheMap.getState(item.uri);
			downloaded = audioCacheService.isCached(item.uri);
			hasPosition = audioCacheService.getItem(item.uri).position > 0;
		}
		// A queued or active download hides the download entries and offers cancel instead.
		boolean downloading = (cacheState == CacheItem.State.QUEUED
				|| cacheState == CacheItem.State.DOWNLOADING);
		if (item.isDownloadable() && !item.source.isLive() && !downloading && !downloaded) {
			menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
		}
		if (downloading && audioCacheService != null) {
			menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
		}
		boolean current = audioService != null && playlist.isSame(audioService.getPlaylist())
				&& playlist.isCurrent(position);
		if (current && audioService.isPlaying()) {
			menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
		} else if (current && audioService.isPaused()) {
			menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
		}
		if (current && audioService.isPrepared()) {
			menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
		}
		// Rewind is offered for the prepared current track, or for any track whose cache entry
		// holds a saved position above zero.
		if ((current && audioService.isPrepared()) || hasPosition) {
			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
		}
		if (downloaded) {
			menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 means the entry did not come from this menu, because entries here carry
		// row positions of zero or more.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Storing the pending item before showDialog(3) matters: onPrepareDialog reads it to start
		// the metadata fetch.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.source.isLive();
					pendingInfoItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm follow the same two stages: the system settings
			// grant first (API 23 and later), then the storage permission in
			// handleSetPermissionRequest.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleSetPermissionRequest(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleSetPermissionRequest(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleSetPermissionRequest(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String trackDescription = describeTrack(selectedItem);
							// Falls back to a text naming this activity's title when the
							// description comes out empty.
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
										ActivityTitles.getTitle(this, activityIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						// Each pending intent gets its own request code from RequestCodes.
						// PendingIntents whose intents differ only in extras are otherwise treated
						// as the same one, so downloads started one after another would share a
						// single auto-play intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.ixnovia.hiebmotiva.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixnovia.hiebmotiva.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixnovia.hiebmotiva.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixnovia.hiebmotiva.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.ixnovia.hiebmotiva.extra.PLAYLIST_MANAGER_PREFIX",
								Audio446384_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixnovia.hiebmotiva.extra.TITLE", title);
						}
						// The play intent also carries a pending intent that reloads this playlist
						// from its file, along with the playlist id and manager prefix.
						Intent loadIntent = Audio446384_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						playIntent.putExtra("com.ixnovia.hiebmotiva.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the auto-play pending intent starts the service.
							if (audioCacheService != null) {
								audioCacheService.doDownload(selectedItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.ixnovia.hiebmotiva.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when no pending intent was returned; the menu event still
						// counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.ixnovia.hiebmotiva.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.ixnovia.hiebmotiva.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String fromUri = selectedItem.uri;
						if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
							CacheItem.State cacheState = audioCacheService.cacheMap.getState(fromUri);
							// Cancelling is sent to FileDownloader only while the entry is still
							// queued or downloading, with a timestamp and the open cache file
							// name.
							if (cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.ixnovia.hiebmotiva.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", fromUri);
								cancelIntent.putExtra("com.ixnovia.hiebmotiva.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.ixnovia.hiebmotiva.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFileName);
								audioCacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				break;

			// Play and resume both go through playTrack with the row's index.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					// Pause and stop apply only to the current track of this playlist; for any
					// other row the event falls through as handled without acting.
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;

			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The current track seeks to 0 and also drops its stored position; any other
					// track only has its stored cache position reset.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// Delete download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(selectedItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.ixnovia.hiebmotiva.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixnovia.hiebmotiva.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Recognised groups whose conditions failed still report the event as handled.
		return true;
	}
	
	@Override
    protected boolean isParentReachable() {
    	return parentChecker.isReachable(this, "material");
    }
    
	@Override
	public String[] getParentClassNamesArray() {
		// The same class list is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int text, int accent) {
		// A text color of -1 means the swatch supplied none, so the background stays as it is.
		if (text != -1) {
			toolbarColor = text;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}	
		applyThemeColors(accent);
    }
	
	/**
	 * An accent of -1 uses the toolbar theme's primary text color as the active tint. The inactive
	 * tint is the theme's secondary text color derived from it. Shuffle and repeat start inactive
	 * until their indicator updates recolor them.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, 
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttributes.getPrimaryTextColor(
						ThemeAttributes.themedContext(this, toolbarTheme));
			}
		} else {
			activeColor = accent;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeAttributes.getResourceId(this, 
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.themedContext(this, toolbarTheme), activeColor);
		}

		// Apply theme
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()  {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio446384_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
    
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected void setContentView() {
		// Inflates the layout holding the music_controls stub, the recycler and the ad container.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the views, works out this activity's index, restores saved state, reads the
	 * auto-play track from the intent and starts getting a playlist. When the manager is already
	 * loading or expanding, its broadcast is awaited instead of starting another request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Audio446384_activity_title);

		ViewStub controlView = findViewById(R.id.music_controls);
		if (controlView != null) {
			controlView.setLayoutResource(R.layout.music_controls);
			controlView.setInflatedId(View.NO_ID);
			// The stub is hidden when inflating the controls returns nothing.
			if (controlView.inflate() == null) {
				controlView.setVisibility(View.GONE);
			}			
		}

		// Get control buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Set up recycler
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the index of this activity in the classes list
		if (activityIndex == -1) {
			String[] activityClassNames = 
					getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int activity = -1;
			for (int index = 0; index < activityClassNames.length; index++) {
				if (className.equals(packagePrefix + activityClassNames[index])) {
					activity = index;
					break;
				}
			}
			activityIndex = activity;
		}
		boolean reopeningTrackInfo = false;
		// A saved pending info item counts as reopening track info, so the progress dialog can
		// restart its fetch.
		if (savedInstanceState != null) {
			reopeningTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = reopeningTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				reopeningTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressShown =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// Handle auto-play
			autoPlayTrack = activityIntent.
					getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		
 		if (!Audio446384_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);				
			if (playlistExpandable) {
    			needRefresh = true;
				// A load is requested with maximum age 0 when track info is reopening, and with
				// one day (86400000 ms) otherwise.
				loadPlaylist((reopeningTrackInfo) ? 0 : MAX_LOAD_AGE_MILLISECS);
			} else {
				// Build the playlist right here
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.assetPath = "Audio446384/playlist_871484_595773_446384" ;
				expander.source = Playlist.Builder.Source.RESOURCES;
				Resources res = getResources();				
				expander.setTracks(
					res.getStringArray(R.array.Audio446384_track_files),    				
					res.getStringArray(R.array.Audio446384_track_titles),    				
					res.getStringArray(R.array.Audio446384_track_descriptions),    				
					res.getStringArray(R.array.Audio446384_track_types));
				expander.updateType = Playlist.UpdateType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Expandability is only worked out again on a fresh start; after recreation the saved
			// flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}
			if (Audio446384_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
			displayRotation = display.getRotation();			
        }
		applyThemeColors(-1);
	}

	/**
	 * Scroll position is read from the dialog only while track info is showing; otherwise the last
	 * stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);

		// Track info
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Get scroll position if necessary
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);		

		// Progress bar
		state.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		// Refresh menu item visibility
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Binds the player with a START action and the cache service, then registers the four local
	 * receivers, each only if not already held. The controls are reset now, before any service
	 * connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		streamType = PodcastPreferences.getStreamType(this);
		
		// Start an audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent("com.ixnovia.hiebmotiva.audio.action.START", null,
					this, AudioService.class);
			playerIntent.putExtra("com.ixnovia.hiebmotiva.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
 
		// Register local broadcast receivers
		if (audioReceiver == null) {			
			IntentFilter intentFilter = new IntentFilter("com.ixnovia.hiebmotiva.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixnovia.hiebmotiva.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixnovia.hiebmotiva.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixnovia.hiebmotiva.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixnovia.hiebmotiva.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
				new IntentFilter("com.ixnovia.hiebmotiva.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixnovia.hiebmotiva.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.ixnovia.hiebmotiva.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.ixnovia.hiebmotiva.Audio446384.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Update controls now
		updateControls();
	}
	
	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds both services and unregisters all four receivers. The view references are
	 * dropped, and hiding the spinner also clears the deferred request.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist for the next time we start
		if (playlistExpandable && 
				!Audio446384_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancel cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
	    	unbindService(playerConnection);
	    	serviceBound = false;
	    	serviceBinding = false;			
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Don't keep references to views
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

    @Override
	protected void onPause() {
		super.onPause();
		// The list position is written on every pause, so refreshList can restore it.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Uses the manager's last recorded status to choose between expanding the playlist again and
	 * reloading the saved file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio446384_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_LOAD_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
    protected void onDestroy() {
    	// A running metadata task is cancelled so its callback does not show a dialog for a
    	// destroyed activity.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingInfoItem = null;
    	audioService = null;
    	super.onDestroy();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags a configuration change; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

    /**
     * Play restarts the service on this playlist at its current index, or at 0 without a playlist.
     * Previous and next go to the service when it plays this playlist and otherwise only move the
     * local cursor. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) { 
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent =
							new Intent(audioService.getPlayAction(), null,
									this, audioService.getClass());
					playIntent.putExtra("com.ixnovia.hiebmotiva.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ixnovia.hiebmotiva.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) { 
				if (audioService != null) {
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) { 
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent =
							new Intent(audioService.getPreviousAction(), null,
									this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}				
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent =
							new Intent(audioService.getNextAction(), null,
									this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}				
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode currentShuffleMode =
						getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
				}			    						
			}
    	}
    }
    
	/**
	 * Share is forced into the action bar. The refresh item is kept only when needRefresh is set,
	 * and a spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();			
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			// Set Share menu option as action option
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshProgress();
			}
		} else { 			
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}	
	
    /**
     * Share text comes from the service's now-playing text and web URI while it is prepared,
     * otherwise from the playlist's current item, and finally from the activity title. The shuffle
     * cases leave handled false, so the event is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.share:
				String nowPlaying = "";
				String trackDescription = "";
				if (audioService != null && audioService.isPrepared()) {
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
						// Get the track description
						trackDescription = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						trackDescription = describeTrack(currentItem);						
					}
				}
				if (trackDescription.length() == 0) {
					trackDescription =
							getString(R.string.listening_to, 
									ActivityTitles.getTitle(this, activityIndex));
				}				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);				
				startActivity(shareIntent);
				handled = true;
				break;

            case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

            case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

            case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
            case R.id.repeat_mode_off:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            		handled = true;
            	}
            	break;
            
            case R.id.repeat_mode_single:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	handled = true;
            	}
            	break;

            case R.id.repeat_mode_all:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                	handled = true;
            	}
            	break;

            case R.id.shuffle_mode_off:
            	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            
            case R.id.shuffle_mode_on:
            	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
           	
			default:
				break;
        }
		if (!handled) { 
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			} else {
				return false;
			}
		}
		return true;
    }

	/**
	 * Checks the submenu entries that match the stored repeat and shuffle modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode currentRepeatMode = getRepeatMode();
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				MenuItem subItem;
				int optionId = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case OFF:
						optionId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						optionId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						optionId = R.id.repeat_mode_all;
						break;
				}
				subItem = repeatSubMenu.findItem(optionId);
				if (subItem != null) {
					subItem.setChecked(true);
				}				
			}	
		}

		Playlist.ShuffleMode playlistMode = getShuffleMode();
		MenuItem shuffleMenuItem =  menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem subItem =
						(playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? 
								shuffleSubMenu.findItem(R.id.shuffle_mode_off) :
									shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}			
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request code 50 comes back from the write-settings screen; a grant resumes the stored
	 * request, anything else drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionArg != -1) {
					handleSetPermissionRequest(pendingRequestCode, pendingPermissionArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 finish setting the pending track as the matching sound when the storage
	 * permission was granted; the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Example: expandPlaylist runs from onCreate before the menu exists, so the flag stays true
	 * and onCreateOptionsMenu shows the spinner once the refresh item is found.
	 */
	private void showRefreshProgress() {
		// Remember to start it later if the menu item isn't there yet
		refreshProgressShown = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshProgressShown = false;
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressShown = false;
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; dialog 3 is the progress shown while metadata loads, and cancelling it
	 * stops the task.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 2:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
							public void onClick(DialogInterface trackInfoDialog, int which) {
					        	showingTrackInfo = false;							
							}
				        })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
					        @Override
							public void onCancel(DialogInterface trackInfoDialog) {
					        	showingTrackInfo = false;
							}
				        })
				        .create();

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
					public void onCancel(DialogInterface trackInfoDialog) {
			        	if (trackInfoTask != null) {
			        		trackInfoTask.cancel(true);
			        		trackInfoTask = null;
			        		pendingInfoItem = null;
			        		removeDialog(3);
			        	}
					}
		        });
				return dialog;

			default:
				return super.onCreateDialog(dialogId);
		}
    }
	
	/**
	 * For dialog 2 each section is filled or hidden when its value is empty, and the description
	 * scroll position is restored after layout through post. For dialog 3 the fetch is chosen by
	 * item type: remote metadata for a live stream with a new URI, asset metadata for assets,
	 * stream metadata otherwise.
	 */
	@Override		
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {				
			case 2:
				if (showingTrackInfo && trackInfoView != null) {                							
					TextView textView = 
							trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {                				
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
								trackInfoTitle : getString(R.string.track_has_no_title));
					}										                						
					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView valueView = 
							trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoArtist);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {											
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					valueView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoAlbum);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {											
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					valueView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoYear);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {											
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					valueView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoShoutcast);
							valueView.setVisibility(View.VISIBLE);
						}
					} else {											
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					valueView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueView != null) {
							valueView.setText(trackInfoDescription);
							valueView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);										
									}
								});
							}
						}
					} else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueView != null) {
							valueView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (hasNewHtml(item.uri)) {
							pendingInfoItem = item;
							RemoteMetadataTask task = new RemoteMetadataTask(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, ((RemoteMetadataTask) trackInfoTask).metadata);
								}
							});
							trackInfoTask = task;
							task.execute(item.uri);
							break;
						}
						// A live stream whose URI matches the stored lastBadHtml is shown without
						// fetching.
						showTrackInfo(item, StreamMetadata.empty());
						break;
					}
					pendingInfoItem = item;
					Runnable onTrackInfoReady = new Runnable() {
						@Override
						public void run() {
							showTrackInfo(item, StreamMetadata.empty());
						}
					};
					if (item.isAsset()) {
						AssetsMetadataTask task = new AssetsMetadataTask(onTrackInfoReady);
						trackInfoTask = task;
						try {
							// Get fully qualified pathname
							String uri = item.uri;
							String folder = playlist.folder;
							// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; with no
							// folder the URI is used alone.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							AssetFileDescriptor fd = getAssets().openFd(path);
            				task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
			        		if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, StreamMetadata.empty());
									}
								});			        			
			        		}
						}
						break;
					}
					StreamMetadataTask task = new StreamMetadataTask(onTrackInfoReady);
					trackInfoTask = task;
		    		task.execute(item.uri);	    						
				} else {
					// With no pending item the progress dialog is removed, through the handler so
					// it happens after this prepare step.
					if (handler != null) {
						handler.post(new Runnable() {
					    	@Override
							public void run() {
					    		removeDialog(3);
					    	}
				        });
			    	}
				}
				break;
		}
	}

}
