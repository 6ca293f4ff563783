/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * an AudioService for playback and an AudioCacheService for downloads. The playlist is either
 * built at once from resource arrays or, when those arrays call for expansion, loaded, expanded
 * and saved by a playlist manager service that reports back by local broadcast. onStart binds both
 * services and registers four local receivers; onStop saves an expandable list, unbinds and
 * unregisters, so every step between them runs against fields that may still be null. The
 * playlist, audioService and cacheService fields are shared by the UI handlers, the receivers and
 * the background CacheSyncTask. Most UI updates follow the service only when isPlayingThisPlaylist
 * holds, so another screen's playback does not redraw this one.
 */
package com.ixlerel.dev470543.app713301;

import android.Manifest;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for the control buttons, row clicks and row context menus of the PlaylistAdapter, all
 * routed into the same playTrackAt and service-intent paths.
 */
public class Audioplayer_1588300144_197a7a5569 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.OnItemClickListener {

	private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the
	 * "material" theme is in use.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Taken from the toolbar swatch in onToolbarSwatchReady and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved as "StatusText", and compared with the no_track
	 * string to decide whether a new title may overwrite it.
	 */
	private String currentTitle;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; every use checks for
	 * null because clicks and broadcasts can arrive before the bind connects.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between onServiceConnected of the cache connection and onStop; onStart binds again only
	 * while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs: syncCache cancels the old task before starting a new one, and onStop
	 * cancels it outright.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo* values are what dialog 2 shows. showTrackInfo and the screen's listener
	 * classes fill them, and they are saved in instance state so the dialog can be rebuilt after
	 * the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is wanted or running; saved as "GettingTrackInfo" so a
	 * recreated activity shows the progress dialog again and restarts the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup for dialog 3; cancelled with interrupt when that dialog is cancelled or
	 * the activity is destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * isNewTrackInfo skips a live-stream lookup whose uri equals this value; volatile so a write
	 * from a worker thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource tracks need expanding; then the list comes
	 * from the manager service and is saved back to it in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the service connects or updateAdapter runs with a
	 * service; both places clear it after use.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while needRefresh keeps the refresh entry in the menu; startRefreshAnimation needs
	 * it to show the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu then starts
	 * it, and the flag is saved across recreation.
	 */
	private boolean refreshing;
	/**
	 * Decides whether the refresh entry stays in the options menu; true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is up; cleared by its OK and cancel handlers, saved so the dialog comes
	 * back after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows; when the service already plays the same list, the service's
	 * instance replaces it so both share one current index and state.
	 */
	private Playlist playlist;
	private CacheLoader cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate stores the app-name string id; the share paths fall back to that name when
	 * no track text exists.
	 */
	int defaultTitleId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone action
	 * waiting on a permission; -1 in either means nothing is pending. They survive the settings
	 * screen and the permission dialogs.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionAction = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One reused Toast, so a quick run of shuffle or repeat messages replaces the text instead of
	 * queueing toasts.
	 */
	private Toast toast = null;
	/**
	 * Default icon and text colors until applyThemeColor replaces them from the toolbar theme or
	 * swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set on connection; bindRequested is set when bindService is called, so
	 * onStart does not bind a second time before the first bind connects. onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context-menu entries and the toolbar share action.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each statusBlinker tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from lookup callbacks run where dialogs and views may be touched.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * From the launching intent's "AutoPlayTrack" extra; -1 means none. Consumed, and reset to -1,
	 * by whichever comes first of the service connection and updateAdapter with a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService; its callback is where this screen and the service agree on one
	 * playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the service, read here into audioService.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Run first so the seek bar, times and buttons match the service before any auto-play
			// below changes them.
			syncPlaybackUi();
			if (audioService != null) {
				// A paused track of this list makes the elapsed time blink, the same cue the
				// Paused broadcast gives.
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			}

			// A service with no list is handed this one with auto-start off; a service already on
			// the same list is kept and its instance adopted here and in the adapter. A service on
			// some other list is left playing it.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A requested track wins over a plain auto-play of track 0; both are consumed so a
				// later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Repaint both indicators now that the service may have changed playlist and modes.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, and onStop still unbinds
			// through bindRequested.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; after connecting, the cache state is reconciled with the
	 * list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is set first, then this screen's own file is merged into it,
			// then rows are synced against the result.
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeCacheFile(getCacheFileName());
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The handle is dropped with the connection; cacheService keeps its reference.
			cacheHandle = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view; started when playback of this list pauses and
	 * stopped by stopBlinkingStatus, which also leaves the view visible.
	 */
	private BlinkHandler statusBlinker = new BlinkHandler(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and elapsed time; it
	 * stops posting itself as soon as the service is not playing or seekBar has been nulled in
	 * onStop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// This screen's own values. The other screens extend it and answer these with theirs.

	protected int getTitleId() {
		return R.string.Audioplayer_1588300144_197a7a5569_activity_title;
	}

	protected int getTrackFilesId() {
		return R.array.Audioplayer_1588300144_197a7a5569_track_files;
	}

	protected int getTrackTitlesId() {
		return R.array.Audioplayer_1588300144_197a7a5569_track_titles;
	}

	protected int getTrackDescriptionsId() {
		return R.array.Audioplayer_1588300144_197a7a5569_track_descriptions;
	}

	protected int getTrackTypesId() {
		return R.array.Audioplayer_1588300144_197a7a5569_track_types;
	}

	protected int getRowLayoutId() {
		return R.layout.audio_list_row_audioplayer_1588300144_197a7a5569;
	}

	/** The heading of the track-info slot that this screen's callbacks fill with the year. */
	protected int getYearHeadingId() {
		return R.string.year;
	}

	/**
	 * File name the playlist manager loads from, expands into and saves to for this screen.
	 */
	protected String getPlaylistFileName() {
		return "Audioplayer_1588300144_197a7a5569_playlist.json";
	}

	/** This screen's own cache file of earlier versions, merged into the shared one. */
	protected String getCacheFileName() {
		return "Audioplayer_1588300144_197a7a5569_cache.dat";
	}

	/**
	 * Passed to every PlaylistExpander so lists built here and by the manager compare as the same
	 * playlist.
	 */
	protected String getPlaylistId() {
		return "Audioplayer_1588300144_197a7a5569/playlist_4";
	}

	/**
	 * Target service of the LOAD, EXPAND and SAVE intents; its prefix starts both the action names
	 * and the broadcast names this screen listens to.
	 */
	protected Class<?> getPlaylistManagerClass() {
		return Audioplayer_1588300144_197a7a5569_PlaylistManager.class;
	}

	protected String getPlaylistManagerPrefix() {
		return Audioplayer_1588300144_197a7a5569_PlaylistManager.getActionPrefix();
	}

	/**
	 * These three queries read the manager's current activity, so onCreate and onStop do not start
	 * a second load or save.
	 */
	protected boolean isPlaylistLoading() {
		return Audioplayer_1588300144_197a7a5569_PlaylistManager.isLoading(this);
	}

	protected boolean isPlaylistExpanding() {
		return Audioplayer_1588300144_197a7a5569_PlaylistManager.isExpanding(this);
	}

	protected boolean isPlaylistSaving() {
		return Audioplayer_1588300144_197a7a5569_PlaylistManager.isSaving(this);
	}

	/**
	 * The manager exchanges lists through this static slot: it holds the result after a load or
	 * expansion, and savePlaylist and expandPlaylist put a list there before starting the service.
	 */
	protected Playlist getManagerPlaylist() {
		return Audioplayer_1588300144_197a7a5569_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist managerPlaylist) {
		Audioplayer_1588300144_197a7a5569_PlaylistManager.setCurrentPlaylist(managerPlaylist);
	}

	protected Intent createPlaylistLoadIntent(String filename) {
		return Audioplayer_1588300144_197a7a5569_PlaylistManager.createLoadIntent(this, filename);
	}

	/**
	 * Each factory hands this activity and the item to a screen-specific class; these are the
	 * callbacks that finish a lookup started in onPrepareDialog and then show the result.
	 */
	protected LoadTask.LoadListener createLiveStreamListener(AudioItem item) {
		return new Audioplayer_1588300144_197a7a5569_ShowTrackInfoResultListener(this, item);
	}

	protected TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1588300144_197a7a5569_ShowTrackInfoListener(this, item);
	}

