/*
 * Runs one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * forwards play, pause, seek, skip and mode changes to AudioService, which it binds in onStart and
 * drives with action intents. Player state comes back as local broadcasts that
 * AudioServiceReceiver turns into seek bar, clock, title and button updates.
 * PlaylistManagerReceiver swaps in playlists that the playlist manager service loads, expands and
 * saves as a JSON file, and then hands them to the service. A bound AudioCacheService keeps
 * download records, and CacheSyncTask reconciles those records with the files on disk and the
 * player state off the main thread. Shuffle and repeat modes persist in shared preferences and are
 * copied to both the local and the service's playlist.
 */
package material.manele.manele.dutacristian;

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
import java.util.concurrent.TimeUnit;

/**
 * Lists and plays this screen's playlist through the bound AudioService. Each row's context menu
 * offers track info, sharing, ringtone setting and cache downloads. The playlist is either built
 * straight from the resource arrays or, when expandable, loaded or expanded by
 * Audioplayer_1627847061_55d630e660_PlaylistManager and saved to a JSON file.
 */
public class Audio477282 extends AndromoActivity implements
  AudioListAdapter.OnTrackClickListener,
  AudioListAdapter.OnTrackContextMenuListener,
  View.OnClickListener {

  /**
   * Dialog ids for showDialog. The track info dialog shows the collected track* fields, while the
   * progress dialog is shown first and its onPrepareDialog pass starts the fetch that later swaps
   * it for the info dialog.
   */
  protected static final int DIALOG_TRACK_INFO = 2;
  protected static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * These request codes also select the ringtone kind: setRingtoneWithPermission and
   * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types, so
   * the same value serves as the permission request code and as the pending action.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM_SOUND = 3;
  /**
   * Request code for the system screen that grants write-settings access; onActivityResult checks
   * for it and resumes the waiting ringtone action when access was granted.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  // Primary color, used to tint up buttons and text.
  private int primaryColor = 0xdfffffff;
  // Color used to tint indicator icons.
  // This is used to show that the related option(s) is/are off.
  private int iconColor = 0xdfffffff;

  // UI elements
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private String statusText;
  private int toolbarColor;
  // Dialog UI elements
  private View trackInfoView;

  /**
   * serviceBound is set only by the connection callback, bindRequested as soon as bindService is
   * called; onStart tests both so a bind that is still connecting is not requested a second time.
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Flipped on each blink tick, so the current time view alternates between visible and invisible
   * while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Remembers that the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu replays it once refreshMenuItem is found.
   */
  private boolean progressPending;
  /**
   * Decides whether the options menu keeps its refresh item. It follows playlistExpandable and is
   * saved in the instance state so a recreated screen keeps the item.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resources call for expansion by the playlist manager; then the playlist
   * arrives later by broadcast instead of being built in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * True while the track info dialog is up. prepareTrackInfoDialog fills nothing while it is
   * false, and it is saved so a rotation shows the same info again.
   */
  boolean showingTrackInfo;
  /**
   * Asks to play the first track once both the playlist and the service are ready. onCreate sets
   * it only on a fresh start that did not come from the notification, and whichever of
   * onServiceConnected or refreshList plays first clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  /**
   * -1 means not yet read; onCreate fetches it from AppConfig, and the share fallbacks use it to
   * look up the app name.
   */
  int themeIndex = -1;
  /**
   * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
   * prepareTrackInfoDialog reapplies it after layout, and new info resets it to 0 so it opens at
   * the top.
   */
  int trackInfoScrollY;
  /**
   * Compared by hasNewHtml against a live stream's URI; when they are equal, onPrepareDialog skips
   * StreamInfoTask and shows only the item's title and description. It is kept in the saved state
   * under its bundle key.
   */
  volatile String lastFetchedHtml;
  // For display in the track info dialog
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  /**
   * Holds the stream status block built by showTrackInfo; it is set to empty for tracks that are
   * not live streams, which hides its dialog section.
   */
  String trackShoutcast;
  String trackDescription;
  /**
   * Both stay -1 while no ringtone action waits; they hold the REQUEST_* kind and the track index
   * between a permission prompt and its answer.
   */
  private int permissionRequestCode = -1;
  private int pendingRingtoneIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
   * instead of stacking another toast.
   */
  private Toast toast = null;
  private AudioService audioService;
  /**
   * The item whose info is being fetched. It is non-null from the context menu choice until the
   * result arrives, and it is saved as a Parcelable so a recreated screen can start the fetch
   * again.
   */
  AudioItem trackInfoItem;
  /**
   * The running info fetch, or null when none runs. Cancelling the progress dialog or destroying
   * the activity cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Created with the activity on the main thread; fetch callbacks post their dialog changes
   * through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  // Set when we are starting with a playlist that wants us to
  // auto-play a specific track.
  private int autoPlayTrack = -1;
  /**
   * Switches for the row context menu: onCreateTrackContextMenu adds an entry only when its switch
   * is on, and onContextItemSelected checks the switch again before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * When true the share action is pinned to the toolbar with an icon; when false
   * onCreateOptionsMenu removes it.
   */
  private boolean shareIconEnabled = true;
  /**
   * On connect the activity takes the service from the binder, refreshes the controls, and
   * reconciles playlists: the service receives ours when it holds none, and when it already holds
   * the same playlist ours is replaced by the service's instance so both sides share one object.
   * Any pending auto-play runs after that, and the mode indicators are refreshed last.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;

      updatePlayerUi();

      // Blinking marks the paused state, so it is restarted when the reconnected service is paused
      // on this playlist.
      if (audioService != null && isPlayingCurrentPlaylist() &&
        audioService.getState() == AudioService.State.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Load playlist into service, if needed (and if we have one)
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();

        // If the service has no playlist, give it ours. If the service
        // already holds the same playlist, use the service's copy.
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          // errorCount is reset and auto-play turned off each time the service gets a playlist
          // from this screen, so a fresh start does not inherit earlier failures or advance on its
          // own.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(svcPlaylist)) {
          // Using the service's instance means index and state changes the service makes show in
          // the list without copying; the adapter is pointed at the same object.
          playlist = svcPlaylist;
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);

          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }

        // Now that we are connected to the service, if we have a specific
        // track to auto-play, do it. Otherwise auto-play the first track
        // if autoPlayPending is set.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Make sure the shuffle and repeat indicators show correct status
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private boolean cacheBound;
  private CacheSyncTask cacheTask;
  /**
   * On connect the cache service is told to select the shared cache data file and then to merge
   * this screen's own cache file into it, in that order, before CacheSyncTask reads the records.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;

      audioCacheService.select("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio477282_cache.dat");

      // A new task is started for each connection, since an AsyncTask runs only once; onStop
      // cancels it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio477282.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoad = null;
    }
  };
  private AudioCacheService audioCacheService;
  /**
   * Each tick flips the current time view; the timer is started when playback pauses, and
   * stopBlinking stops it and leaves the view visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheContract pendingLoad;
  // Updates the seek bar once a second while playing.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null || seekBar == null) {
        return;
      }

      // getPosition returns -1 when there is no position; the bar is then given -1 and the clock
      // shows 0:00.
      int position = audioService.getPosition();

      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      // The runnable reposts itself only while playing, so a pause ends the loop; updatePlayerUi
      // starts it again when playback resumes.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000L);
      }
    }
  };
  private Playlist playlist;
  private static boolean firstLaunch = true;
  /**
   * Static so one checker serves every instance; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  public void onTrackSelected(int trackIndex) {
    // A negative index means the adapter has no track for the tap, so nothing is played.
    if (trackIndex < 0) {
      return;
    }

    playTrackAt(trackIndex);

    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id carries the action and the item id carries the track index, which
   * onContextItemSelected decodes. The info entry is added only for a non-null item, and the
   * ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int track) {
    if (playlist != null && playlist.isValidIndex(track)) {
      AudioItem item = playlist.getItem(track);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, track, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, track, 0,
          R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, track, 0,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, track, 0,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio477282_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Access is judged by asking canWriteSettings again rather than by resultCode. With access the
    // stored action resumes, which may still prompt for storage permission; without it the pending
    // action is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
          setRingtoneWithPermission(permissionRequestCode, pendingRingtoneIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingRingtoneIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    // The play button hands this playlist to the service and starts at the playlist's current
    // index, or 0 without a playlist, replacing whatever the service was playing.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("material.manele.manele.dutacristian.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("material.manele.manele.dutacristian.extra.PLAYER_TYPE", 0);
        startService(intent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service is playing this playlist it moves to the previous track itself; otherwise
      // only the local cursor moves and the list redraws to mark the new row, without starting
      // playback.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      // Same rule as previous: the service skips when it plays this playlist, otherwise the local
      // cursor advances in MANUAL mode and only the list changes.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between the two modes, and the repeat indicator cycles OFF
      // to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast naming the new mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      switch (getRepeatMode()) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no track index, so the choice is left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem track = playlist.getItem(itemId);
        if (track != null) {
          // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to pick
          // and start the fetch.
          trackInfoItem = track;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId) {
      case 1:
        // With write-settings access the flow goes straight to the storage permission step;
        // without it the user is sent to grant that access first, and onActivityResult continues
        // with the stored kind and index.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_RINGTONE, itemId);
          } else {
            requestWriteSettings(REQUEST_RINGTONE, itemId);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, itemId);
          } else {
            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, itemId);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(REQUEST_ALARM_SOUND, itemId);
          } else {
            requestWriteSettings(REQUEST_ALARM_SOUND, itemId);
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          // The share chooser opens only when a text could be built; a missing playlist or item
          // ends with a toast instead.
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              String text = buildListeningText(track);
              String shareText = text.length() == 0 ?
                getString(R.string.listening_to, AppConfig.getAppName(this, themeIndex)) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Downloads the track and plays it when done. The play request travels as a PendingIntent
      // with the track index, playlist id, manager prefix, optional title and a second
      // PendingIntent that reloads the saved JSON playlist. With the cache service bound it is
      // passed directly; otherwise the same request goes out as a DOWNLOAD intent.
      case 11:
        // Play the track once it has been downloaded to the cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodeGenerator; Android
            // matches PendingIntents by request code and intent without comparing extras, so a
            // shared code could reuse a pending intent with another track's extras.
            int requestCode = RequestCodeGenerator.next();
            String title = track.title;
            Intent playIntent = new Intent("material.manele.manele.dutacristian.audio.action.PLAY",
              null, this, AudioService.class);
            playIntent.putExtra("material.manele.manele.dutacristian.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("material.manele.manele.dutacristian.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("material.manele.manele.dutacristian.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("material.manele.manele.dutacristian.extra.PLAYLIST_MANAGER_PREFIX",
              Audioplayer_1627847061_55d630e660_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("material.manele.manele.dutacristian.extra.TITLE", title);
            }
            Intent loadIntent = Audioplayer_1627847061_55d630e660_PlaylistManager.createLoadIntent(this, "Audio477282_playlist.json");
            playIntent.putExtra("material.manele.manele.dutacristian.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true, service);
              } else {
                Intent downloadIntent = new Intent("material.manele.manele.janedoe.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("material.manele.manele.janedoe.extra.AUTOPLAY", true);
                downloadIntent.putExtra("material.manele.manele.janedoe.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Download the track to the cache
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          // Live streams and items that are not downloadable are skipped. Without a bound cache
          // service the download is requested through an intent with auto-play off.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("material.manele.manele.janedoe.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("material.manele.manele.janedoe.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.startDownload(track.uri);
            }
          }
        }
        break;

      case 13:
        // Cancel a download
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        break;

      // Both groups simply play the row's track.
      case 14:
      case 15:
        playTrackAt(itemId);
        buildEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause and stop act only when the row is the current track of this playlist in the
        // service, so a menu on another row cannot stop unrelated playback.
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18:
        // Rewind the track to the start
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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

      case 19:
        // Delete the cached file
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            // Deletes the cached copy, through the bound service or, when unbound, through a
            // DELETE intent.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("material.manele.manele.janedoe.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCached(track.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio477282_activity_title);

    // The music controls UI element
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    // The stub is swapped for the music controls layout before any button lookup, since the
    // buttons below live in that layout.
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the stub's
      // id; onToolbarSwatchReady later finds it by R.id.music_controls.
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();

      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The list and its layout manager must exist before the playlist is chosen, because the
    // non-expandable branch calls refreshList right away.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Pick up theme ID.
    if (themeIndex == -1) {
      themeIndex = AppConfig.getThemeIndex(this);
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // The dialog counts as restoring when it was shown or when a fetch was still running; a
      // running fetch is known by the saved trackInfoItem.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;

      lastFetchedHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      // The saved title text is shown at once so the controls do not flash the placeholder before
      // the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // A launch intent may name a track to play; one from the notification turns off the default
      // auto-play of the first track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the playlist manager is already busy with our playlist, join in
    // instead of creating a playlist of our own.
    if (!Audioplayer_1627847061_55d630e660_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio477282_track_types,
        R.array.Audio477282_track_files);
      if (playlistExpandable) {
        // Show the progress in the refresh action
        needRefreshAction = true;

        // Accept a saved playlist up to a day old, unless track info is
        // being shown or restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // A playlist that needs no expansion is built synchronously from the four resource arrays
        // with the saved modes and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio477282/playlist_0";
        expander = expander.loadFromResources(this,
          R.array.Audio477282_track_files,
          R.array.Audio477282_track_titles,
          R.array.Audio477282_track_descriptions,
          R.array.Audio477282_track_types);
        expander.type = Playlist.SourceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = getClass().getName();

        playlist = expander.build();

        refreshList();
      }
    } else {
      // When the manager is already busy, playlist stays null here and arrives later through
      // PLAYLIST_LOADED or PLAYLIST_EXPANDED. On recreation the saved flags are kept instead of
      // computed again.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio477282_track_types,
          R.array.Audio477282_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If the playlist manager has a playlist expansion job going, show the
      // UI for it so we know what's happening.
      if (Audioplayer_1627847061_55d630e660_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Start our ad manager
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    // The current rotation is recorded when the display is available.
    Display display = wm.getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to derive the colors from the toolbar theme, since the toolbar
    // swatch is not known yet.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_TRACK_INFO) {
      LayoutInflater inflater = LayoutInflater.from(this);

      // The view is kept in a field so prepareTrackInfoDialog and onSaveInstanceState can reach
      // its text and scroll views.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      builder.setView(trackInfoView);
      builder.setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Both OK and cancel clear the flag, so a later rotation does not show the dialog
            // again.
            showingTrackInfo = false;
          }
        }
      );
      builder.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }
      );

      return builder.create();
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the spinner stops the fetch and clears its item; removeDialog drops the
            // cached dialog so a later showDialog builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
      );
      return dialog;
    }

    return super.onCreateDialog(id);
  }

  /**
   * Inflates the options menu and trims it: the share item is pinned or removed, and the refresh
   * item is kept and captured only when the playlist can be expanded.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    // Inflate the default menu created from the layout file
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share icon in the actionbar?
    if (shareIconEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh action is only offered when the playlist can be expanded.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now that refreshMenuItem is set.
      if (progressPending) {
        expandRefreshAction();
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
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  public void onDestroy() {
    // The fetch is cancelled and its item dropped so a late result does not touch a destroyed
    // screen; unbinding was already done in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    audioService = null;

    // Always call the superclass
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share: {
        // Do the sharing
        String nowPlaying = "";

        // Sharing prefers the service's now-playing text when it is prepared, appends the current
        // track's web URI, and otherwise uses the local current item; with neither it falls back
        // to the app name.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null &&
            nowPlayingText.length() > 0 &&
            !nowPlayingText.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }

          AudioItem curTrack = audioService.getCurrentItem();

          if (curTrack != null &&
            curTrack.hasWebUri()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }

            nowPlaying = nowPlaying + curTrack.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildListeningText(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
            AppConfig.getAppName(this, themeIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
      }
      handled = true;
      break;

      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(serviceIntent);
        }

        handled = true;
        break;

      case R.id.goto_current_track:
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        }

        handled = true;
        break;

      // The two shuffle cases leave handled false, so the item is also passed to the superclass.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        // The repeat items count as handled only when a playlist exists; otherwise the superclass
        // gets them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.refresh: {
        // Expand the playlist again.
        saveListPosition();
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();

        handled = true;
      }
      break;
    }

    return handled ||
      super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Always call the superclass method first
    super.onPause();

    // Save playlist position state
    saveListPosition();

    // Cleared here and set again only when a configuration change retains the instance.
    retainingConfig = false;
  }

  /**
   * Runs on every showDialog. For the progress dialog it picks a fetch by the item's kind: live
   * streams query their status page, assets are read from the APK, and other items are read
   * remotely.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Always call the superclass
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        prepareTrackInfoDialog();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        // Start fetching the track info
        AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A stream is queried only when its URI differs from lastFetchedHtml; otherwise the
            // posted fallback shows just the title and description.
            if (hasNewHtml(item.uri)) {
              StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                @Override
                public void onStatus(String html, int httpStatus) {
                  // A stream whose status page failed or was not one is not fetched again.
                  if (httpStatus == -3 || httpStatus == -1) {
                    lastFetchedHtml = html;
                  }
                }

                @Override
                public void onTrackInfo(TrackMetadata trackInfo) {
                  showTrackInfo(item, trackInfo);
                }
              };

              // The task is stored before it runs so cancelling the dialog or destroying the
              // activity can stop it.
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              // Only the item's title and description are shown; the tag fields are left blank.
              handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    resetTrackInfo();
                    prepareTrackInfoDialog();
                    trackTitle = item.title;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackShoutcast = "";
                    trackDescription = item.description;
                    refreshTrackInfo();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                }
              );
            }
          } else if (item.isAsset() && playlist == null) {
            // Restored before an expandable playlist is back: the playlist receiver shows this
            // dialog again once it is, which starts the fetch.
          } else {
            // One listener serves both the asset and the remote fetch; it swaps the spinner for
            // the info dialog.
            TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackTags trackInfo) {
                // The tags fill the track fields, or blank them when there are none.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetTrackInfo();
                trackTitle = item.title;
                if (trackInfo != null) {
                  trackArtist = trackInfo.artist;
                  trackAlbum = trackInfo.album;
                  trackYear = trackInfo.year;
                } else {
                  trackArtist = "";
                  trackAlbum = "";
                  trackYear = "";
                }
                trackShoutcast = "";
                trackDescription = item.description;
                refreshTrackInfo();
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(DIALOG_TRACK_INFO);
              }
            };

            if (item.isAsset()) {
              AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
              trackInfoTask = task;

              try {
                String uri = item.uri;
                // playlist is non-null here, because an asset with a null playlist took the empty
                // branch above. A folder of "music" and a URI of "a.mp3" open the asset
                // "music/a.mp3"; an empty folder opens "a.mp3".
                String trackDir = playlist.folder;

                if (trackDir != null && !"".equals(trackDir)) {
                  uri = trackDir + "/" + uri;
                }

                AssetFileDescriptor afd = getAssets().openFd(uri);
                task.execute(afd);
              }
              catch (IOException e) {
                // When the asset cannot be opened the fetch state is cleared, and the spinner is
                // removed and a toast shown through a posted runnable.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio477282.this, R.string.unable_to_get_track_info,
                          Toast.LENGTH_LONG).show();
                      }
                    }
                  );
                }
              }
            } else {
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else {
          // Without an item there is nothing to fetch, so the spinner is removed right after it
          // appears.
          if (handler != null) {
            handler.post(
              new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            );
          }
        }

        break;
    }
  }

  /**
   * The DIALOG_TRACK_INFO filling of onPrepareDialog: shows the track* fields in the dialog's
   * view. Does nothing before that view exists or while no track info is being shown.
   */
  private void prepareTrackInfoDialog() {
    if (showingTrackInfo && trackInfoView != null) {

      // An empty or null title shows the track_has_no_title text instead.
      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        String title = trackTitle != null &&
          trackTitle.length() > 0 ? trackTitle :
          getString(R.string.track_has_no_title);

        titleText.setText(title);
      }

      // Artist
      String artistText = trackArtist != null ? trackArtist : "";

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

      // Each section's heading, rule and text are shown only for a non-empty value and are
      // otherwise all set to GONE; album, year, stream status and description repeat the same
      // pattern.
      if (trackArtist != null && trackArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(artistText);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      // Album
      String albumText = trackAlbum != null ? trackAlbum : "";

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView) trackInfoView.findViewById(R.id.album_text);

      if (trackAlbum != null && trackAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(albumText);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      // Year
      String yearText = trackYear != null ? trackYear : "";

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView) trackInfoView.findViewById(R.id.year_text);

      if (trackYear != null && trackYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(yearText);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      // Shoutcast info
      String shoutcastText = trackShoutcast != null ? trackShoutcast : "";

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackShoutcast != null && trackShoutcast.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(shoutcastText);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      // Description
      String descriptionText = trackDescription != null ? trackDescription : "";

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView) trackInfoView.findViewById(R.id.description_text);

      if (trackDescription != null && trackDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }

        if (tv != null) {
          tv.setText(descriptionText);
          tv.setVisibility(View.VISIBLE);

          // The scroll is restored in a post so it runs after the new description has been laid
          // out; scrolling earlier could be clamped to the old height.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            scrollView.post(
              new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }

        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
    }
  }

  // Clears the fetch in progress, as showTrackInfo does when the info arrives.
  private void resetTrackInfo() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * New info starts at the top of the dialog rather than at a stale offset.
   */
  private void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ticks the shuffle and repeat radio items to match the saved modes every time the menu opens.
    int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
      R.id.shuffle_mode_off : R.id.shuffle_mode_on;

    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      SubMenu subMenu = shuffleMode.getSubMenu();
      if (subMenu != null) {
        MenuItem item = subMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Repeat mode
    checkedId = R.id.repeat_mode_off;
    // A mode outside the three cases leaves repeat_mode_off ticked.
    switch (getRepeatMode()) {
      case OFF:
        checkedId = R.id.repeat_mode_off;
        break;

      case ALL_TRACKS:
        checkedId = R.id.repeat_mode_all;
        break;

      case ONE_TRACK:
        checkedId = R.id.repeat_mode_single;
        break;
    }

    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      SubMenu subMenu = repeatMode.getSubMenu();
      if (subMenu != null) {
        MenuItem item = subMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // The request code is the REQUEST_* type and pendingRingtoneIndex holds the track index. An
    // empty grantResults means the request was interrupted, so nothing is set.
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_ALARM_SOUND: {
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // The pending action is dropped after any answer, including request codes handled by the
    // superclass.
    permissionRequestCode = -1;
    pendingRingtoneIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist is refreshed on restart: after an expansion it is expanded
    // again, and after a save it is reloaded if the saved copy is at most a day old. Other
    // statuses leave the playlist as it is.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus expandState = Audioplayer_1627847061_55d630e660_PlaylistManager.getStatus(this);
      if (expandState == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (expandState == PlaylistStatus.SAVED) {
        loadPlaylist(TimeUnit.HOURS.toMillis(24));
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is retained across a configuration change; onPause clears it.
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);

    // The item of a running fetch is saved so onCreate can treat the dialog as restoring.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the dialog shows; otherwise no value is written and
    // onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Re-read on each start, since the preference may change while the screen is stopped.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("material.manele.manele.dutacristian.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("material.manele.manele.dutacristian.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    // Register to get service status intents
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "material.manele.manele.dutacristian.broadcast.STATE_CHANGED");
      filter.addAction("material.manele.manele.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("material.manele.manele.dutacristian.broadcast.POSITION_CHANGED");
      filter.addAction("material.manele.manele.dutacristian.broadcast.TRACK_CHANGED");
      filter.addAction("material.manele.manele.dutacristian.broadcast.ERROR");
      // Receivers are registered on the LocalBroadcastManager, so only broadcasts sent inside this
      // app reach them.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Register to get set ringtone service intents
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "material.manele.manele.dutacristian.SetRingtoneService.RINGTONE_SET");
      filter.addAction("material.manele.manele.dutacristian.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Register to get playlist manager intents
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Controls are refreshed even before the service connects; without a service they show the
    // inactive state.
    updatePlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save the current playlist, if it needs saving.
    if (playlistExpandable) {
      if (!Audioplayer_1627847061_55d630e660_PlaylistManager.isSaved(this)) {
        savePlaylist();
      }
    }

    // The sync task is cancelled so it stops walking the playlist; its onPostExecute then skips
    // the redraw.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached views makes the next updatePlayerUi look them up again and take the
    // service's title afresh.
    trackTitleView = null;
    seekBar = null;

    // The spinner is collapsed here; a later expansion result also collapses it.
    collapseRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int menuItemColor) {
    // -1 means no toolbar color was found, so the Now Playing row keeps its background and only
    // the icon colors are applied.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;

      // Set color of Now Playing row
      LinearLayout nowPlayingRow =
        (LinearLayout) findViewById(R.id.music_controls);
      if (nowPlayingRow != null) {
        nowPlayingRow.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(menuItemColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void setRingtoneWithPermission(int type, int index) {
    // permissionRequestCode holds the REQUEST_* type and pendingRingtoneIndex holds the track
    // index, so the action can resume after a permission prompt. Both return to -1 once it has run
    // or been refused.
    permissionRequestCode = type;
    pendingRingtoneIndex = index;

    // Three outcomes: with storage permission the ringtone is set now; without it either a
    // rationale dialog asks first or the permission is requested directly, using the REQUEST_*
    // kind as the request code so onRequestPermissionsResult knows which kind to set.
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message =
          getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener okListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // permissionRequestCode is read when the user presses OK, and it still holds the
                  // kind stored above.
                  ActivityCompat.requestPermissions(Audio477282.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode
                  );
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  permissionRequestCode = -1;
                  pendingRingtoneIndex = -1;
                  break;
              }
            }
          };

        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingRingtoneIndex = -1;
            }
          };

        showPermissionDialog(message, okListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type
        );
      }
    } else {
      switch (type) {
        case REQUEST_RINGTONE: {
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        }
        break;

        case REQUEST_NOTIFICATION_SOUND: {
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

        case REQUEST_ALARM_SOUND: {
          setRingtone(index, RingtoneManager.TYPE_ALARM);
        }
        break;

        default:
          break;
      }

      // The action ran, so the pending kind and index return to -1.
      permissionRequestCode = -1;
      pendingRingtoneIndex = -1;
    }
  }

  // Asks the user to allow this app to modify system settings.
  private void requestWriteSettings(int type, int index) {
    permissionRequestCode = type;
    pendingRingtoneIndex = index;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              // Opens the system screen for this package; its return arrives in onActivityResult
              // with REQUEST_WRITE_SETTINGS.
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:material.manele.manele.dutacristian"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            }
            break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              pendingRingtoneIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingRingtoneIndex = -1;
        }
      });
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
   * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
   * expansion.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("material.manele.manele.dutacristian.Audio477282.PlaylistManager.action.LOAD", null,
      this, Audioplayer_1627847061_55d630e660_PlaylistManager.class);

    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.FILENAME",
      "Audio477282_playlist.json");

    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

    startService(intent);
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves OK and Cancel and tells them apart by the button id it receives.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Creates the adapter on the first call and swaps its playlist after that, restores the saved
   * scroll row, and then runs any pending auto-play.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(
        this,
        this,
        this,
        playlist,
        R.layout.audio_list_row_audio477282));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    // Playlist is ready, now check if we should auto-play.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped or paused on another playlist, so a
        // track already playing or paused here is not restarted. Either way the pending request is
        // cleared.
        if (audioService.isStopped() ||
          (audioService.isPaused() && !playingCurrentPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !playingCurrentPlaylist)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Moves the local cursor to the index, then asks the service to play it if the adapter has an
   * item there; without a service only the cursor moves.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);

        audioService.errorCount = 0;
        audioService.setAutoPlay(false);

        Intent svcIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
        svcIntent.putExtra("material.manele.manele.dutacristian.extra.TRACK_INDEX", index);
        startService(svcIntent);

        // Cleared so updatePlayerUi looks the title up again and shows the new track's text.
        trackTitleView = null;

        // When not yet bound, the same play intent is used to bind so the connection callback can
        // finish the setup; otherwise the controls refresh at once.
        if (!serviceBound) {
          bindRequested = true;

          bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * primaryColor comes from the requested color or, for -1, from the toolbar theme's foreground;
   * iconColor is a dimmed form of it from the same theme and marks indicators whose option is off.
   */
  private void applyThemeColors(int requestedColor) {
    if (requestedColor == -1) {
      // Derive the color from the toolbar theme, if there is one.
      int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveStyle(this, attr));
      }
    } else {
      primaryColor = requestedColor;
    }

    iconColor = primaryColor;

    int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      iconColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveStyle(this, attr), primaryColor);
    }

    ImageView buttonImage;

    buttonImage = (ImageView) findViewById(R.id.play);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.pause);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    TextView tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    buttonImage = (ImageView) findViewById(R.id.prev);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.next);
    if (buttonImage != null) {
      buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (buttonImage != null) {
      buttonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (buttonImage != null) {
      buttonImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved; -1, which comes back when no row is fully visible,
      // is stored as 0.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);

          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the row is stored before the screen can be killed
          // after onPause.
          editor.commit();
        }
      }
    }
  }

  private void restoreListPosition() {
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      // Only the scroll row is read back; the saved state and current track are not used here.
      int startingPosition = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(startingPosition);
      }
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private static String buildEventName() {
    // Gives "audio_event" for every call.
    return "Audio".toLowerCase() + "_event";
  }

  private boolean isPlayingCurrentPlaylist() {
    return
      audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Playing counts only when the service is playing this playlist, so another screen's playback
    // shows the play button here. Exactly one of the two buttons is visible.
    if (isPlaying) {
      isPlaying = isPlayingCurrentPlaylist();
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private boolean canWriteSettings() {
    // Since API 23, writing system settings needs the user's explicit consent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private boolean hasPhoneService() {
    TelephonyManager tm =
      (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // A device with no TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
    // counts as none.
    return tm == null ||
      tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private void expandRefreshAction() {
    // When the menu item does not exist yet, the request is remembered in progressPending and
    // replayed by onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(
        refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  private void updatePlayerUi() {
    // The seek bar is looked up on every call, since onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    // Controls go inactive when the service is missing or busy with another playlist: zero times,
    // placeholder title, no blinking.
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      // Player has not been bound. Controls should be inactive.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);

      // Current time display for controls
      setCurrentTime("0:00");

      // Total time display for controls
      setTotalTime("0:00");

      // Track title display
      setTrackTitle(getString(R.string.no_track));

      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    // Player and audioService are available.
    seekBar.setEnabled(true);

    // Set initial status
    if (audioService.isPrepared()) {
      seekBar.setMax(audioService.getDuration());

      // Track title display
      if (trackTitleView == null ||
        statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int currentPosition = audioService.getPosition();
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        setCurrentTime(TimeFormatter.format(currentPosition));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      int duration = audioService.getDuration();
      if (duration != -1) {
        setTotalTime(TimeFormatter.format(duration));
      } else {
        setTotalTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000L);
      }
    } else {
      seekBar.setProgress(0);
    }

    // The listener is installed again on each refresh. Only user drags seek, and only while the
    // service plays this playlist; the clock follows the drag either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }

          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar ignored) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar ignored) {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  // True if the given URI is not the one whose HTML was fetched last.
  private boolean hasNewHtml(String url) {
    return url != null && !url.equals(lastFetchedHtml);
  }

  private boolean hasCachedFile(String fileName) {
    // True only when the cache service is bound, the name is non-empty and the file at the
    // service's path exists.
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
      new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private void stopBlinking() {
    // Only stops when the time view exists, since the blink runnable works on that view.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void showToast(String text) {
    // Empty and null messages are ignored.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the primary color,
   * and ALL_TRACKS the plain icon with the final filter in the primary color. Any other value
   * falls back to the dimmed plain icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int iconObjectColor = primaryColor;
      boolean repeatOff = false;

      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iconObjectColor = iconColor;
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;

        default:
          repeatOff = true;
          break;
      }

      if (!repeatOff) {
        repeatIndicator.setColorFilter(iconObjectColor, PorterDuff.Mode.SRC_IN);
      } else {
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * SEQUENTIAL shows the shuffle icon dimmed; SHUFFLE keeps the current drawable and tints it with
   * the primary color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int iconObjectColor = primaryColor;
      boolean shuffleOff = false;

      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iconObjectColor = iconColor;
          break;

        case SHUFFLE:
          break;

        default:
          shuffleOff = true;
          break;
      }

      if (!shuffleOff) {
        shuffleButton.setColorFilter(iconObjectColor, PorterDuff.Mode.SRC_IN);
      } else {
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    // Our playlist first
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // The local playlist is reordered at once when shuffle turns on.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Do service playlist if we have a service
    Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's playlist is shuffled only when its order differs from ours; when
        // onServiceConnected made it the same object, a second shuffle would reorder the list that
        // was just shuffled.
        if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
          svcPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // The mode goes to a preferences file named for the audio activity rather than this screen,
    // and getShuffleMode reads it back.
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences settings = getAppPreferences();
    // valueOf throws on a stored name that is not a ShuffleMode constant; with no stored value
    // SEQUENTIAL is used.
    return settings != null ?
      Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

    // A saved mode exists whenever the preferences can be opened, so these fallbacks apply only
    // when getAppPreferences gives null.
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    // The service and the local playlist both get the mode, and it is stored under REPEAT_MODE for
    // the next start.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences settings = getAppPreferences();
    // valueOf throws on a stored name that is not a RepeatMode constant; with no stored value OFF
    // is used.
    return settings != null ?
      Playlist.RepeatMode.valueOf(settings.getString(
        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
      : null;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

    if (repeatMode == null) {
      // We get our repeat state from the playlist if we have one.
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
   * Joins the title with the artist, album and year that are present and appends a web URI. For
   * example, title "Song", artist "A", no album and year "2001" give "Song (A, 2001)". An item
   * without a title falls back to its URI; the result is placed in the listening_to string.
   */
  private String buildListeningText(AudioItem item) {
    String nowPlaying = "";

    if (item != null) {
      String trackName = item.title;

      if (trackName != null && trackName.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        if (haveArtist || haveAlbum || haveYear) {
          trackName = trackName + " (";

          if (haveArtist) {
            trackName = trackName + artist;

            if (haveAlbum) {
              trackName = trackName + ", " + album;
            }

            if (haveYear) {
              trackName = trackName + ", " + year;
            }
          } else if (haveAlbum) {
            trackName = trackName + album;

            if (haveYear) {
              trackName = trackName + ", " + year;
            }
          } else if (haveYear) {
            trackName = trackName + year;
          }

          trackName = trackName + ")";
        }

        if (item.hasWebUri()) {
          // Insert space only if we have name + info
          if (trackName.length() > 0) {
            trackName = trackName + " ";
          }

          trackName = trackName + item.uri;
        }

        nowPlaying = trackName;
      } else {
        // Unknown track name - do we at least have a URI?
        String trackUri = item.uri;

        if (trackUri != null && trackUri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Clears the fetch state at once and posts the dialog change to the main thread. A stream title,
   * when present, follows the item title after two line breaks, and the status, listener counts
   * and bitrate become the stream section of the dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(
        new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            String description;
            // The comparison is by identity, so only the shared instance from
            // TrackMetadata.empty() counts as no data.
            if (info != null && info != TrackMetadata.empty()) {
              String lineSeparator = System.getProperty("line.separator");

              trackTitle = info.getStreamTitle().length() > 0 ?
                item.title + lineSeparator + lineSeparator + info.getStreamTitle() :
                item.title;

              description = "" +
                getString(info.status != 0 ?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                  info.currentListeners,
                  info.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                  info.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                  info.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate,
                  info.bitrate);
            } else {
              trackTitle = item.title;
              description = "";
            }

            trackShoutcast = description;

            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackDescription = item.description;

            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);

            hasNewHtml(item.uri);
          }
        }
      );
    }
  }

  // Hands the given playlist to the service, keeping the service's current
  // track and player state where the playlists match.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.prepareCompare();
        // When the service holds something other than our old playlist and also not the new one,
        // it is left alone. Otherwise the new playlist takes the service's current track: the
        // service's index is kept if it still points at the playing item, else the item is
        // searched by value and then by URI.
        if (!svcPlaylist.isSameAs(playlist)) {
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = svcPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSameTrack(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's player state is copied so the new playlist reports the same state the
        // service is in.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about another playlist are ignored, so this screen's controls change only for
      // its own playback.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("material.manele.manele.dutacristian.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra(
          "material.manele.manele.dutacristian.extra.STATE");

        // stateName must be the name of a State constant; valueOf throws on anything else.
        AudioService.State state =
          AudioService.State.valueOf(stateName);

        switch (state) {
          case Playing: {
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
          }
          break;

          // Paused keeps the current position shown and starts the blinking clock.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
          break;

          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            // Current time display for controls
            setCurrentTime("0:00");
          }
          break;

          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            // Current time display for controls
            setCurrentTime("0:00");

            // Play button state
            updatePlayPauseButtons(false);

            // Turn off blinking, if it's on
            stopBlinking();

            // A stopped player clears the title, unless the placeholder is showing.
            String itemName = statusText;

            if (itemName != null &&
              !itemName.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          }
          break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("material.manele.manele.dutacristian.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int playbackPosition = intent.getIntExtra(
            "material.manele.manele.dutacristian.extra.SEEK_POSITION", 0);
          seekBar.setProgress(playbackPosition);
          setCurrentTime(TimeFormatter.format(playbackPosition));
        }
      } else if ("material.manele.manele.dutacristian.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String titleText =
          intent.getStringExtra("material.manele.manele.dutacristian.extra.NOW_PLAYING_TEXT");
        // Empty now-playing text shows the placeholder. When the service is stopped and a real
        // title is showing, the text is blanked instead.
        if (titleText == null || titleText.length() == 0) {
          titleText = getString(R.string.no_track);
        } else {
          if (audioService != null &&
            audioService.getState() == AudioService.State.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
            titleText = "";
          }
        }

        setTrackTitle(titleText);
      } else if ("material.manele.manele.dutacristian.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do; the title arrives with NOW_PLAYING_TEXT_CHANGED.
      } else if ("material.manele.manele.dutacristian.broadcast.ERROR".equals(action)) {
        String errMsg = intent.getStringExtra(
          "material.manele.manele.dutacristian.extra.ERROR_MESSAGE");
        // An error message replaces the title; a missing message changes nothing.
        if (errMsg != null) {
          setTrackTitle(errMsg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"material.manele.manele.dutacristian.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "material.manele.manele.dutacristian.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // LOADED and EXPANDED both adopt the manager's playlist with the saved modes, sync it to the
      // service, refresh the list and start any fetch waiting for it. LOADED also saves the
      // playlist and refreshes the controls, EXPANDED collapses the spinner, NOT_LOADED starts an
      // expansion and ERROR collapses the spinner on an expansion failure.
      if ("material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only hand the loaded playlist to the service if the service has
        // no playlist or is holding our current one.
        boolean setServicePlaylist = !(audioService == null ||
          (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode =
          getRepeatMode();
        Playlist.ShuffleMode shuffleMode =
          getShuffleMode();

        Playlist loadedPlaylist =
          Audioplayer_1627847061_55d630e660_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();
          // A track info fetch that waited for the playlist starts now.
          if (trackInfoItem != null && trackInfoTask == null) {
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded playlist, now carrying the current modes, is written back to the JSON file.
          savePlaylist();

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          updatePlayerUi();

          if (audioService != null &&
            isPlayingCurrentPlaylist() &&
            audioService.getState() == AudioService.State.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Didn't find the playlist, expand it.
        expandPlaylist();
      } else if ("material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same test as for LOADED, made against the old playlist; when true the service is given
        // the new playlist, and no track is started.
        boolean autoPlay = !(audioService == null ||
          (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)));

        Playlist.RepeatMode repeatMode =
          getRepeatMode();
        Playlist.ShuffleMode shuffleMode =
          getShuffleMode();

        Playlist loadedPlaylist =
          Audioplayer_1627847061_55d630e660_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // A track info fetch that waited for the playlist starts now.
          if (trackInfoItem != null && trackInfoTask == null) {
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // The spinner collapses even when the manager has no playlist, so the refresh action does
        // not stay expanded.
        collapseRefreshAction();
      } else if (!"material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "material.manele.manele.dutacristian.Audio477282.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra(
          "material.manele.manele.dutacristian.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
            case ERROR_EXPANDING:
              collapseRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  private void expandPlaylist() {
    // Seeds the manager with an empty playlist that carries this screen's path, modes and owner,
    // then asks it to fill the playlist from the four resource arrays and save it to the JSON
    // file; the spinner shows until PLAYLIST_EXPANDED or an error arrives.
    Intent intent = new Intent("material.manele.manele.dutacristian.Audio477282.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audioplayer_1627847061_55d630e660_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = "Audio477282/playlist_0";
    expander.type = Playlist.SourceType.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.owner = getClass().getName();

    // Set before startService so the manager already holds the seeded playlist when it handles the
    // EXPAND action.
    Audioplayer_1627847061_55d630e660_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio477282_track_files);
    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio477282_track_titles);
    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio477282_track_descriptions);
    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio477282_track_types);

    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.FILENAME",
      "Audio477282_playlist.json");

    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    expandRefreshAction();
  }

  private void savePlaylist() {
    Intent intent = new Intent("material.manele.manele.dutacristian.Audio477282.PlaylistManager.action.SAVE", null,
      this, Audioplayer_1627847061_55d630e660_PlaylistManager.class);

    intent.putExtra("material.manele.manele.dutacristian.PlaylistManager.extra.FILENAME",
      "Audio477282_playlist.json");

    // The manager saves its current playlist, so this screen's playlist is set there before the
    // SAVE intent is sent.
    Audioplayer_1627847061_55d630e660_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("material.manele.manele.dutacristian.AudioActivity", MODE_PRIVATE);
  }

  private String getRingtoneTypeName(int ringtoneType) {
    String typeName = null;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = getString(R.string.ringtone);
      }
      break;

      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = getString(R.string.notification_sound);
      }
      break;

      case RingtoneManager.TYPE_ALARM: {
        typeName = getString(R.string.alarm_sound);
      }
      break;

      default:
        // Only the three RingtoneManager types used here have a name; any other type throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream and, for a phone ringtone, that the device has a phone radio. Each
   * failure ends with a toast; success hands the item, its folder and the type to
   * SetRingtoneService.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;

      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            String msg = getString(
              R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)
            );

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

            return;
          }

          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);

          String trackDir = playlist.folder;

          intent.putExtra("material.manele.manele.dutacristian.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("material.manele.manele.dutacristian.SetRingtoneService.AUDIO_FOLDER", trackDir);
          intent.putExtra("material.manele.manele.dutacristian.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String msg = getString(
        R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)
      );

      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  // Brings the cache status of the playlist's tracks in line with the
  // cached files and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; the task reads the playlist and both services through this reference.
     */
    Audio477282 activity;

    @Override
    protected Object doInBackground(Object[] ignored) {
      boolean changed = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean connected = ConnectivityChecker.isConnected();
        boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // When the service plays another playlist the current track is AudioItem.none(), so no
          // row here counts as current.
          boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

          AudioItem currentTrack = isCurrentList ?
            activity.audioService.getCurrentItem() :
            AudioItem.none();

          int count = activity.playlist.size();

          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;

              boolean isCurrentTrack = item.isSameTrack(currentTrack);

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheTrack =
                  activity.audioCacheService.getItem(uri);

                // The downloaded flag survives only while connected and while the file exists; a
                // DOWNLOADED status without the flag gets it back under the same test or is reset
                // to NONE. For example, a downloaded track whose file was deleted has its flag
                // cleared.
                if (cacheTrack.downloaded) {
                  if (!(connected && activity.hasCachedFile(cacheTrack.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheTrack.status == CacheItem.Status.DOWNLOADED) {
                  if (connected && activity.hasCachedFile(cacheTrack.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }

                  changed = true;
                }

                CacheItem.Status cacheStatus = cacheTrack.status;

                // Queued downloads start when auto-download is on; live streams and tracks that
                // are not downloadable stay queued.
                if (autoDownload &&
                  cacheStatus == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() &&
                    !item.type.isLiveStream()) {
                    activity.audioCacheService.startDownload(item.uri);
                  }
                } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                  cacheStatus == CacheItem.Status.STREAMING) &&
                  (!isCurrentList || !isCurrentTrack)) {
                  // Track not playing in this playlist anymore, note stopping status
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);

                  changed = true;
                }
              }

              // Mark the current track with the player's state
              if (isCurrentList && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                  }

                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);

                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the downloaded flags are reconciled; playback statuses are left
          // unchanged.
          int count = activity.playlist.size();

          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheTrack =
                  activity.audioCacheService.getItem(uri);

                if (cacheTrack.downloaded) {
                  if (!(connected && activity.hasCachedFile(cacheTrack.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheTrack.status == CacheItem.Status.DOWNLOADED) {
                  if (connected && activity.hasCachedFile(cacheTrack.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }

      // The flag is boxed as the task's result; onPostExecute redraws the list only when something
      // changed and the task was not cancelled.
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean refresh = (Boolean) result;

      if (!isCancelled() && refresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
