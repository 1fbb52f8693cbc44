package material.manele.manele.dutacristian;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME into that file in the app's files
 * directory and broadcasts SAVED, or ERROR when there is no such map or the file cannot be
 * written. Started as a foreground service, so every start shows a small notification on the
 * "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Differs from the id of AudioCacheService's download notification, so ending this service does
   * not remove that one.
   */
  static final int NOTIFICATION_ID = 0x0aca0001;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The small notification that the cache's file services show while they write.
   */
  static Notification buildNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.audio_cache_saving))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .build();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent == null) {
      return;
    }
    final String fileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
    final AudioCacheMap cache = AudioCacheService.getCache(fileName);
    String result = "ERROR";
    if(cache != null) {
      try {
        cache.writeFile(this, fileName);
        result = "SAVED";
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
    final Intent localIntent = new Intent("material.manele.manele.janedoe.AudioCacheSaver.broadcast." + result);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    final Bundle extras = intent.getExtras();
    if(extras != null) {
      localIntent.putExtras(extras);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
}
