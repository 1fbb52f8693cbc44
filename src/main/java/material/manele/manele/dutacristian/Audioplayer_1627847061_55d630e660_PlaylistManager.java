/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status kept in shared preferences. A
 * load reads a file through Playlist.PlaylistLoader, may reject it by age, and hands the result to
 * AudioService. An expand rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and can save it afterwards. The playlist that is loaded or expanded
 * sits in a static field, so a later expand or save acts on it. Cancel requests are caught in
 * onStartCommand on the main thread and reach the worker through volatile fields.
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

public class Audioplayer_1627847061_55d630e660_PlaylistManager extends IntentService {
    /**
     * Status is stored in this preferences file so static callers such as isLoading can read it
     * without a service instance.
     */
    private static final String PREFS_NAME = "material.manele.manele.dutacristian.Audioplayer_1627847061_55d630e660.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String EXTRA_FILENAME = "material.manele.manele.dutacristian.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "material.manele.manele.dutacristian.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = "material.manele.manele.dutacristian.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "material.manele.manele.dutacristian.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "material.manele.manele.dutacristian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "material.manele.manele.dutacristian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "material.manele.manele.dutacristian.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "material.manele.manele.dutacristian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "material.manele.manele.dutacristian.PlaylistManager.extra.STATUS";
    /**
     * Used as the max age when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_PLAYLIST = 86_400_000; // 1 day
    private static final long MAX_AGE_MILLISECS_ZERO = 0; // always load
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, kept equal to the stored value by setStatus; error and
     * not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance: a load or expand sets it, and a later expand or
     * save reads it, possibly in another instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy mark these objects cancelled from the main
     * thread while onHandleIntent runs them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared on this instance, so each later load or expand it
     * handles ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1627847061_55d630e660_PlaylistManager() {
        super(Audioplayer_1627847061_55d630e660_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1627847061_55d630e660_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the age check in loadPlaylist, so a load started this way
        // accepts the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_ZERO);
        return intent;
    }

    public static String getPrefix() {
        return "material.manele.manele.dutacristian.Audio477282.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and passed the age
     * check. Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND,
     * ERROR_LOADING), or leaves status untouched when the reader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        fileStore = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;

        if (fileStore != null) {
            try {
                // The clock is read before the file, so age is measured from the moment the load
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                fileStore.readFile(this, filename);
                if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
                    long timeAgeMilliSecs = currentTimeMillis - fileStore.timestamp;
                    // Age is checked only when maxAgeMilliSecs is positive, and a timestamp in the
                    // future (negative age) also counts as stale. Example: with a max of
                    // 86,400,000 and a timestamp 90,000,000 ms before now, the age of 90,000,000
                    // is over the limit, so the result is STALE and null.
                    if (maxAgeMilliSecs > 0 && (timeAgeMilliSecs < 0 || timeAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = fileStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // set the playlist on the AudioService
                        AudioService.setPlaylist(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the stored status, so the result reflects the last setStatus of any instance; it is
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the filename into the Intent
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell which step
     * failed; the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the status into the Intent
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            // Puts the filename into the Intent
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            // Puts the playlist id into the Intent
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a new loader that wraps the playlist, and reports
     * SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileStore here means a cancel in onStartCommand or onDestroy now inspects
            // this writing loader.
            fileStore = new Playlist.PlaylistLoader(currentPlaylist);
            if (fileStore != null) {
                try {
                    fileStore.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Each status change goes through here, so the field and the stored copy match after every
     * change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.SAVED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a write in progress is not marked
        // cancelled; a read or expander still running is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isStarted() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, unlike createLoadIntent, which passes
                // zero.
                long maxAgeMillisSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_PLAYLIST);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisSecs);
                    // Cancellation is checked before the result, so a cancel that lands after a
                    // successful read still reports CANCELLED_LOADING instead of a loaded
                    // broadcast.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(loadedPlaylist);

                        // Puts the filename into the Intent
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        // Puts the playlistId into the Intent
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // sent tells receivers why, for example STALE or NOT_FOUND.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Puts the status into the Intent
                        localIntent.putExtra(EXTRA_STATUS, status.name());

                        // Puts the filename into the Intent
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or earlier expand must
                // have stored one first; otherwise the result is ERROR_EXPANDING.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String playlistId = sourcePlaylist.id;
                    // Each of these four ids must name a string-array resource, since they go to
                    // getStringArray unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a non-empty filename. A null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean shouldSaveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata that the expander's constructor does not take is copied
                                // across so the expanded playlist keeps it.
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.coverImage = sourcePlaylist.coverImage;
                                expander.language = sourcePlaylist.language;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander takes precedence over any result it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.updatePlaylist(expandedPlaylist);
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);

                        // Puts the playlist id into the Intent
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(localIntent);
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even for invalid input; savePlaylist then moves it to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this doesn't do anything
                // cancel events work from onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would reach this one only after the current work ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
