package material.manele.manele.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the selected one: KEY becomes stored and
 * DOWNLOADED with the file PATH names, in the map registered under AUDIO_CACHE_FILENAME (or the
 * file's contents when none is), and the file is written. Broadcasts SAVED or ERROR, echoing the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  /**
   * Differs from the ids of AudioCacheService's and AudioCacheSaver's notifications.
   */
  static final int NOTIFICATION_ID = 0x0aca0002;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent == null) {
      return;
    }
    final String fileName = intent.getStringExtra("material.manele.manele.janedoe.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("material.manele.manele.janedoe.extra.KEY");
    final String path = intent.getStringExtra("material.manele.manele.janedoe.extra.PATH");
    String result = "ERROR";
    if(fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null) {
      try {
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if(cache == null) {
          cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
          try {
            cache.readFile(this, fileName);
          } catch(FileNotFoundException e) {
            // no file yet: it starts with this entry
          }
        }
        cache.setFileName(key, new File(path).getName());
        cache.setStored(key, true);
        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        cache.writeFile(this, fileName);
        result = "SAVED";
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
    final Intent localIntent = new Intent("material.manele.manele.janedoe.AudioCacheUpdater.broadcast." + result);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    final Bundle extras = intent.getExtras();
    if(extras != null) {
      localIntent.putExtras(extras);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
}
