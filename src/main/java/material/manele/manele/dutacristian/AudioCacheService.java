/*
 * Tracks the download state of audio files in an AudioCacheMap and keeps that map on disk under a
 * named cache file. Clients reach it by binding or through start commands, and each request
 * becomes an intent to a worker service: FileDownloader downloads, AudioCacheLoader loads,
 * AudioCacheSaver saves, and AudioCacheUpdater records downloads for a cache that is no longer
 * selected. The workers answer with local broadcasts, which the four inner receivers turn back
 * into map updates and AudioCache broadcasts. The shared state is currentCache with
 * currentFileName, the static registry of maps by name, pendingDownloads with foregroundCount
 * (they keep the service in the foreground while downloads run), and lastChangeTime against
 * lastSaveTime (they decide whether a save is due). onCreate must run before any broadcast,
 * because it sets broadcastManager and registers the receivers.
 */
package material.manele.manele.dutacristian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheContract {
  /**
   * Registry of maps by cache file name, static so it is shared by every instance in the process
   * and outlives a destroyed service; registerCache creates it on first use, so it stays null
   * until then.
   */
  private static Map<String, AudioCacheMap> caches;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Stamped by statusCallback and by completed loads; needsSave compares it with lastSaveTime,
   * which only a SAVED reply for the pending save file updates.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Raised once per queued download and lowered once per finished, cancelled or failed pending
   * download; reaching zero saves the map if needed and leaves the foreground.
   */
  private int foregroundCount;
  private AudioCacheContract.StatusListener statusListener;
  /**
   * Source URIs queued or downloading; reset to null when the last one is removed, so every reader
   * checks for null first.
   */
  private Set<String> pendingDownloads;
  private String currentFileName = "";
  /**
   * Name to load once the outstanding save completes; cleared when that name is loaded.
   */
  private String queuedFileName = "";
  /**
   * pendingLoadFile and pendingSaveFile stop a second loader or saver from starting for the same
   * name while one is outstanding; replies for any other name are ignored, and each reply for the
   * pending name resets it to "".
   */
  private String pendingLoadFile;
  private String pendingSaveFile;
  /**
   * Attached to every map the service makes current, so deletions carried out by the map itself
   * are reported as a DELETED or an ERROR broadcast, the error carrying the path in its message.
   */
  private AudioCacheMap.DeleteListener deleteCallback = (from, path, success) -> {
    if(success) {
      broadcastDeleted(from, path);
    } else {
      broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * Map in use before any file is selected; onCreate keeps it unless it is the EMPTY sentinel.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
  /**
   * Every status change in the current map stamps lastChangeTime, so needsSave becomes true. It
   * then relays the change as a STATUS_CHANGE broadcast carrying the enum name and the source, and
   * finally notifies statusListener if one is set.
   */
  private AudioCacheContract.StatusListener statusCallback = (from, status) -> {
    lastChangeTime = System.currentTimeMillis();
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.STATUS", status.name());
    intent.putExtra("material.manele.manele.janedoe.extra.FILE", from);
    this.broadcastManager.sendBroadcast(intent);
    if(statusListener != null) {
      statusListener.onStatusChanged(from, status);
    }
  };
  /**
   * Assigned in onCreate; every broadcast helper and receiver registration depends on it.
   */
  android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Capacity given to every AudioCacheMap the service creates.
   */
  static int defaultCacheSize() { return 1024; }

  /**
   * Each queued download raises the count, and startForeground reuses one notification id, so
   * concurrent downloads share a single notification.
   */
  private void showForegroundNotification(Notification notification) {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Null or empty names are ignored. A null cache removes the entry instead, because
   * ConcurrentHashMap rejects null values.
   */
  public static void registerCache(String fileName, AudioCacheMap cache) {
    if(fileName != null && fileName.length() > 0) {
      if(caches == null) {
        caches = new ConcurrentHashMap<>();
      }
      if(caches != null) {
        if(cache != null) {
          caches.put(fileName, cache);
        } else {
          caches.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, for a name with no entry, or when nothing was ever registered.
   */
  public static AudioCacheMap getCache(String fileName) {
    return (fileName != null && fileName.length() > 0 && caches != null) ? caches.get(fileName) : null;
  }

  /**
   * Writes a persistent "notfound_<name>" flag to private preferences, which isNotFound reads, so
   * mergeAndDelete later skips that name; apply writes asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if(fileName != null && fileName.length() > 0) {
      final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if(preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Does nothing for an empty name, a null map, or a name whose save is still outstanding. The map
   * is registered under that name before the saver starts, and the saver receives only the name;
   * it is started as a foreground service.
   */
  private void startSaving(String fileName, AudioCacheMap cache) {
    if(fileName != null && fileName.length() > 0 && cache != null
      && !fileName.equals(pendingSaveFile)) {
      final Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(fileName, cache);
      intent.putExtra("material.manele.manele.janedoe.extra.FILENAME", fileName);
      pendingSaveFile = fileName;
      android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * If no map is registered under fileName, a fresh empty map (with updateCaches set, the current
   * map) is registered and a load is requested, and the loader's LOADED broadcast calls back here
   * with updateCaches set. With updateCaches set, entries held by the previous current map are
   * merged into the registered one before it takes over.
   */
  private void switchCache(final String fileName, final boolean updateCaches) {
    // With updateCaches false and no registered map, the old map is dropped for a new empty one,
    // so entries of the previous file do not leak into the new one; with it true, the current map
    // itself is registered under the new name.
    AudioCacheMap cache = getCache(fileName);
    if(cache == null) {
      if(!updateCaches || currentCache == null) {
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
      }
      currentCache.statusListener = statusCallback;
      registerCache(fileName, currentCache);
      // loadFile ignores the request when a load for this name is already outstanding.
      loadFile(fileName);
    } else {
      // A map found in the registry receives this service's listeners, so its status changes and
      // deletions are broadcast like those of the map it replaces.
      cache.deleteListener = deleteCallback;
      cache.statusListener = statusCallback;
      if(updateCaches && currentCache != null && cache != currentCache) {
        cache.merge(currentCache);
      }
      currentCache = cache;
    }
    // The name changes at once, even while its load is still outstanding, so the loader's LOADED
    // reply for this name is accepted by AudioCacheLoaderReceiver.
    currentFileName = fileName;
  }

  /**
   * Forwards to the current map; it does nothing only after onDestroy has cleared the map.
   */
  public void updateItem(final String file, final int progress, final CacheItem.Status status) {
    if(currentCache != null) {
      currentCache.update(file, progress, status);
    }
  }

  /**
   * Null or empty names, or a name never flagged by markNotFound, give false.
   */
  private static boolean isNotFound(Context context, String fileName) {
    boolean result = false;
    if(fileName != null && fileName.length() > 0) {
      final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if(preferences != null) {
        result = preferences.getBoolean("notfound_" + fileName, false);
      }
    }
    return result;
  }

  /**
   * Saves the current map under currentFileName only when a change is newer than the last save;
   * with no file selected the name is empty and startSaving does nothing.
   */
  private void saveIfChanged() {
    if(needsSave()) {
      startSaving(currentFileName, currentCache);
    }
  }

  /**
   * An empty string means the map was already cleared by onDestroy.
   */
  public String getCacheDirectory() {
    return (currentCache != null) ? currentCache.getDirectory() : "";
  }

  private void broadcastAlreadyInCache(final String from, final String to) {
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", from);
    intent.putExtra("material.manele.manele.janedoe.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns true when the source is already pending, already on disk, or newly queued; returns
   * false for no map, an empty source, or no connectivity. With alwaysDownload the stored check is
   * skipped and the file is fetched again. Example: a stored source whose file was deleted falls
   * through to the queue branch, while one whose file exists is set READY, announced as
   * ALREADY_IN_CACHE and autoplayed.
   */
  public boolean download(final String from, boolean alwaysDownload, final boolean autoplay, final PendingIntent autoplayIntent) {
    // download in progress? no need to do it twice
    if(isPending(from)) {
      return true;
    }
    if(currentCache != null && from != null && from.length() > 0) {
      // check the cache first
      if(!alwaysDownload && currentCache.isStored(from)) {
        // The stored flag alone is not trusted: the file must also exist at the map's path.
        String to = currentCache.getPath(from);
        if((new File(to)).exists()) {
          // already there, mark as ready
          currentCache.setStatus(from, CacheItem.Status.READY);
          broadcastAlreadyInCache(from, to);
          if(autoplay && autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch(PendingIntent.CanceledException ignored) { }
          }
          return true;
        }
      }

      // otherwise queue the download
      if(ConnectivityChecker.isAvailable()) {
        // The directory is created before the file name is generated, and that name is saved in
        // the map so getPath(from) below returns the destination.
        currentCache.setStatus(from, CacheItem.Status.QUEUED);
        String dir = currentCache.getDirectory();
        (new File(dir)).mkdirs();
        String filename = currentCache.generateFileName(from);
        currentCache.setFileName(from, filename);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", from);
        intent.putExtra("material.manele.manele.janedoe.extra.TO_PATH", currentCache.getPath(from));
        intent.putExtra("material.manele.manele.janedoe.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("material.manele.manele.janedoe.extra.AUTOPLAY", autoplay);
        // The cache name travels with the download, so its broadcasts can be matched to the cache
        // that queued it even after select switched to another one.
        intent.putExtra("material.manele.manele.janedoe.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("material.manele.manele.janedoe.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) {
          intent.putExtra("material.manele.manele.janedoe.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("material.manele.manele.janedoe.extra.OVERWRITE", false);
        // Responses typed text/html are passed to the downloader as unacceptable MIME types.
        ArrayList<String> blacklist = new ArrayList<>();
        blacklist.add("text/html");
        intent.putStringArrayListExtra("material.manele.manele.janedoe.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
        // Raised only for a queued download, whose end lowers it again.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Started as a plain service; its progress and outcome return through
        // FileDownloaderReceiver.
        startService(intent);

        // ArraySet ignores duplicates, so the later DOWNLOADING broadcast adding the same source
        // leaves a single entry.
        addPending(from);

        return true;
      }
    }
    return false;
  }

  private void addPending(final String from) {
    if(pendingDownloads == null) {
      pendingDownloads = new android.support.v4.util.ArraySet<>();
    }
    pendingDownloads.add(from);
  }

  /**
   * Map queries below answer false, "" or CacheItem.empty() once the map is cleared.
   */
  public boolean isTracked(final String from) {
    return (currentCache != null) ? currentCache.contains(from) : false;
  }

  public boolean isStored(final String from) {
    return (currentCache != null) ? currentCache.isStored(from) : false;
  }

  public String getFilePath(final String from) {
    return (currentCache != null) ? currentCache.getPath(from) : "";
  }

  public String getDisplayName(final String from) {
    return (currentCache != null) ? currentCache.getDisplayName(from) : "";
  }

  public CacheItem getItem(final String from) {
    return (currentCache != null) ? currentCache.getItem(from) : CacheItem.empty();
  }

  /**
   * Broadcast helpers mirror the worker outcomes as AudioCache actions for local listeners.
   */
  void broadcastDownloaded(final String from, final String to) {
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", from);
    intent.putExtra("material.manele.manele.janedoe.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * An error without a message reports FILE as "", so listeners cannot tie it to a source.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastErrorMessage(final String from, final String message) {
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.ERROR_MESSAGE", message);
    intent.putExtra("material.manele.manele.janedoe.extra.FILE", from);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(final String from, final String to) {
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", from);
    intent.putExtra("material.manele.manele.janedoe.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(final String fileName) {
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(final String fileName) {
    Intent intent = new Intent();
    intent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("material.manele.manele.janedoe.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns false for no map, an empty source, no connectivity, or an entry not marked stored;
   * returns true for any stored entry, even if its path is empty. An existing file is deleted on a
   * FileDeleteTask: success clears stored, sets READY and broadcasts DELETED, failure broadcasts
   * an error with the path. A file already missing only has its flags reset, with no broadcast.
   */
  public boolean deleteCached(final String from) {
    if(currentCache != null && (from != null && from.length() > 0)) {
      if (ConnectivityChecker.isAvailable()) {
        if (currentCache.isStored(from)) {
          final String to = currentCache.getPath(from);
          if (to != null && to.length() > 0) {
            if((new File(to)).exists()) {
              final FileDeleteTask task = new FileDeleteTask(success -> {
                if(success) {
                  currentCache.setStored(from, false);
                  currentCache.setStatus(from, CacheItem.Status.READY);
                  broadcastDeleted(from, to);
                } else {
                  broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                }
              });
              task.execute(to);
            } else {
              currentCache.setStored(from, false);
              currentCache.setStatus(from, CacheItem.Status.READY);
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Acts only on QUEUED or DOWNLOADING entries and only asks FileDownloader to cancel; map status
   * and the pending set change later, when the CANCELLED broadcast arrives.
   */
  public void cancelDownload(final String from) {
    if(currentCache != null && (from != null && from.length() > 0)) {
      CacheItem.Status status = currentCache.getStatus(from);
      if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        final Intent intent = new Intent("material.manele.manele.janedoe.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", from);
        intent.putExtra("material.manele.manele.janedoe.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("material.manele.manele.janedoe.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * The three setters write straight to the current map and do nothing after onDestroy.
   */
  public void setItemProgress(String file, int progress) {
    if(currentCache != null) {
      currentCache.setProgress(file, progress);
    }
  }

  public void setItemStatus(String file, CacheItem.Status status) {
    if(currentCache != null) {
      currentCache.setStatus(file, status);
    }
  }

  public void setItemFlag(String file, boolean flag) {
    if(currentCache != null) {
      currentCache.setStored(file, flag);
    }
  }

  /**
   * Built once and reused, so content text and progress set on it remain until changed again;
   * download resets only the text. The "audio_cache" channel id matches the channel created in
   * onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Registers the map under its current name before saving, so the old name keeps its entries once
   * select switches away.
   */
  private void saveCurrent() {
    registerCache(currentFileName, currentCache);
    saveCache(currentFileName);
  }

  private void saveCache(final String fileName) {
    startSaving(fileName, currentCache);
  }

  /**
   * Example: a status change at 5000 ms after a save at 4000 ms gives true; a SAVED reply at 6000
   * ms makes it false until the next change.
   */
  private boolean needsSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Requests for the name whose load is already outstanding are dropped; loading the queued name
   * also clears the queue.
   */
  void loadFile(final String fileName) {
    if(fileName != null && fileName.length() > 0
      && !fileName.equals(pendingLoadFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("material.manele.manele.janedoe.extra.FILENAME", fileName);
      pendingLoadFile = fileName;
      startService(intent);
      if(fileName.equals(queuedFileName)) {
        queuedFileName = "";
      }
    }
  }

  /**
   * Null-safe, because the set is null whenever no download is pending.
   */
  boolean isPending(String from) {
    return pendingDownloads != null && from != null && pendingDownloads.contains(from);
  }

  /**
   * Cache-first download with no autoplay.
   */
  public boolean startDownload(String from) {
    return download(from, false, false, null);
  }

  /**
   * Example: select("a") with no name selected yet adopts the current entries under "a"; a later
   * select("b") first saves the map as "a", then switches to "b" with its registered map or a new
   * empty one. Selecting the current name does nothing, and an empty name is ignored.
   */
  public void select(final String fileName) {
    if(fileName.length() > 0) {
      if(currentCache != null) {
        if(fileName.equals(currentFileName)) {
          return;
        }
        // no cache selected yet: take over the current entries
        if(currentFileName == null || currentFileName.length() <= 0) {
          // Passes updateCaches true, so the map already in use is registered under the new name
          // instead of being discarded.
          switchCache(fileName, true);
          return;
        }
        saveCurrent();
      }
      // Reached directly when the map was cleared, switching without saving anything first.
      switchCache(fileName, false);
    }
  }

  /**
   * Skips the current name and names already flagged as not found; the loader's reply, tagged
   * MERGE_AND_DELETE, is handled in AudioCacheLoaderReceiver.
   */
  public void mergeAndDelete(String fileName) {
    if(fileName.length() > 0 && !isNotFound(this, fileName)
      && !fileName.equals(currentFileName)) {
      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("material.manele.manele.janedoe.extra.FILENAME", fileName);
      intent.putExtra("material.manele.manele.janedoe.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * Clients that bind get a ServiceBinder wrapping this service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Order matters: broadcastManager is set before any receiver is registered, and the channel
   * exists before startForeground posts to it. On Android O and later the channel is low
   * importance, without lights, vibration or badge, and hidden on the lock screen.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The EMPTY sentinel is replaced so status changes are never attached to the shared empty map.
    if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    currentCache.statusListener = statusCallback;

    // Each receiver is registered only if absent and is unregistered and nulled in onDestroy;
    // registering the saver and loader receivers also resets their pending names to "".
    if(downloaderReceiver == null) {
      final IntentFilter downloaderFilter = new IntentFilter("material.manele.manele.janedoe.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("material.manele.manele.janedoe.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("material.manele.manele.janedoe.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("material.manele.manele.janedoe.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("material.manele.manele.janedoe.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }

    if(saverReceiver == null) {
      final IntentFilter saverFilter = new IntentFilter("material.manele.manele.janedoe.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("material.manele.manele.janedoe.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("material.manele.manele.janedoe.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilter);
        pendingSaveFile = "";
      }
    }

    if(loaderReceiver == null) {
      final IntentFilter loaderFilter = new IntentFilter("material.manele.manele.janedoe.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("material.manele.manele.janedoe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("material.manele.manele.janedoe.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("material.manele.manele.janedoe.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        pendingLoadFile = "";
      }
    }

    if(updaterReceiver == null) {
      final IntentFilter updaterFilter = new IntentFilter("material.manele.manele.janedoe.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("material.manele.manele.janedoe.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("material.manele.manele.janedoe.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory("android.intent.category.DEFAULT");
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies for downloads recorded in another cache. SAVED fires
   * autoplay and broadcasts DOWNLOADED; if the source was pending here it also releases it and
   * lowers foregroundCount. CANCELLED and ERROR only release pending sources. Clamping the count
   * at zero keeps extra decrements from leaving it negative; at zero the map is saved if changed
   * and the notification removed.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("material.manele.manele.janedoe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.KEY");
        if(from != null && from.length() > 0) {
          final String to = intent.getStringExtra("material.manele.manele.janedoe.extra.PATH");
          final boolean autoplay = intent.getBooleanExtra("material.manele.manele.janedoe.extra.AUTOPLAY", false);
          if(autoplay) {
            final PendingIntent autoplayIntent = intent.getParcelableExtra("material.manele.manele.janedoe.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch(PendingIntent.CanceledException ignored) { }
            }
          }
          if(isPending(from)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(from);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(from, to);
            foregroundCount--;
            if(foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(from, to);
          }
        }
      } else if("material.manele.manele.janedoe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.KEY");
        if (from != null && from.length() > 0 && isPending(from)) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(from);
            if(pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          foregroundCount--;
          if(foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if("material.manele.manele.janedoe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.KEY");
        if(from != null && from.length() > 0 && isPending(from)) {
          if(pendingDownloads != null) {
            pendingDownloads.remove(from);
            if(pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          foregroundCount--;
          if(foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Accepts an event when its cache name matches currentFileName or when the current map already
   * tracks the source, so a download survives select switching to a cache that contains the same
   * source. DOWNLOADING marks the source DOWNLOADING, adds it to pending and relays an AudioCache
   * DOWNLOADING broadcast.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.AUDIO_CACHE_FILENAME");
      final boolean isFromCurrentCache = (intentFileName != null && intentFileName.equals(currentFileName));
      if("material.manele.manele.janedoe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.FROM_URI");
        if(from != null && from.length() > 0) {
          if(isFromCurrentCache || currentCache.contains(from)) {
            String to = intent.getStringExtra("material.manele.manele.janedoe.extra.TO_PATH");
            currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
            addPending(from);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory("android.intent.category.DEFAULT");
            downloadingIntent.putExtra("material.manele.manele.janedoe.extra.FROM_URI", from);
            downloadingIntent.putExtra("material.manele.manele.janedoe.extra.TO_PATH", to);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if("material.manele.manele.janedoe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.FROM_URI");
        if(from != null && from.length() > 0) {
          if(isFromCurrentCache || currentCache.contains(from)) {
            final String to = intent.getStringExtra("material.manele.manele.janedoe.extra.TO_PATH");
            currentCache.setStored(from, true);
            currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("material.manele.manele.janedoe.extra.AUTOPLAY", false);
            if(autoplay) {
              final PendingIntent autoplayIntent = intent.getParcelableExtra("material.manele.manele.janedoe.extra.AUTOPLAY_INTENT");
              if(autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch(PendingIntent.CanceledException ignored) { }
              }
            }
            // Computed before removal, since removing the source would make isPending(from) false.
            boolean isPending = isFromCurrentCache || isPending(from);
            if(pendingDownloads != null) {
              pendingDownloads.remove(from);
              if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(from, to);
            if(isPending) {
              foregroundCount--;
              if(foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download for another cache, or one with no cache name, is forwarded to
          // AudioCacheUpdater with all original extras plus KEY and PATH; its reply is handled by
          // AudioCacheUpdaterReceiver. Both branches run when the current map also tracks the
          // source.
          if(!isFromCurrentCache) {
            // the download belongs to another cache file: let the updater record it there
            final String to = intent.getStringExtra("material.manele.manele.janedoe.extra.TO_PATH");
            if(intentFileName != null && !intentFileName.isEmpty()
                && from != null && !from.isEmpty()
                && to != null && !to.isEmpty()) {
              final Intent updaterIntent = new Intent("material.manele.manele.janedoe.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if(intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("material.manele.manele.janedoe.extra.AUDIO_CACHE_FILENAME", intentFileName);
              updaterIntent.putExtra("material.manele.manele.janedoe.extra.KEY", from);
              updaterIntent.putExtra("material.manele.manele.janedoe.extra.PATH", to);
              android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if("material.manele.manele.janedoe.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.FROM_URI");
        if(from != null && from.length() > 0) {
          if(isFromCurrentCache || currentCache.contains(from)) {
            // Byte counts are cast to int for setProgress. The text shows only the last path
            // segment: "/data/a/song.mp3" gives "song.mp3"; a backslash is tried only if no slash
            // is found, so "C:\a\b.mp3" gives "b.mp3".
            long progress = intent.getLongExtra("material.manele.manele.janedoe.extra.PROGRESS_BYTES", 0);
            long size = intent.getLongExtra("material.manele.manele.janedoe.extra.TOTAL_BYTES", 0);
            String to = intent.getStringExtra("material.manele.manele.janedoe.extra.TO_PATH");
            String message = "";
            if(to != null) {
              message = to;
              int index = message.lastIndexOf('/');
              if(index < 0) {
                index = message.lastIndexOf('\\');
              }
              if(index >= 0) {
                message = message.substring(index+1);
              }
            }
            final Notification notification = getNotificationBuilder()
              .setContentText(message)
              .setProgress((int)size, (int)progress, false)
              .build();
            // Uses the foreground notification id, so the existing notification is updated in
            // place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if("material.manele.manele.janedoe.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.FROM_URI");
        if(from != null && from.length() > 0) {
          if(isFromCurrentCache || currentCache.contains(from)) {
            // Cancelled downloads keep their entry with CANCELLED status and release the pending
            // count like a finished one.
            currentCache.setStatus(from, CacheItem.Status.CANCELLED);
            boolean isPending = isFromCurrentCache || isPending(from);
            if(isPending) {
              if(pendingDownloads != null) {
                pendingDownloads.remove(from);
                if(pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              foregroundCount--;
              if(foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if("material.manele.manele.janedoe.FileDownloader.broadcast.ERROR".equals(action)) {
        final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.FROM_URI");
        if(from != null && from.length() > 0) {
          if(isFromCurrentCache || currentCache.contains(from)) {
            currentCache.setStatus(from, CacheItem.Status.ERROR);
            // A non-empty downloader message is relayed with the source; otherwise the generic
            // ERROR without a file is sent.
            final String error = intent.getStringExtra("material.manele.manele.janedoe.extra.ERROR_MESSAGE");
            if(error != null && error.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("material.manele.manele.janedoe.AudioCache.broadcast.ERROR");
              errorIntent.addCategory("android.intent.category.DEFAULT");
              errorIntent.putExtra("material.manele.manele.janedoe.extra.ERROR_MESSAGE", error);
              errorIntent.putExtra("material.manele.manele.janedoe.extra.FILE", from);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            boolean isPending = isFromCurrentCache || isPending(from);
            if(isPending) {
              if(pendingDownloads != null) {
                pendingDownloads.remove(from);
                if(pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              foregroundCount--;
              if(foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Receivers are unregistered first so no reply reaches a destroyed service. A save is then
   * started if changed, before the map is dropped, and the listeners are detached so a map still
   * held in the static registry no longer calls back into this service.
   */
  @Override
  public void onDestroy() {
    if(downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveFile = "";
    }
    if(loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      pendingLoadFile = "";
    }
    if(updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if(currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  /**
   * Returning true makes Android call onRebind when a client binds again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Only replies for pendingSaveFile count. SAVED stamps lastSaveTime and relays SAVED, CANCELLED
   * relays CANCELLED, ERROR sends the generic error. Each of the three clears the pending save and
   * then loads queuedFileName, if set, so a queued load starts only after the save has finished.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("material.manele.manele.janedoe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
        if(intentFileName != null && intentFileName.equals(pendingSaveFile)) {
          lastSaveTime = System.currentTimeMillis();
          Intent i = new Intent();
          i.setAction("material.manele.manele.janedoe.AudioCache.broadcast.SAVED");
          i.addCategory("android.intent.category.DEFAULT");
          i.putExtra("material.manele.manele.janedoe.extra.FILENAME", intentFileName);
          broadcastManager.sendBroadcast(i);
          pendingSaveFile = "";
          if(queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if("material.manele.manele.janedoe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
        if(intentFileName != null && intentFileName.equals(pendingSaveFile)) {
          broadcastCancelled(intentFileName);
          pendingSaveFile = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if("material.manele.manele.janedoe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
        if(intentFileName != null && intentFileName.equals(pendingSaveFile)) {
          broadcastError();
          pendingSaveFile = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * A plain LOADED is accepted only for currentFileName: switchCache with updateCaches merges the
   * entries gathered meanwhile into the loaded map and makes it current, then stamps a change and
   * broadcasts LOADED. LOADED replies for other names are ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("material.manele.manele.janedoe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
        if(intentFileName != null && intentFileName.length() > 0) {
          // Example: current "main", merge "old". The map loaded for "old" absorbs main's entries,
          // becomes current and is registered as "main"; the "old" file in app storage is deleted,
          // flagged not found and dropped from the registry, so a later mergeAndDelete("old") is
          // skipped.
          if(intent.getBooleanExtra("material.manele.manele.janedoe.extra.MERGE_AND_DELETE", false)) {
            boolean modified = false;
            if(intentFileName.length() > 0 && !intentFileName.equals(currentFileName)) {
              AudioCacheMap cache = getCache(intentFileName);
              if(cache != null) {
                cache.deleteListener = deleteCallback;
                cache.statusListener = statusCallback;
                if(cache != currentCache && currentCache != null) {
                  cache.merge(currentCache);
                }
                currentCache = cache;
                registerCache(currentFileName, currentCache);
                File file = getFileStreamPath(intentFileName);
                final String to = file.getAbsolutePath();
                if(file.exists()) {
                  final FileDeleteTask task = new FileDeleteTask(success -> {
                    // don't care ...
                  });
                  task.execute(to);
                }
                // Flagged even when the file was already missing, so the merge is not tried again.
                markNotFound(AudioCacheService.this, intentFileName);
                if(intentFileName.length() > 0 && caches != null) {
                  caches.remove(intentFileName);
                }
                modified = true;
              }
            }
            // Only an actual merge counts as a change; otherwise nothing is broadcast.
            if(modified) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(intentFileName);
            }
          } else if(intentFileName.equals(currentFileName)) {
            switchCache(intentFileName, true);
            if(intentFileName.equals(queuedFileName)) {
              queuedFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(intentFileName);
            pendingLoadFile = "";
          }
        }
      } else if("material.manele.manele.janedoe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
        if(intentFileName != null && intentFileName.equals(pendingLoadFile)) {
          broadcastCancelled(intentFileName);
          pendingLoadFile = "";
        }
      } else if("material.manele.manele.janedoe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // A merge source that is missing is flagged so it is not retried; a missing regular load
        // ends the pending load with the generic error.
        final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
        if(intent.getBooleanExtra("material.manele.manele.janedoe.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, intentFileName);
        } else if(intentFileName != null && intentFileName.equals(pendingLoadFile)) {
          broadcastError();
          pendingLoadFile = "";
        }
      } else if("material.manele.manele.janedoe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String intentFileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
        // Failed merge loads are silent; only the pending regular load reports an error.
        if(!intent.getBooleanExtra("material.manele.manele.janedoe.extra.MERGE_AND_DELETE", false)) {
          if (intentFileName != null && intentFileName.equals(pendingLoadFile)) {
            broadcastError();
            pendingLoadFile = "";
          }
        }
      }
    }
  }

  /**
   * Only defers to the platform; removing the task triggers no save here.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches on the intent action; START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall
   * back to currentFileName when no name is given. With ONLY_IF_CHANGED the save is skipped unless
   * needsSave; without it the save always starts. DOWNLOAD maps OVERWRITE to alwaysDownload.
   * START_NOT_STICKY stops the system from recreating the service for these commands after it is
   * killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    if(action.equals("material.manele.manele.janedoe.AudioCache.action.START")) {
      // nothing to do here
    } else if(action.equals("material.manele.manele.janedoe.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
      if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      // Example: ONLY_IF_CHANGED true with no change since the last save skips; either flag false
      // or a newer change saves.
      if(!(intent.getBooleanExtra("material.manele.manele.janedoe.extra.ONLY_IF_CHANGED", false) && !needsSave())) {
        saveCache(fileName);
      }
    } else if(action.equals("material.manele.manele.janedoe.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
      if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      loadFile(fileName);
    } else if(action.equals("material.manele.manele.janedoe.AudioCache.action.SET_ITEM")) {
      // nothing to do here
    } else if(action.equals("material.manele.manele.janedoe.AudioCache.action.DOWNLOAD")) {
      String from = intent.getStringExtra("material.manele.manele.janedoe.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("material.manele.manele.janedoe.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("material.manele.manele.janedoe.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra("material.manele.manele.janedoe.extra.AUTOPLAY_INTENT");
      download(from, overwrite, autoplay, autoplayIntent);
    } else if(action.equals("material.manele.manele.janedoe.AudioCache.action.DELETE")) {
      final String from = intent.getStringExtra("material.manele.manele.janedoe.extra.FROM_URI");
      deleteCached(from);
    }
    return START_NOT_STICKY;
  }
}
