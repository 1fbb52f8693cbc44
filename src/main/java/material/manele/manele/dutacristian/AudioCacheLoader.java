package material.manele.manele.dutacristian;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new AudioCacheMap, registers
 * it with AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it
 * cannot. Every broadcast echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
  private LocalBroadcastManager broadcastManager;

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent == null) {
      return;
    }
    final String fileName = intent.getStringExtra("material.manele.manele.janedoe.extra.FILENAME");
    String result = "ERROR";
    if(fileName != null && fileName.length() > 0) {
      final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      try {
        cache.readFile(this, fileName);
        // Registered before LOADED goes out, so the service finds it under this name.
        AudioCacheService.registerCache(fileName, cache);
        result = "LOADED";
      } catch(FileNotFoundException e) {
        result = "FILE_NOT_FOUND";
      } catch(IOException e) {
        e.printStackTrace();
      }
    }
    final Intent localIntent = new Intent("material.manele.manele.janedoe.AudioCacheLoader.broadcast." + result);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    final Bundle extras = intent.getExtras();
    if(extras != null) {
      localIntent.putExtras(extras);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
}
