package material.manele.manele.dutacristian;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset from the
 * playlist's folder, or a remote file) into the matching public folder of external storage as an
 * entry of the media store, and hands that entry's URI to RingtoneManager. Sends the local
 * broadcast RINGTONE_SET when done, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
  private static final String EXTRA_AUDIO_ITEM = "material.manele.manele.dutacristian.SetRingtoneService.AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = "material.manele.manele.dutacristian.SetRingtoneService.AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = "material.manele.manele.dutacristian.SetRingtoneService.RINGTONE_TYPE";
  private static final String BROADCAST_RINGTONE_SET = "material.manele.manele.dutacristian.SetRingtoneService.RINGTONE_SET";
  private static final String BROADCAST_ERROR = "material.manele.manele.dutacristian.SetRingtoneService.ERROR";

  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

    boolean done;
    try {
      done = item != null && setSound(item, folder, ringtoneType);
    } catch (IOException | SecurityException | IllegalArgumentException e) {
      // Unreadable track, or a media store or settings write that was refused.
      done = false;
    }

    LocalBroadcastManager.getInstance(this).sendBroadcast(
      new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
  }

  /**
   * False when the type is not one of RingtoneManager's three or the media store takes no entry.
   */
  private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
    String directory;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        directory = Environment.DIRECTORY_RINGTONES;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        break;
      default:
        return false;
    }

    String name = Uri.parse(item.uri).getLastPathSegment();
    if (name == null) {
      return false;
    }

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    ContentResolver resolver = getContentResolver();
    Uri soundUri;
    InputStream in = openTrack(item, folder);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Since Android 10 the media store makes the file in the public folder and takes no path,
        // so the copy is written through the store.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
          return false;
        }
        try {
          copy(in, resolver.openOutputStream(soundUri));
        } catch (IOException e) {
          resolver.delete(soundUri, null, null);
          throw e;
        }
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        try {
          copy(in, new FileOutputStream(file));
        } catch (IOException e) {
          file.delete();
          throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
          return false;
        }
      }
    } finally {
      in.close();
    }

    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
    return true;
  }

  /**
   * An asset is read from the playlist's folder, a remote file over HTTP.
   */
  private InputStream openTrack(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
      return getAssets().open(path);
    }
    return new URL(item.uri).openStream();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    if (out == null) {
      throw new FileNotFoundException("No stream to write to");
    }
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      out.close();
    }
  }
}