	protected Runnable createItemInfoRunnable(AudioItem item) {
		return new Audioplayer_1588300144_197a7a5569_ShowTrackInfoRunnable(this, item);
	}

	protected Runnable createTrackInfoErrorRunnable() {
		return new Audioplayer_1588300144_197a7a5569_TrackInfoErrorRunnable(this);
	}

	/**
	 * Builds the share text for one track as "title (artist, album, year)", leaving out missing
	 * parts, then wraps it in the listening_to string. With title "Song", artist "A", no album and
	 * year "1999" the inner text is "Song (A, 1999)". A shareable item gets a space and its uri
	 * appended; an item without a title falls back to its uri alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String author = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveAuthor = (author != null && author.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The parenthesis is only opened when at least one of the three parts is
				// non-empty, so a bare title never gets "()".
				if (haveAuthor || haveAlbum || haveYear) {
					title += " (";
					if (haveAuthor) {
						title += author;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				text = item.isShareable() ? ((title.length() > 0 ? (title + " ") : title) + item.uri) : title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission. With the permission now granted the stored ringtone
		// action continues to the storage check; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
					onContextMenuActionPermission(pendingPermissionRequest, pendingPermissionAction);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index, such as a row that no longer has a position, is ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. The group id is the action code and the item id is
	 * the track index, which onContextItemSelected decodes.
	 */
	@Override
	public final void onContextMenuAction(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 asks for track info and is only offered when the row's item exists.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only on devices with a phone radio.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Cache entries are added by the adapter from the cache and player state of this row.
			PlaylistAdapter.addCacheMenuItems(menu, playlist, index, cacheService, audioService, isPlayingThisPlaylist());
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(getTitleId());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The up arrow to the parent screen works only under the "material" theme.
		return themeChecker.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onClick(View view) {
		// All control buttons share this listener and are told apart by view id.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the service this list first, so a play here switches the service away
				// from any other list. The index is the list's current track, or 0 with no list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					String action = audioService.getPlayAction();
					Class serviceClass = audioService.getClass();
					Intent playIntent = new Intent(action, null, this, serviceClass);
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Class<? extends AudioService> clazz = audioService.getClass();
					String pause = audioService.getPauseAction();
					startService(new Intent(pause, null, this, clazz));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Class<? extends AudioService> clazz = audioService.getClass();
					String stop = audioService.getStopAction();
					startService(new Intent(stop, null, this, clazz));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays this list; otherwise they
				// move this list's own cursor and redraw the rows without starting playback.
				if (isPlayingThisPlaylist()) {
					Class<? extends AudioService> clazz = audioService.getClass();
					String prev = audioService.getPreviousAction();
					startService(new Intent(prev, null, this, clazz));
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
					Class<? extends AudioService> clazz = audioService.getClass();
					String next = audioService.getNextAction();
					startService(new Intent(next, null, this, clazz));
				} else if (playlist != null) {
					playlist.advance(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// state.
				Playlist.ShuffleMode mode = resolveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = resolveRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
				// step.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Second permission step for actions 1 to 3: external storage write access. The pending fields
	 * are stored first because the answer arrives later in onRequestPermissionsResult under the
	 * same request code. With the permission already held, the ringtone is set at once and the
	 * pending fields cleared.
	 */
	private void onContextMenuActionPermission(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the platform asks for a rationale, a confirm dialog explains first; only its OK
			// leads to the system permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs after this method has returned, so it reads
								// the request code from the field rather than the parameter.
								ActivityCompat.requestPermissions(Audioplayer_1588300144_197a7a5569.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionAction = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			// Nothing more happens here until the permission result comes back.
			return;
		}

		switch (requestCode) {
			default:
				break;
			case 1:
				setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onContextMenuAction; -1 is not one of this menu's
		// entries and goes to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);
				// Set as ringtone
				case 1:
					// Ringtone, notification and alarm each need two permissions in turn:
					// system-settings write access (API 23 and up), then storage write access.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							onContextMenuActionPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				// Set as notification sound
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							onContextMenuActionPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				// Set as alarm sound
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							onContextMenuActionPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				// Share
				case 4:
					if (showShareOption) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								// If the built text is empty, the app name stands in for the
								// track.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Track info
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The item is stored before showDialog(3), because onPrepareDialog for
							// the progress dialog reads it to start the lookup.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Play
				case 14:
				case 15: {
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause
				case 16: {
					// Pause is sent only when the service plays this list and the chosen row is
					// its current track; for any other row the entry does nothing.
					boolean resume = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentTrack(index)) {
								resume = true;
							}
						}
					}
					if (resume) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						Class clazz = audioService.getClass();
						String pause = audioService.getPauseAction();
						Intent resumeIntent = new Intent(pause, null, this, clazz);
						startService(resumeIntent);
					}
					break;
				}
				// Stop
				case 17: {
					boolean resume = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentTrack(index)) {
								resume = true;
							}
						}
					}
					if (resume) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						Class clazz = audioService.getClass();
						String stop = audioService.getStopAction();
						Intent resumeIntent = new Intent(stop, null, this, clazz);
						startService(resumeIntent);
					}
					break;
				}
				// Restart from the beginning
				case 18: {
					// Restart on the playing track seeks the service to 0 and resets its cached
					// progress; on any other track only the cached progress is reset, so the next
					// play starts from the beginning. Rows are redrawn only when one of these
					// happened.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String pathUri = playlist.getUri(index);
								cacheService.setProgress(pathUri, 0);
							}
							changed = true;
						} else if (cacheService != null) {
							String pathUri = playlist.getUri(index);
							cacheService.setProgress(pathUri, 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Cancel caching
				case 13: {
					// Cancelling needs the bound cache service; before it connects the entry does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String pathUri = audioItem.uri;
							cacheService.cancelDownload(pathUri);
						}
					}
					break;
				}
				// Delete cached file
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// With the cache service bound it is called directly; before it
							// connects, a DELETE intent with the item uri is started instead, so
							// the action is not lost.
							if (cacheService != null) {
								String pathUri = audioItem.uri;
								cacheService.deleteCachedAudio(pathUri);
							} else {
								Intent deleteIntent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Cache
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Live streams and items that are not cacheable are never downloaded.
							if (audioItem.isCacheable() && !audioItem.type.isLive()) {
								if (cacheService != null) {
									String pathUri = audioItem.uri;
									cacheService.download(pathUri);
								} else {
									Intent downloadIntent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
									// AUTOPLAY false: the download only fills the cache.
									downloadIntent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				// Cache and play
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							// Cache-and-play wraps a play request in a PendingIntent that the
							// cache service fires when the download completes. Each PendingIntent
							// gets a fresh request code, because two that differ only in extras
							// would otherwise be treated as one and replace each other.
							int requestCode = NotificationIdGenerator.nextNotificationId();

							Intent playIntent = new Intent("com.ixlerel.dev470543.app713301.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_ID", playlist.ownerName);
							}
							playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_MANAGER_PREFIX",
									getPlaylistManagerPrefix());
							String title = audioItem.title;
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TITLE", title);
							}
							// A second PendingIntent that reloads this screen's playlist file
							// travels inside the play intent.
							Intent loadIntent = createPlaylistLoadIntent(getPlaylistFileName());
							int loadRequestCode = NotificationIdGenerator.nextNotificationId();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
							playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								if (cacheService != null) {
									cacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.ixlerel.dev470543.app713301.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixlerel.dev470543.app713301.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixlerel.dev470543.app713301.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Order matters here: controls are inflated before the buttons are looked up, the recycler
		// before the list is built, and saved state is read before deciding how to load the list.
		setToolbarTitle(getTitleId());

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls come from a stub; if inflation gives no view the stub is hidden.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AppInfo.getAppNameId(this);
		}

		boolean showingDialog = false;

		// Restores the dialog, title and refresh state written by onSaveInstanceState under the
		// same keys. Either a showing dialog 2 or a pending lookup counts as a dialog to bring
		// back.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// A new load starts only when the manager is not already loading, which it may still be
		// from the instance before a rotation.
		if (!isPlaylistLoading()) {
			playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(),
					getTrackFilesId());
			if (playlistExpandable) {
				needRefresh = true;
				// The manager is given a maximum age of 24*60*60*1000 = 86,400,000 ms, one day,
				// unless a dialog is being restored, in which case 0 is passed.
				long maxAge = 0;
				if (!showingTrackInfo && !showingDialog) {
					maxAge = 24 * 60 * 60 * 1000;
				}
				Intent playlistLoadIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this,
						getPlaylistManagerClass());
				playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", getPlaylistFileName());
				playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(playlistLoadIntent);
			} else {
				// A list that needs no expansion is built here at once from the four resource
				// arrays, with the saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = getPlaylistId();
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, getTrackFilesId(),
						getTrackTitlesId(),
						getTrackDescriptionsId(),
						getTrackTypesId());
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = resolveShuffleMode();
				resourceExpander.repeatMode = resolveRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		} else {
			// The manager is still busy from an earlier instance; only the flags and the spinner
			// are set up, and the loaded or expanded broadcast delivers the list.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, getTrackTypesId(),
						getTrackFilesId());
				needRefresh = playlistExpandable;
			}
			if (isPlaylistExpanding()) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take its colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Id 2 is the track-info dialog and id 3 the progress dialog shown while the info loads.
		switch (id) {
			default:
				dialog = super.onCreateDialog(id);
				break;
			// Track info
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = trackInfoBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both ways of closing clear the flag, so the dialog is not rebuilt after
						// recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			// Progress while the track info loads
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup, clears the pending item and removes dialog
						// 3, so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action on, the entry is always shown in the toolbar with the share icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for expandable lists; a spinner asked for before the menu
		// existed starts now that the item is held.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not reach this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int optionId = item.getItemId();
		switch (optionId) {
			default:
				break;
			// Jumping to the current track is not offered here; the entry only shows the
			// no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, because the expanded list replaces the
				// adapter's data and updateAdapter restores from it.
				saveListScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// The service's now-playing text is used when it has a track prepared, unless that
				// text is the no_track string. Otherwise the current item of this list is used,
				// and finally the app name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Menu choices set the mode without a toast; the menu shows the choice through
			// onPrepareOptionsMenu.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Class stopCommand = audioService.getClass();
					String stop = audioService.getStopAction();
					Intent stopIntent = new Intent(stop, null, this, stopCommand);
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so restoreListScrollPosition can bring the list back to the same
		// row.
		saveListScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// Each section of dialog 2 (artist, album, year, stream info, description) shows its
		// heading, divider and text only when its field is non-empty, and hides all three
		// otherwise. The title falls back to track_has_no_title.
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						// The year heading's text comes from getYearHeadingId.
						yearHeadingView.setVisibility(View.VISIBLE);
						((TextView) yearHeadingView).setText(getYearHeadingId());
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling before layout would have no height to scroll into.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Dialog 3 starts the metadata load every time it is shown. The load must reach
			// showTrackInfo or the cancel listener, or the progress dialog stays up.
			if (pendingTrackInfoItem != null) {
				// A live stream is looked up afresh unless its uri matches lastBadHtml, in which
				// case the dialog shows the item's own data with an empty result.
				if (pendingTrackInfoItem.type.isLive()) {
					if (isNewTrackInfo(pendingTrackInfoItem.uri)) {
						final AudioItem item = pendingTrackInfoItem;
						LiveStreamInfoTask liveInfoTask = new LiveStreamInfoTask(createLiveStreamListener(item));
						trackInfoTask = liveInfoTask;
						liveInfoTask.execute(item.uri);
					} else {
						showTrackInfo(pendingTrackInfoItem, LoadResult.empty());
					}
				} else {
					final AudioItem item = pendingTrackInfoItem;
					TrackInfoListener fileInfoHandler = createTrackInfoListener(item);
					// Local assets are opened through the AssetManager, prefixed with the playlist
					// folder when one is set. An IOException shows the dialog with the item's own
					// title and description.
					if (item.isAsset()) {
						MetadataLoadTask fileInfoTask = new MetadataLoadTask(fileInfoHandler);
						trackInfoTask = fileInfoTask;
						try {
							AssetManager manager = getAssets();

							String uri = item.uri;
							// A dialog restored after a turn may come before the list is loaded.
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = uri;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							// The asset is opened as a file descriptor, which the metadata task
							// reads.
							AssetFileDescriptor fileDescriptor = manager.openFd(assetPath);
							fileInfoTask.execute(fileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(createItemInfoRunnable(item));
							}

						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(fileInfoHandler);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			} else {
				// Nothing to load, for example after a restore without an item. Removal and the
				// "unable to get track info" toast are posted so they run after the current show
				// call returns.
				if (mainHandler != null) {
					mainHandler.post(createTrackInfoErrorRunnable());
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle and repeat modes so the menu
		// shows them.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu sub = shuffleMenuItem.getSubMenu();
			if (sub != null) {
				int itemId;
				Playlist.ShuffleMode mode = resolveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu sub = repeatMenuItem.getSubMenu();
			if (sub != null) {
				int itemId;
				Playlist.RepeatMode mode = resolveRepeatMode();
				switch (mode) {
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 were used for the storage request and map to ringtone, notification and
		// alarm. The track index comes from the pending field. A denial does nothing more.
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
		}
		// The pending action is cleared after any result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are resumed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.resume();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause clears the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is written only while a lookup is wanted; onCreate treats its presence as a
		// dialog to restore.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is up; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", currentTitle);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player mode preference is read anew on each start.
		playerType = PodcastPreferences.getPlayerMode(this);

		// bindRequested keeps a start that runs before the first connection from binding twice.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 0.
			Intent startIntent = new Intent("com.ixlerel.dev470543.app713301.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlerel.dev470543.app713301.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// All four receivers go through LocalBroadcastManager and are unregistered and nulled in
		// onStop. The null checks keep a restart from registering twice.
		if (audioServiceReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and error.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app713301.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev470543.app713301.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app713301.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev470543.app713301.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			// The playlist manager's broadcast names share its action prefix.
			IntentFilter intentFilter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev470543.app713301.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.ixlerel.dev470543.app713301.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Brings the controls up to date at once; with no service yet they show the no-track state
		// until the connection syncs again.
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on every stop, unless the manager is already saving.
		if (playlistExpandable && !isPlaylistSaving()) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding while either flag is set covers a bind that has not connected yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// onStart's bind stands whether it has connected yet or not.
		unbindService(cacheConnection);
		cacheBound = false;

		// The blinking starts again when the service connects on the next start.
		stopBlinkingStatus();
		// Nulling titleView makes the next syncPlaybackUi take the title from the service again;
		// nulling seekBar stops progressUpdater from posting itself.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color; only the text color is applied then.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
		//This method is intentionally empty
	}

	/**
	 * First permission step: stores the pending action and asks to open the system write-settings
	 * screen for this package. The answer returns in onActivityResult under request 50; declining
	 * or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev470543.app713301"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
					}
				});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Below API 23 (M) settings writes need no grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * True only with the cache service bound, a non-empty name, and a file at the cache service's
	 * path for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Lines up a newly loaded list with the service. When the service holds another instance of
	 * the same playlist, its current track is found in the new list, first by item and then by
	 * uri, and the playback state is copied. The list is then handed to the service; if the
	 * service plays a different playlist the method returns without touching it.
	 */
	private void setCurrentPlaylistSelection(Playlist listPlaylist) {
		if (audioService != null && listPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				Playlist.ensureInit();

				// Callers assign the new list to playlist before calling, so this asks whether the
				// service already holds this very object.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(listPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item there matches the item
					// it is playing; otherwise the playing item is searched for.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = listPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = listPlaylist.indexOf(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (listPlaylist.isValidIndex(index)) {
						listPlaylist.setCurrentIndex(index);
					}
				}
				listPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(listPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The same listener serves OK and Cancel; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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
	 * Called from a lookup's completion path. The task and pending item are cleared at once; the
	 * dialog work is posted to the main thread. The runnable removes the progress dialog, fills
	 * the trackInfo* fields from the item and the result, resets the scroll, and rebuilds and
	 * shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		onTrackInfoRetrieved();
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);

					String shoutcastInfo;
					// A result other than LoadResult.empty() adds the song title after a blank
					// line under the item title, and five stream lines: status, current and unique
					// listeners, peak, maximum and bitrate. A nonzero serverStatus reads as
					// online.
					if (info != null && info != LoadResult.empty()) {
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String statusLine = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListenersLine = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListenersLine = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListenersLine = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrateLine = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastInfo = statusLine + nl + currentListenersLine + nl + peakListenersLine + nl + maxListenersLine + nl + bitrateLine;
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared so no section of an earlier track stays
					// visible.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: no task runs and no item waits, so a state save no longer restores the
	 * progress dialog.
	 */
	void onTrackInfoRetrieved() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** The trackInfo* fields hold a new track: its text is shown from the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Dialog 2 is made anew for the next track, so no view keeps the last track's state. */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Playing counts only when the service plays this list; then pause is shown and play hidden,
	 * otherwise the reverse. Buttons are looked up again if onCreate did not find them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets activeColor from the given text color, or from the toolbar theme's contrast color for
	 * -1, then derives inactiveColor from it through the theme. Play, pause, prev, next and the
	 * time and title texts get the active color; shuffle and repeat start inactive and their
	 * indicator methods recolor them by mode.
	 */
	private void applyThemeColor(int textColor) {
		// -1 means: derive the color from the toolbar theme
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context wrapper = ThemeUtils.getThemeWrapper(this, toolbarThemeId);
				int contrastColor = ThemeUtils.getContrastColor(wrapper);
				activeColor = contrastColor;
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context wrapper = ThemeUtils.getThemeWrapper(this, toolbarThemeId);
			inactiveColor = ThemeUtils.applyTheme(wrapper, activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Applies the mode to the service and this list, repaints the indicator and stores it under
	 * "REPEAT_MODE", where resolveRepeatMode reads it first. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRingtoneForItem(int index, int ringtoneType) {
		// A ringtone needs mounted external storage, a track that is not a live stream, and, for
		// the phone ringtone only, a device with telephony. The work itself is done by
		// SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {

					if (audioItem.type.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.AUDIO_ITEM", audioItem);
						String folderPath = playlist.folder;
						setRingtoneIntent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.AUDIO_FOLDER", folderPath);
						setRingtoneIntent.putExtra("com.ixlerel.dev470543.app713301.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shuffle is applied to this list and to the service's list, and stored under "PLAYLIST_MODE".
	 * The service's list is reshuffled only when its order differs from this one's or this screen
	 * has none; when both are the same instance, the shuffle above already changed it and
	 * hasSameOrder holds, so it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again on each call, because onStop nulls it. When the service plays
	 * this list the bar is enabled and, once a track is prepared, gets its maximum, position, both
	 * times and the one-second updater. Otherwise everything is reset to zero, the title shows
	 * no_track and the blinking stops.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown yet or it reads no_track, so
					// text set by a broadcast, such as an error message, is kept.
					if (titleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					String positionStr;

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						positionStr = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionStr = "0:00";
					}
					setCurrentTimeText(positionStr);
					int duration = audioService.getDuration();
					if (duration != -1) {
						String durationStr = TimeFormatter.format(duration);
						setTotalTimeText(durationStr);
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A drag by the user seeks the service only while it plays this list; the elapsed
				// time follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						//This method is intentionally empty
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						//This method is intentionally empty
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkingStatus();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps its list. It then restores the
	 * scroll, resyncs the cache and handles any pending auto-play. A requested track plays only
	 * when the service is preparing or is paused on another list, and the request is dropped
	 * either way.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutId()));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScrollPosition();
		syncCache();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !sameList)) {
						playTrackAt(0);
					}
				} else {
					// No auto-play is pending, so nothing more is done.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the repeat icon, ending with the active color applied.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}
		int color = inactiveColor;
		switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * SEQUENTIAL resets the shuffle icon in the inactive color; SHUFFLE keeps the icon and turns
	 * it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView == null) {
			return;
		}
		int color;
		switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isNewTrackInfo(String url) {
		// True for a non-null uri that differs from lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist is the same playlist as this screen's; the
		// receivers and controls use it to ignore another screen's playback.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * With the menu item present the spinner is set now and the flag cleared; otherwise the flag
	 * waits for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshing = false;
	}

	/**
	 * Sets the list's current index, then plays only if the adapter has an item at that index and
	 * the service exists. Nulling titleView forces the new track's title in syncPlaybackUi. If the
	 * service is not bound yet, the play intent also binds it, and the connection callback syncs
	 * the UI.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoStart(false);

			String action = audioService.getPlayAction();
			Class clazz = audioService.getClass();
			Intent playIntent = new Intent(action, null, this, clazz);
			playIntent.putExtra("com.ixlerel.dev470543.app713301.extra.TRACK_INDEX", index);
			startService(playIntent);

			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {

				syncPlaybackUi();
			}
		}
	}

	/** Brings the cache's records in line with the playlist, replacing a sync still running. */
	private void syncCache() {
		if (cacheSyncTask != null) {
			// A sync still running is cancelled and replaced; its results would be stale.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void restoreListScrollPosition() {
		// Activity-private preferences; without a saved index the list scrolls to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is. The list's playback state
			// and current track go into the same preferences.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		currentTitle = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void stopBlinkingStatus() {
		if (statusBlinker != null) {
			if (currentTimeView != null) {
				statusBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Hands the manager a fresh list, without tracks, carrying this screen's playlist id and
	 * modes, then asks it to expand the four resource arrays into it and save afterwards. The
	 * result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent playlistLoadIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(),
				getPlaylistManagerClass());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = getPlaylistId();
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerName = getClass().getName();
		Playlist exPlaylist = expander.build();
		setManagerPlaylist(exPlaylist);
		playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILES_RES_ID", getTrackFilesId());
		playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesId());
		playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				getTrackDescriptionsId());
		playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesId());
		playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		playlistLoadIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistLoadIntent);

		startRefreshAnimation();
	}

	/**
	 * The manager saves what sits in its static slot, so the list is put there before the SAVE
	 * intent starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this,
				getPlaylistManagerClass());
		saveIntent.putExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		setManagerPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The stored preference wins; with no stored value it yields the default "OFF", so the
	 * fallbacks apply only when the preferences object is null. A stored name that is not a
	 * RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as resolveRepeatMode: the stored "PLAYLIST_MODE", whose default is SEQUENTIAL,
	 * then this list, then the service.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getAudioPreferences() {
		// One private preferences file holds the shuffle and repeat modes for the audio screens.
		return getSharedPreferences("com.ixlerel.dev470543.app713301.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names for messages; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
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
	 * Reconciles the cache records with this playlist on a worker thread and returns whether any
	 * record changed; onPostExecute then redraws the rows. It reads the activity's fields
	 * directly, so they may change while it runs, and each step checks isCancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audioplayer_1588300144_197a7a5569 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a list or a bound cache service there is nothing to reconcile and the result
			// is false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean queueingEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The player's current item counts only when it plays this same list;
					// otherwise a placeholder is used.
					AudioItem currentItem = sameTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// A kept entry loses its keep mark when caching is off or its file
								// is gone.
								if (cacheItem.keep) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setKeep(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.AudioCacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKeep(itemUri, true);
									} else {
										activity.cacheService.setState(itemUri, CacheItem.AudioCacheState.NONE);
									}
									changed = true;
								}
								CacheItem.AudioCacheState state = cacheItem.state;
								// Queued entries are downloaded when auto-download is on, but
								// never live or uncacheable ones.
								if (queueingEnabled && state == CacheItem.AudioCacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.AudioCacheState.PLAYING || state == CacheItem.AudioCacheState.STREAMING)
										&& (!sameTrackList || !isCurrentItem)) {
									// An entry still marked playing or streaming is set to STOPPED
									// when it is not the player's current item of this list.
									activity.cacheService.setState(itemUri, CacheItem.AudioCacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays,
							// PAUSED while it is paused, and is left as it was otherwise.
							if (sameTrackList && isCurrentItem) {
								CacheItem.AudioCacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.AudioCacheState.STREAMING;
									} else {
										newState = CacheItem.AudioCacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.AudioCacheState.PAUSED;
								}
								activity.cacheService.setState(itemUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no player bound, only the keep and downloaded rules run, and every
					// entry found in the cache counts as changed unless it is skipped.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.keep) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setKeep(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.AudioCacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKeep(itemUri, true);
									} else {
										activity.cacheService.setState(itemUri, CacheItem.AudioCacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
			//This method is intentionally empty
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing is redrawn after a cancel, or when no record changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Neither RINGTONE_SET nor ERROR changes this screen.
		}
	}

	/**
	 * Takes the playlist manager's results. A loaded or expanded list replaces this screen's, gets
	 * the current modes, is matched to the service and shown. A failed load starts an expansion;
	 * an expansion error only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
				Playlist loadedPlaylist;

				boolean sameList = true;
				// Decided before the list is swapped: false when there is no service or it holds a
				// different list, true when it holds none or this one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				loadedPlaylist = getManagerPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistSelection(playlist);
					updateAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					// A loaded list is saved back through the manager; after an expansion the
					// manager saves it itself.
					savePlaylist();
					if (sameList) {
						// The service gets the new instance only when it was on this list or had
						// none.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			} else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// A list that could not be loaded is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist expandedPlaylist;

				boolean sameList = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameList = false;
				}
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				expandedPlaylist = getManagerPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistSelection(playlist);
					updateAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
				String statusText = intent.getStringExtra("com.ixlerel.dev470543.app713301.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING needs handling here, to stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						default:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for every AudioCacheService broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache change may change a row's state, so the rows are drawn again.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Follows the player's broadcasts, but only while the service plays this list. STATE_CHANGED
	 * updates buttons, title, time and blinking for Preparing, Paused, Playing and Stopped, then
	 * redraws the rows; the other actions update position, title or error text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ixlerel.dev470543.app713301.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing already counts as playing for the buttons, and the position is
					// reset to 0.
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinkingStatus();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;
					}
					case Playing: {
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkingStatus();
						break;
					}
					// Stopped resets the position and clears the title to "" unless it already
					// shows no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingStatus();
						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlerel.dev470543.app713301.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.ixlerel.dev470543.app713301.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlerel.dev470543.app713301.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped, other text is replaced
				// by "" unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlerel.dev470543.app713301.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app713301.extra.ERROR_MESSAGE");
				// A player error replaces the track title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

}
