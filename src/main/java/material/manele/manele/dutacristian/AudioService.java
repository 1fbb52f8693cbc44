package material.manele.manele.dutacristian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. There is one player per process: the
 * playlist is static, so the playlist managers can hand it over without a service instance.
 * Every state change is sent as a local broadcast, and the playlist's state follows it.
 */
public class AudioService extends Service implements
  MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener,
  MediaPlayer.OnErrorListener {

  public enum State { Stopped, Preparing, Playing, Paused }

  private static final String ACTION_PREFIX = "material.manele.manele.dutacristian.audio.action.";
  private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
  private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
  private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
  private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
  private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
  private static final String EXTRA_PREFIX = "material.manele.manele.dutacristian.extra.";
  private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
  private static final String BROADCAST_PREFIX = "material.manele.manele.dutacristian.broadcast.";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 1;

  /**
   * The playlist being played, shared by the whole process.
   */
  private static volatile Playlist playlist;
  /**
   * The running service, told when a playlist it waits for is handed over.
   */
  private static volatile AudioService instance;

  /**
   * Playback errors since the screen last reset the count.
   */
  public int errorCount;
  private State state = State.Stopped;
  private MediaPlayer player;
  /**
   * The track the player holds; the playlist's index may already point elsewhere.
   */
  private AudioItem currentItem;
  /**
   * Set while the current track plays from its file in the global cache.
   */
  private boolean fromCache;
  /**
   * Set while a PLAY for a playlist this service does not hold waits for it to be loaded.
   */
  private volatile boolean autoPlay;
  private String pendingPlaylistId;
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;

  public static void setPlaylist(final Playlist newPlaylist) {
    final AudioService service = instance;
    // Handed a new copy of the same playlist, the new list points at the track the player holds.
    final AudioItem held = service != null && !service.isStopped() ? service.currentItem : null;
    if(held != null && newPlaylist != null && newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist)) {
      int index = newPlaylist.indexOf(held);
      if(index == -1) {
        index = newPlaylist.indexOfUri(held.uri);
      }
      if(newPlaylist.isValidIndex(index)) {
        newPlaylist.setCurrentIndex(index);
      }
    }
    playlist = newPlaylist;

    // The manager hands the playlist over on its worker thread; the waiting play starts on the
    // main thread.
    if(service != null && service.autoPlay && newPlaylist != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          service.playPending(newPlaylist);
        }
      });
    }
  }

  /**
   * Copies the metadata of a re-expanded playlist into the one being played, when it is the same
   * playlist. The tracks stay as they are.
   */
  public static void updatePlaylist(Playlist source) {
    Playlist current = playlist;
    if(current != null && source != null && current.isSamePlaylist(source)) {
      current.name = source.name;
      current.description = source.description;
      current.author = source.author;
      current.coverImage = source.coverImage;
      current.language = source.language;
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public State getState() {
    return state;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  public boolean isStopped() {
    return state == State.Stopped;
  }

  public boolean isPrepared() {
    return state == State.Playing || state == State.Paused;
  }

  public boolean isStreaming() {
    return currentItem != null && currentItem.hasWebUri() && !fromCache;
  }

  /**
   * Milliseconds into the track, or -1 when nothing is prepared.
   */
  public int getPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /**
   * Length of the track in milliseconds, or -1 when nothing is prepared.
   */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if(isPrepared()) {
      player.seekTo(position);
      Intent intent = newBroadcast("POSITION_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * The current track's title, its URI when it has no title, or the no-track text.
   */
  public String getNowPlayingText() {
    if(currentItem == null) {
      return getString(R.string.no_track);
    }
    if(currentItem.title != null && currentItem.title.length() > 0) {
      return currentItem.title;
    }
    return currentItem.uri;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    Playlist current = playlist;
    if(current != null) {
      current.repeatMode = repeatMode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    Playlist current = playlist;
    return current != null && current.repeatMode != null ? current.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    Playlist current = playlist;
    return current != null && current.shuffleMode != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    if(instance == this) {
      instance = null;
    }
    if(player != null) {
      player.release();
      player = null;
    }
    stopForeground(true);
    if(state != State.Stopped) {
      setState(State.Stopped);
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if(ACTION_PLAY.equals(action)) {
      handlePlay(intent);
    } else if(ACTION_PAUSE.equals(action)) {
      if(state == State.Playing) {
        player.pause();
        setState(State.Paused);
      }
    } else if(ACTION_STOP.equals(action)) {
      stop();
    } else if(ACTION_PREVIOUS.equals(action)) {
      if(playlist != null && playlist.size() > 0) {
        play(playlist.previous());
      }
    } else if(ACTION_NEXT.equals(action)) {
      if(playlist != null && playlist.size() > 0) {
        play(playlist.next(Playlist.AdvanceMode.MANUAL));
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays TRACK_INDEX, or the playlist's current track, or the first. A paused track of that
   * index resumes. A PLAY naming a playlist not held here sends its load intent and plays once the
   * manager hands that playlist over.
   */
  private void handlePlay(Intent intent) {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    Playlist current = playlist;

    if(playlistId != null && (current == null || !playlistId.equals(current.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if(loadIntent != null) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoPlay = true;
        try {
          loadIntent.send();
        } catch(PendingIntent.CanceledException e) {
          autoPlay = false;
        }
      }
      return;
    }

    if(current == null) {
      return;
    }
    if(index == -1) {
      index = current.getCurrentIndex();
    }
    if(index == -1) {
      index = 0;
    }

    if(state == State.Paused && AudioItem.areSameTrack(current.getItem(index), currentItem)) {
      current.setCurrentIndex(index);
      player.start();
      setState(State.Playing);
    } else {
      play(index);
    }
  }

  private void playPending(Playlist loaded) {
    if(autoPlay && loaded == playlist && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
      autoPlay = false;
      play(pendingTrackIndex == -1 ? 0 : pendingTrackIndex);
    }
  }

  /**
   * Starts preparing the track at index; -1 or an index outside the playlist stops.
   */
  private void play(int index) {
    Playlist current = playlist;
    if(current == null || !current.isValidIndex(index)) {
      stop();
      return;
    }

    current.setCurrentIndex(index);
    currentItem = current.getItem(index);

    if(player == null) {
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
    } else {
      player.reset();
    }

    setState(State.Preparing);
    broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
    Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
    textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
    broadcastManager.sendBroadcast(textIntent);

    fromCache = false;
    try {
      if(currentItem.isAsset()) {
        // Asset tracks live under the playlist folder when it has one.
        String path = currentItem.uri;
        if(current.folder != null && current.folder.length() > 0) {
          path = current.folder + "/" + path;
        }
        AssetFileDescriptor afd = getAssets().openFd(path);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        // A track that the global cache holds as stored plays from its cached file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache != null && cache.isStored(currentItem.uri) ? cache.getPath(currentItem.uri) : null;
        fromCache = path != null && new File(path).exists();
        player.setDataSource(fromCache ? path : currentItem.uri);
      }
      player.prepareAsync();
    } catch(IOException e) {
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    }
  }

  private void stop() {
    autoPlay = false;
    if(player != null) {
      player.reset();
    }
    if(state != State.Stopped) {
      setState(State.Stopped);
    }
    stopSelf();
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if(mp == player && state == State.Preparing) {
      mp.start();
      setState(State.Playing);
    }
  }

  /**
   * Advances by the playlist's repeat mode: ONE_TRACK plays the same track again, ALL_TRACKS wraps
   * to the first, OFF stops after the last.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    Playlist current = playlist;
    play(current != null ? current.next(Playlist.AdvanceMode.AUTOMATIC) : -1);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    errorCount++;
    String message = getString(R.string.unable_to_play, currentItem != null ? getNowPlayingText() : "");
    stop();
    // Sent after the stop, whose broadcast blanks the screen's title.
    Intent intent = newBroadcast("ERROR");
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
    broadcastManager.sendBroadcast(intent);
    // Handled, so no completion follows.
    return true;
  }

  private void setState(State newState) {
    state = newState;
    Playlist current = playlist;
    if(current != null) {
      current.state = newState;
    }

    if(newState == State.Playing) {
      startForeground(NOTIFICATION_ID, buildNotification());
    } else if(newState != State.Preparing) {
      stopForeground(true);
    }

    Intent intent = newBroadcast("STATE_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
    broadcastManager.sendBroadcast(intent);
  }

  private Intent newBroadcast(String name) {
    Intent intent = new Intent(BROADCAST_PREFIX + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * The ongoing notification opens the screen, which joins the playback under way.
   */
  private Notification buildNotification() {
    Intent intent = new Intent(this, Audio477282.class);
    intent.putExtra("fromNotification", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
      .setContentTitle(getNowPlayingText())
      .setContentText(getString(R.string.app_name))
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setShowWhen(false)
      .build();
  }
}
