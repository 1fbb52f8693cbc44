/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread, and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). Progress
 * is stored as a PlaylistStatus name in private SharedPreferences, so the static helpers can read
 * it without a service instance. Loading reads a file, rejects it if it is too old, and publishes
 * it through AudioService.setPlaylist and the static loadedPlaylist. Expanding builds on
 * loadedPlaylist from four string-array resources, so a load must come first. Saving writes
 * loadedPlaylist to a file, and a CANCEL intent flags running work from onStartCommand.
 */
package material.manele.manele.dutacristian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio477282_PlaylistManager extends IntentService {

	public Audio477282_PlaylistManager() {
		super("Audio477282_PlaylistManager");
	}

	/**
	 * The prefix plus "action.LOAD" equals ACTION_LOAD, so intents built by loadIntent reach the
	 * load branch of onHandleIntent.
	 */
	public static String getActionPrefix() {
		return "material.manele.manele.sampledev.Audio477282.PlaylistManager.";
	}

	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio477282_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so these intents accept a file
		// of any age; intents without this extra get a one-day limit instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These read the stored status, which stays at the last value written even after the service
	 * has stopped, until another request changes it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static final String TAG = "material.manele.manele.sampledev.Audio477282.PlaylistManager";

	private static final String EXTRA_FILENAME = "material.manele.manele.sampledev.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "material.manele.manele.sampledev.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "material.manele.manele.sampledev.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "material.manele.manele.sampledev.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "material.manele.manele.sampledev.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "material.manele.manele.sampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "material.manele.manele.sampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "material.manele.manele.sampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "material.manele.manele.sampledev.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_CANCEL = "material.manele.manele.sampledev.Audio477282.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "material.manele.manele.sampledev.Audio477282.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "material.manele.manele.sampledev.Audio477282.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "material.manele.manele.sampledev.Audio477282.PlaylistManager.action.SAVE";

	/**
	 * The volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance and links a load to a later expand or save.
	 */
	private static Playlist loadedPlaylist;

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status travels with the error, so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an I/O error. After a
	 * cancel or failure it sets no status, so the caller's LOADING stays stored.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the read's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					long age = now - loader.timestamp;
					// With a one-day max age (86,400,000 ms), a file stamped 25 hours ago has an
					// age of 90,000,000 and is STALE. A timestamp in the future gives a negative
					// age and is also STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.setPlaylist(playlist);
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input is reported straight away, without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for writing; onDestroy checks for SAVING so it does not
		// cancel a write in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	/**
	 * Static so that activities can query it; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws for a stored name that is not a PlaylistStatus constant, so renaming
			// constants breaks values already stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds this instance's broadcasts, and the preference feeds the static readers.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after it sees the new
				// value; this blocks the worker thread briefly.
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only loads and expansions are cancelled when the service is destroyed; a loader that is
		// saving is left to finish.
		boolean loading = (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning());
		if (loading) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		boolean expanding = (expander != null) && (expander.isStarted() || expander.isRunning());
		if (expanding) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancelling
		// reaches work already running on the worker. The CANCEL intent is still queued through
		// super and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			boolean loading = (loader != null);
			if (loading) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			boolean expanding = (expander != null);
			if (expanding) expander.cancel();

			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Set maxAge as 1 day for caching purposes.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

				// A null or empty filename is reported as ERROR_LOADING without touching the file
				// system.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					} else {
						// The attached status is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader failed or was cancelled without a setStatus.
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or expand; without one it fails
				// at once.
				final Playlist tracks = getLoadedPlaylist();
				if (tracks == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					Playlist expanded = null;
					String id = tracks.id;

					// All four resource ids must be supplied, because 0 is not a valid resource id
					// for getStringArray.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the extra is true and the filename is not empty; a
					// null filename passes this test and then fails in savePlaylist as
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// Expanding cancelled before it even started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, tracks.id);
					} else {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(tracks.id, tracks.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descr = r.getStringArray(descrResId);
								String[] types = r.getStringArray(typesResId);
								// The expanded playlist keeps the owner, cover, description and
								// language of the loaded one.
								expander.owner = tracks.owner;
								expander.coverImage = tracks.coverImage;
								expander.description = tracks.description;
								expander.language = tracks.language;
								expanded = expander.expand(files, titles, descr, types).build();
							}
						}
					}

					// A cancel that arrived while expand was running takes priority over any
					// result it built.
					if (expander != null && expander.isCancelled()) {
						// Expanding cancelled after it started.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.updatePlaylist(expanded);
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing loadedPlaylist means a later SAVE writes the expanded version.
						loadedPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(broadcast);
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist tracks = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports a null playlist or a missing filename
				// as ERROR_SAVING.
				savePlaylist(tracks, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}

		}
	}
}
