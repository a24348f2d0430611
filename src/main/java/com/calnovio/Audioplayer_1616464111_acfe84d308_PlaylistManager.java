/*
 * Runs playlist load, expand and save jobs one at a time on the service's worker thread, choosing
 * the job from the intent action, and reports each outcome as a local broadcast. A load opens the
 * named file, rejects it as stale when it is older than the allowed age, and otherwise hands the
 * playlist to AudioService and makes it the shared current playlist. An expand builds a new
 * playlist from string-array resources on top of the current one and may then save it. A save
 * writes the current playlist to a file. Each status change is kept in a field and also persisted,
 * where the static checks read it.
 */
package com.calnovio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616464111_acfe84d308_PlaylistManager extends IntentService {

	/**
	 * Also names the shared preferences file that holds the persisted status, so writeStatus and
	 * readStatus must both keep using this constant.
	 */
	private static final String PACKAGE_NAME = "com.calnovio.Audioplayer_1616464111_acfe84d308.PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.calnovio.PlaylistManager.extra.";
	/**
	 * FILENAME, STATUS and PLAYLIST_ID are the keys that broadcast receivers read back.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms is one day. It applies only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String SETTING_NAME_STATUS = "STATUS";

	private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is reachable through the static accessors.
	 * EXPAND and SAVE work from it, and the loaded and expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audioplayer_1616464111_acfe84d308_PlaylistManager() {
		super("Audioplayer_1616464111_acfe84d308_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so a load started with this
	 * intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616464111_acfe84d308_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel takes effect while an
		// earlier job is still in onHandleIntent rather than waiting its turn in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued, and onHandleIntent ignores the cancel
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// The labelled block lets the loaded and not-loaded outcomes break out before the
				// error broadcast, so that broadcast is sent only on the cancelled path.
				complete: if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read. A null playlist means stale,
					// not found or failed, and the not-loaded broadcast carries that status.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					} else if (playlist != null) {
						sendBroadcastPlaylistLoaded(filename, playlist);
						break complete;
					} else {
						sendBroadcastPlaylistNotLoaded(filename);
						break complete;
					}
					sendBroadcastError(filename, null);
				} else {
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendBroadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist_original = Audioplayer_1616464111_acfe84d308_PlaylistManager.currentPlaylist;
				if (playlist_original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendBroadcastError(null, null);
				} else {
					Playlist playlist_new = null;
					final String id = playlist_original.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here. A null one passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendBroadcastError(null, playlist_original.id);
					} else if (playlist_original != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expanding, so a cancel
							// intent or onDestroy can reach it while expand() runs.
							expander = new Playlist.PlaylistExpander(playlist_original.id, playlist_original.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								// The expander takes over the original's base path, file suffix,
								// default type and stream location before expand() runs.
								currentExpander.basePath = playlist_original.basePath;
								currentExpander.fileSuffix = playlist_original.fileSuffix;
								currentExpander.defaultType = playlist_original.defaultType;
								currentExpander.streamLocation = playlist_original.streamLocation;
								playlist_new = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander outranks any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendBroadcastError(null, id);
					} else if (playlist_new != null) {
						// On success the status is set first, then AudioService is told, then the
						// broadcast also makes the new playlist current, and last comes the
						// optional save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist_new);
						if (playlist_new != null) {
							sendBroadcastPlaylistExpanded(playlist_new);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist_new, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendBroadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audioplayer_1616464111_acfe84d308_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was cancelled;
	 * the status it leaves behind tells which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in the field so onStartCommand and onDestroy can cancel it mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				boolean hasData = true;
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					hasData = false;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (hasData) {
					// Example: with a max age of 86,400,000 and a file stamped two hours before
					// start, age is 7,200,000 and the file is read. A timestamp after the start
					// time gives a negative age, which counts as stale unless the check is off.
					long age = startTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Anything short of a successful write falls through to ERROR_SAVING and an error broadcast.
	 * That covers a null playlist, a null or empty filename, and a failed write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader goes into the shared field, and onDestroy leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendBroadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendBroadcastError(filename, null);
	}

	/**
	 * The field supplies the status name put into broadcasts, and the persisted copy is what the
	 * static checks read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(SETTING_NAME_STATUS, newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is created here because onCreate runs before any intent is handled, so every
		// send below has one.
		broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On teardown, a loader still reading or writing is cancelled unless a save is in
		// progress, and an expander that has started is stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * LocalBroadcastManager delivers only to receivers in this app's process.
	 */
	private void sendBroadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is set before sending so a receiver can fetch it through
		// getCurrentPlaylist, since the intent carries only its id.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status set just before the call, such as CANCELLED_EXPANDING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendBroadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		// commit() is synchronous and blocks the calling worker thread until the value is written.
		final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; otherwise it maps the stored name back, for
	 * example "SAVING" to SAVING.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SETTING_NAME_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SETTING_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the persisted value rather than the live field, so any component with a
	 * context can call them without a running service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
